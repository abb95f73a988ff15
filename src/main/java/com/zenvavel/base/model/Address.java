/*
 * Holds the parts of a postal address, any of which may be null, and joins the non-empty ones into
 * one display line.
 */
package com.zenvavel.base.model;

import java.io.Serializable;

/**
 * A postal address; the zip code is optional.
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	private String street = null;
	private String city = null;
	private String state = null;
	private String zip = null;

	public Address(String street, String city, String state) {
		this(street, city, state, null);
	}

	public Address(String street, String city, String state, String zip) {
		this.street = street;
		this.city = city;
		this.state = state;
		this.zip = zip;
	}

	/**
	 * "street, city, state zip", leaving out the parts that are empty.
	 */
	@Override
	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		for (String part : new String[] { street, city }) {
			if (part != null && !part.isEmpty()) {
				sbuf.append(sbuf.length() > 0 ? ", " : "").append(part);
			}
		}
		// State and zip form one part, joined by a space and then trimmed, so a missing side
		// leaves no stray space. State "NY" with zip null gives "NY"; both null give "", which is
		// skipped.
		String stateZip = ((state != null ? state : "") + " " + (zip != null ? zip : "")).trim();
		if (!stateZip.isEmpty()) {
			sbuf.append(sbuf.length() > 0 ? ", " : "").append(stateZip);
		}
		return sbuf.toString();
	}
}
