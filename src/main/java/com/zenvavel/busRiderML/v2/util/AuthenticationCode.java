/*
 * Lists authentication failure outcomes, each carrying a fixed human-readable text that
 * getDescription returns.
 */
package com.zenvavel.busRiderML.v2.util;

/**
 * AuthenticationCode is an enum of authentication failure codes
 * with a string description for each
 *
 */
public enum AuthenticationCode {
    FAILED_CURRENT_LOCKOUT("Failed Current Lockout"),
    FAILED_CONNECTION_LIMIT_REACHED("Failed - Connection Limit Reached"),
    FAILED_UNABLE_TO_LOGIN("Failed - Unable To Login"),
    FAILED_UNABLE_TO_LOGIN_ERROR("Failed - Unable to Login Error"),
    FAILED_RETRY_LIMIT_REACHED("Failed - Retry Limit Reached"),
    FAILED_ACCESS_DENIED("Failed - Access Denied"),
    FAILED_APP_EXPIRED("Failed - App Expired");

    /**
     * Set once by the constructor for each constant; nothing in the enum changes it afterwards.
     */
    private String description = null;

    private AuthenticationCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
