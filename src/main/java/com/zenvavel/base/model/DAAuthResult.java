/*
 * Holds a session id, company id, user id and driver name, built either from given values or by
 * splitting one text with StringUtils.pipePattern and reading the fields in that order.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

public class DAAuthResult {
	public static final String TAG = "DriverAuthResult";
	private Long sessionId = null;
	private int companyId = 0;
	private int userId = 0;
	private String driverName = null;

	public DAAuthResult(Long sessionId, int company_id, int user_id, String driverName) {
		this.sessionId = sessionId;
		this.companyId = company_id;
		this.userId = user_id;
		this.driverName = driverName;
	}

	/**
	 * A null text leaves every field at its default. Fields are assigned in order, so a text that
	 * splits into two fields sets sessionId and companyId, then index 2 throws and is logged,
	 * leaving userId 0 and driverName null. A non-numeric field throws NumberFormatException out
	 * of the constructor.
	 */
	public DAAuthResult(String daAuthResultText) {
		if (daAuthResultText != null) {
			String[] fields = StringUtils.pipePattern.split(daAuthResultText);
			try {
				this.sessionId = Long.parseLong(fields[0]);
				this.companyId = Integer.parseInt(fields[1]);
				this.userId = Integer.parseInt(fields[2]);
				this.driverName = fields[3];
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}
	
	public DAAuthResult() {
		this(null, 0, 0, null);
	}

	public Long getSessionId() {
		return sessionId;
	}

	public void setSessionId(Long sessionid) {
		this.sessionId = sessionid;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	@Override
	public String toString() {
		return "sessionid:" + sessionId + ", companyId:" + companyId
				+ ",userId:" + userId + ",driverName:" + driverName;
	}
}
