package com.zenvavel.busRiderML.v2.param;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthParam2 extends JSONObject {
    private final static String TAG = "AuthParam2";


    public AuthParam2() {
        this(null, null);
    }

    public AuthParam2(String username, String password) {
        this(username, password, null, null);
    }

    public AuthParam2(String username, String password, String appId, String appVersion) {
        setProfile(username, password);
        setAppId(appId);
        setAppVersion(appVersion);
    }


    /**
     * Set the profile details (username and password) to JSON
     * It will take two keys of "u" and "p" as username and password respectively.
     *
     * @param username a String to the username
     * @param password a String to the password
     */
    public void setProfile(String username, String password) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("u", username);
            profile.put("p", password);
            super.put("s", profile);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * @return a JSONObject contained the profile information of "u" and "p"
     */
    public JSONObject getProfile() {
        return super.optJSONObject("s");
    }

    /**
     * @return a String for the username
     */
    public String getUsername() {
        String userName = null;
        JSONObject profile = getProfile();
        if (profile != null) {
            userName = profile.optString("u", "");
        }
        return userName;
    }

    /**
     * @return a String for the password
     */
    public String getPassword() {
        String password = null;
        JSONObject profile = getProfile();
        if (profile != null) {
            password = profile.optString("p", "");
        }
        return password;
    }


    /**
     * Set the app Id to JSON
     *
     * @param appId a String of the appId
     */
    public void setAppId(String appId) {
        try {
            super.put("a", appId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * @return the String for the app Id
     */
    public String getAppId() {
        return super.optString("a", "");
    }


    /**
     * Set the app version to JSON
     *
     * @param appVersion a String of the appVersion
     */
    public void setAppVersion(String appVersion) {
        try {
            super.put("v", appVersion);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * @return the String for the app version
     */
    public String getAppVersion() {
        return super.optString("v", "");
    }

    /**
     * This function will check that username, password, app id and app version are all non-empty
     *
     * @return true if all four values are non-empty
     */
    public boolean validate() {
        return !TextUtils.isEmpty(this.getUsername()) &&
                !TextUtils.isEmpty(this.getPassword()) &&
                !TextUtils.isEmpty(this.getAppId()) &&
                !TextUtils.isEmpty(this.getAppVersion());
    }

}
