/*
 * Carries a session id and company id, either given to the constructor or parsed from a delimited
 * row with the session id first and the company id second.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

public class BAAuthResult {

    public static final String TAG = "BAAuthResult";

    private Long sessionId = null;
    private int companyId = 0;

    public BAAuthResult() {

    }

    public BAAuthResult(Long sessionId, int companyId) {

        this.sessionId = sessionId;
        this.companyId = companyId;
    }

    /**
     * A null row leaves a null session id and company id 0. Fields are split by
     * StringUtils.pipePattern, and a row with one field keeps its session id and logs the missing
     * index. A non-numeric value throws NumberFormatException uncaught.
     */
    public BAAuthResult(String rowData) {

        if (rowData != null) {

            String[] fields = StringUtils.pipePattern.split(rowData);

            try {
                this.sessionId = Long.parseLong(fields[0]);
                this.companyId = Integer.parseInt(fields[1]);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                Log.d(TAG, e.getMessage());
            }
        }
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

    public String toString() {

        return "sessionId:" + sessionId + "," + "companyId:" + companyId;
    }
}
