/*
 * A plain holder for a driver's unit id, driver id, name and phone, filled either directly or from
 * a four-field pipe-delimited string, and printed back as labelled pipe-separated pairs.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

public class DriverInfo {
	private static final String TAG = "DriverInfo";
	private int unitId = 0;
	private int driverId = 0;
	private String driverName = null;
	private String driverPhone = null;

	public DriverInfo(int unitId, int driverId, String driverName, String driverPhone) {
		this.unitId = unitId;
		this.driverId = driverId;
		this.driverName = driverName;
		this.driverPhone = driverPhone;
	}

	public DriverInfo(String driverData) {
		if (driverData != null)
			try {
				// Expects unitId|driverId|name|phone: "12|7|A|B" sets all four; with fewer fields
				// the ones read before the missing index are kept and the rest stay 0 or null, and
				// a non-numeric id throws NumberFormatException.
				String[] fields = StringUtils.pipePattern.split(driverData);
				unitId = Integer.parseInt(fields[0]);
				driverId = Integer.parseInt(fields[1]);
				driverName = fields[2];
				driverPhone = fields[3];
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d(TAG, e.getMessage());
			}
	}

	public DriverInfo() {
		this(0, 0, null, null);
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	public int getDriverId() {
		return driverId;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public String getDriverPhone() {
		return driverPhone;
	}

	public String toString() {
		// The output uses key:value labels, so it cannot be fed back into the string constructor.
		return "unitId:" + unitId + "|driverId:" + driverId + "|driverName:" + driverName + "|driverPhone:"
				+ driverPhone;
	}
}
