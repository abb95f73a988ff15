/*
 * Carries the outcome of a login check: session id, company id, auth message, auth code and error
 * message. One constructor takes the values directly; another parses a JSON reply whose "d"
 * string, split by StringUtils.pipePattern, supplies them in that order.
 */
package com.zenvavel.base.param;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the result to validate username and password
 * 
 *
 */
public class AuthResult implements Serializable {
	public static final String TAG = "AuthResult";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Boxed Long starting at 0; setSessionId or the first constructor can store null here.
	 */
	private Long sessionId = 0L;
	private int companyId = 0;
	private String authMessage = null;
	private int authCode = 0;
	private String errorMessage = null;
	
	public AuthResult(Long sessionId, int companyId, String authMessage, int authCode, String errorMessage) {
		this.sessionId = sessionId;
		this.companyId = companyId;
		this.authMessage = authMessage;
		this.authCode = authCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Fields are assigned in order and the ArrayIndexOutOfBoundsException is swallowed, so a split
	 * with four parts sets the first four and leaves errorMessage null. Invalid JSON is logged and
	 * leaves all defaults; a non-numeric id or code throws NumberFormatException out of the
	 * constructor with earlier fields already set.
	 */
	public AuthResult(String authResultDataInJson) {
		try {
			JSONObject json = new JSONObject(authResultDataInJson);
			String authResultString = json.optString("d");
			String[] s = StringUtils.pipePattern.split(authResultString);
			try {
				this.sessionId = Long.parseLong(s[0]);
				this.companyId = Integer.parseInt(s[1]);
				this.authMessage = s[2];
				this.authCode = Integer.parseInt(s[3]);
				this.errorMessage = s[4];
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	// Keeps every field at its default.
	public AuthResult() {
	}
	
	public Long getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}
	
	public int getCompanyId() {
		return companyId;
	}
	
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	
	public String getAuthMessage() {
		return authMessage;
	}
	
	public void setAuthMessage(String message) {
		this.authMessage = message;
	}
	
	public void setAuthCode(int code) {
		this.authCode = code;
	}
	
	public int getAuthCode() {
		return authCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	@Override
	public String toString() {
		// Returns only the tag, never the field values.
		return TAG;
	}
}
