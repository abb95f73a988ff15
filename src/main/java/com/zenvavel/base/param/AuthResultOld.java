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
public class AuthResultOld implements Serializable {
	public static final String TAG = "AuthResultOld";
	private static final long serialVersionUID = 1L;
	
	private Long sessionId = 0L;		// Session ID
	private int companyId = 0;			// Company ID associated with this session
	private String authMessage = null;	// Auth message
	private int authCode = 0;			// Auth status code
	private String errorMessage = null;	// Error message, if any
	
	public AuthResultOld(Long sessionId, int companyId, String authMessage, int authCode, String errorMessage) {
		this.sessionId = sessionId;
		this.companyId = companyId;
		this.authMessage = authMessage;
		this.authCode = authCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * The "d" string is split into the same five fields as AuthResult. Fewer than five fields
	 * leaves the trailing ones at their defaults; a missing "d" yields an empty first field, and
	 * parsing it throws NumberFormatException.
	 */
	public AuthResultOld(String authResultDataInJson) {
		try {
			JSONObject json = new JSONObject(authResultDataInJson);
			String authResultString = json.optString("d");
			String[] s = StringUtils.pipePattern.split(authResultString);	// Split by delim defined in StringUtils class
			// Stopping at the first missing index keeps every field assigned before it.
			try {
				this.sessionId = Long.parseLong(s[0]);	// Sess ID
				this.companyId = Integer.parseInt(s[1]);
				this.authMessage = s[2];				// Auth msg
				this.authCode = Integer.parseInt(s[3]);	// Auth code
				this.errorMessage = s[4];				// Error msg
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	// Keeps every field at its default.
	public AuthResultOld() {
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
		// Only the tag is returned, so no session or company ID reaches logs through toString.
		return TAG;
	}
}
