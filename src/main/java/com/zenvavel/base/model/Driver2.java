/*
 * An employee variant built from a single twelve-field pipe-delimited string that carries the
 * employee fields followed by a unit id and a driver id.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

public class Driver2 extends Employee {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Driver2";
	protected int unitid = 0;
	protected int driverId = 0;

	public Driver2(String driverData) {
		super();

		Log.d(TAG, "Driver2");
		if (driverData != null && !driverData.equals("")) {
			String[] fields = StringUtils.pipePattern.split(driverData);
			// Fields are set in order until one is missing; the ArrayIndexOutOfBoundsException is
			// swallowed, so earlier fields stay set and later ones keep their defaults, while a
			// non-numeric numeric field throws.
			try {
				super.setEmployeeId(Integer.parseInt(fields[0]));
				super.setFirstName(fields[1]);
				super.setLastName(fields[2]);
				super.setAddress(new Address(fields[3], fields[4], fields[5]));
				// Email comes before phone here (fields 6 and 7), the reverse of the order
				// Employee(String) reads them.
				super.setEmail(fields[6]);
				super.setPhone(fields[7]);
				super.setActive(Integer.parseInt(fields[8]) == 1);
				super.setType(Integer.parseInt(fields[9]));

				setUnitId(Integer.parseInt(fields[10]));
				setDriverId(Integer.parseInt(fields[11]));
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
	}

	public Driver2() {
		this(null);
	}

	public void setUnitId(int newUnitId) {
		this.unitid = newUnitId;
	}

	public int getUnitId() {
		return this.unitid;
	}

	public void setDriverId(int newDriverId) {
		this.driverId = newDriverId;
	}

	public int getDriverId() {
		return this.driverId;
	}

	public String toString() {
		return unitid + " " + driverId + " " + super.toString();
	}
}
