/*
 * Turns an authentication reply into typed fields. The JSON constructor reads the string under
 * "d", splits it on "|", and parses session id, company id, message, code and error message in
 * that order. Parsing stops at the first field that is missing or not a number. Fields before that
 * point keep their parsed values and the rest keep their defaults (0 or null). The other
 * constructors and the setters fill the same fields directly.
 */
package com.zenvavel.busRiderML.v2.param;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthResult2 decodes pipe-separated authentication data held under the "d" key of a JSON response
 *
 */
public class AuthResult2 implements Serializable {
    public static final String TAG = "AuthResult2";
    private static final long serialVersionUID = 1;

    private long sessionId = 0;
    private int companyId = 0;
    private String authMessage = null;
    private int authCode = 0;
    private String errorMessage = null;

    /**
     * The boxed sessionId is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public AuthResult2(Long sessionId, int companyId, String authMessage, int authCode,
                       String errorMessage) {
        this.sessionId = sessionId;
        this.companyId = companyId;
        this.authMessage = authMessage;
        this.authCode = authCode;
        this.errorMessage = errorMessage;
    }

    /**
     * For example, "123|45|OK" sets 123, 45 and "OK" and leaves authCode 0 and errorMessage null.
     * Because split drops trailing empty strings, "1|2|m|3|" also leaves errorMessage null. Input
     * that is not JSON leaves every field at its default.
     */
    public AuthResult2(String authResultDataInJson) {
        try {
            JSONObject jsonobject = new JSONObject(authResultDataInJson);
            String data = jsonobject.optString("d");
            String[] taArray = data.split("\\|");
            try {
                sessionId = Long.parseLong(taArray[0]);
                companyId = Integer.parseInt(taArray[1]);
                authMessage = taArray[2];
                authCode = Integer.parseInt(taArray[3]);
                errorMessage = taArray[4];
            } catch (ArrayIndexOutOfBoundsException e) {
                // missing trailing fields keep their default values
            } catch (NumberFormatException e) {
                // a missing "d" or a non-numeric field keeps the defaults of the fields from there on
                Log.e(TAG, e.getMessage());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // Keeps every field at its default.
    public AuthResult2() {
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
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

    public void setAuthMessage(String authMessage) {
        this.authMessage = authMessage;
    }

    public void setAuthCode(int authCode) {
        this.authCode = authCode;
    }

    public int getAuthCode() {
        return authCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns only the tag, not any of the field values.
     */
    @Override
    public String toString() {
        return TAG;
    }

}
