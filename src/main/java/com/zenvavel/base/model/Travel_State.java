package com.zenvavel.base.model;

public enum Travel_State {

	BEGIN, TRANSIT, STOP, END;

	/**
	 * Any constant not named here formats as "End". A new constant needs its own branch.
	 */
	public String getFormattedName() {
		String fotmattedName;

		if (super.name().equals("BEGIN")) {
			fotmattedName = "Begin";
		} else if (super.name().equals("TRANSIT")) {
			fotmattedName = "Transit";
		} else if (super.name().equals("STOP")) {
			fotmattedName = "Stop";
		} else {
			fotmattedName = "End";
		}

		return fotmattedName;
	}

}
