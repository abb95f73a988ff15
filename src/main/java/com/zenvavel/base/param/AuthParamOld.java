/*
 * Builds the same login request JSON as AuthParam: credentials nested under "s" as "u" and "p",
 * app id under "a", app version under "v". Constructors chain to the four-argument form, and
 * validate requires all four values to be non-empty.
 */
package com.zenvavel.base.param;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents parameter to validate login by username and password
 * 
 *
 */
public class AuthParamOld extends JSONObject {
	private static final String TAG = "AuthParam2";

	public AuthParamOld() {
		this(null, null);
	}
	
	/**
	 * @param username
	 * @param password
	 */
	public AuthParamOld(String username, String password) {
		this(username, password, null, null);
	}
	
	public AuthParamOld (String username, String password, String appId, String appVersion ) {
		// Null arguments remove rather than store their keys in org.json, so the no-argument and
		// two-argument forms leave fields absent and validate fails until they are set.
		setProfile( username, password);
		setAppId( appId);
		setAppVersion(appVersion);
	}
	
	public void setProfile(String username, String password) {
		JSONObject profile = new JSONObject();
		try {
			profile.put("u", username);
			profile.put("p", password);
			// Each call swaps in a fresh profile object; on JSONException the error is only logged
			// and the earlier "s" remains.
			super.put("s", profile);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public JSONObject getProfile() {
		return super.optJSONObject("s");
	}
	
	public String getUsername() {
		JSONObject profile = getProfile();
		// Null means "s" is missing or not an object, while a missing "u" inside it yields an
		// empty string; getPassword follows the same rule for "p".
		return profile == null ? null : profile.optString("u", "");
	}
	
	public String getPassword() {
		JSONObject profile = getProfile();
		return profile == null ? null : profile.optString("p", "");
	}
	
	public void setAppId( String id ) {
		try {
			super.put("a", id );
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public String getAppId() {
		return super.optString("a", "");
	}
	
	public void setAppVersion( String version ) {
		try {
			super.put("v", version);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public String getAppVersion() {
		return super.optString("v", "");
	}
	
	/**
	 * Validate whether all required values are present.
	 * @return   True - username, password, app ID, app version all have values
	 * 			False - Otherwise
	 */
	public boolean validate() {
		return !(TextUtils.isEmpty( getUsername()) || TextUtils.isEmpty(getPassword()) 
				|| TextUtils.isEmpty(getAppId()) || TextUtils.isEmpty( getAppVersion() ));
	}
}
