/*
 * Lists authentication failure kinds, each with a readable label that getErrorCode returns. The
 * constant names match AuthenticationCode, but these labels have no dash separators, for example
 * "Failed Access Denied".
 */
package com.zenvavel.base.util;

public enum AuthErrorCode {
	FAILED_CURRENT_LOCKOUT ("Failed Current Lockout"),
	FAILED_CONNECTION_LIMIT_REACHED("Failed Connection Limit Reached"),
	FAILED_UNABLE_TO_LOGIN("Failed Unable To Login"),
	FAILED_UNABLE_TO_LOGIN_ERROR("Failed Unable To Login Error"),
	FAILED_RETRY_LIMIT_REACHED("Failed Retry Limit Reached"),
	FAILED_ACCESS_DENIED("Failed Access Denied"),
	FAILED_APP_EXPIRED("Failed App Expired");
			
	private String errorCode = null;
	
	AuthErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}
}
