/*
 * A driver record: an Employee parsed from one pipe-delimited string, plus a second pipe-delimited
 * string whose first field sets the timesheet flag, with an optional list of instant messages
 * scanned for its newest timestamp.
 */
package com.zenvavel.base.model;

import com.zenvavel.base.InstantMessage;
import com.zenvavel.base.util.StringUtils;

import java.util.List;

public class Driver extends Employee {
	private static final long serialVersionUID = 1L;

	protected boolean hasTimesheet = false;
	protected List<InstantMessage> instantMessages = null;

	public Driver() {
	}

	public Driver(String employeeData, String driverData) {
		super(employeeData); // creates the employee
		if (driverData != null && !driverData.equals("")) {
			String[] fields = StringUtils.pipePattern.split(driverData);
			try {
				// Only the value 1 sets the flag: "1|..." gives true, while "0" or "2" give false;
				// a non-numeric first field throws NumberFormatException, which is not caught.
				setTimesheet(Integer.parseInt(fields[0]) == 1);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
	}

	public Driver(boolean hasTimesheet) {
		this.hasTimesheet = hasTimesheet;
	}

	public void setTimesheet(boolean hasTimesheet) {
		this.hasTimesheet = hasTimesheet;
	}

	public boolean hasTimesheet() {
		return hasTimesheet;
	}

	public void setInstantMessages(List<InstantMessage> iMessages) {
		this.instantMessages = iMessages;
	}

	public List<InstantMessage> getInstantMessages() {
		return instantMessages;
	}

	/**
	 * setInstantMessages must have been called with a non-null list first; an empty list, or one
	 * whose timestamps are all zero or below, returns 0.
	 */
	public int getMostRecentTimestamp() {
		int mostRecentTimestamp = 0;

		for (InstantMessage im : instantMessages)
			if (im.getTimestamp() > mostRecentTimestamp)
				mostRecentTimestamp = im.getTimestamp();
		return mostRecentTimestamp;
	}

	public String toString() {
		return "hasTimesheet:" + hasTimesheet + "," + super.toString();
	}
}
