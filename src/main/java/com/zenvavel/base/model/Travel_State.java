/*
 * Four phases of a trip. getFormattedName gives each a capitalized label, and any name not matched
 * earlier falls through to "End".
 */
package com.zenvavel.base.model;

public enum Travel_State {

	BEGIN, TRANSIT, STOP, END;

	public String getFormattedName() {
		String formattedName;

		if (super.name().equals("BEGIN")) {
			formattedName = "Begin";
		} else if (super.name().equals("TRANSIT")) {
			formattedName = "Transit";
		} else if (super.name().equals("STOP")) {
			formattedName = "Stop";
		} else {
			formattedName = "End";
		}

		return formattedName;
	}

}
