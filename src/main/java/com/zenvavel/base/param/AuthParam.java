/*
 * Builds a login request as a JSONObject, with username and password nested in an object under "s"
 * as "u" and "p", the app id under "a" and the app version under "v". The shorter constructors
 * chain to the four-argument one, and validate checks that all four values are non-empty.
 */
package com.zenvavel.base.param;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthParam extends JSONObject {
	private static final String TAG = "AuthParam2";

	public AuthParam() {
		this(null, null);
	}

	/**
	 * @param username
	 * @param password
	 */
	public AuthParam(String username, String password) {
		this(username, password, null, null);
	}

	public AuthParam(String username, String password, String appId, String appVersion) {
		// With org.json, putting a null value removes the key, so the shorter constructors leave
		// "u", "p", "a" and "v" absent and validate returns false until real values are set.
		setProfile(username, password);
		setAppId(appId);
		setAppVersion(appVersion);
	}

	public void setProfile(String username, String password) {
		JSONObject profile = new JSONObject();
		try {
			profile.put("u", username);
			profile.put("p", password);
			// Replaces the whole "s" object on each call; a JSONException is only logged and the
			// previous profile stays in place.
			super.put("s", profile);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public JSONObject getProfile() {
		return super.optJSONObject("s");
	}
	
	public String getUsername() {
		String username = null;
		// Null only when "s" is missing or not an object; a missing "u" inside the profile gives
		// an empty string instead.
		JSONObject profile = getProfile();
		if (profile != null) {
			username = profile.optString("u", "");
		}
		return username;
	}
	
	public String getPassword() {
		String password = null;
		JSONObject profile = getProfile();
		if (profile != null) {
			password = profile.optString("p", "");
		}
		return password;
	}

	public void setAppId(String id) {
		try {
			super.put("a", id);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public String getAppId() {
		return super.optString("a", "");
	}

	public void setAppVersion(String version) {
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
	 * Validate whether all required fields have values.
	 * 
	 * @return True - Username, password, app ID, app version all have values. False -
	 *         Otherwise
	 */
	public boolean validate() {
		return !(TextUtils.isEmpty(getUsername()) || TextUtils.isEmpty(getPassword()) || TextUtils.isEmpty(getAppId()) || TextUtils.isEmpty(getAppVersion()));
	}
}
