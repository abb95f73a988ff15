/*
 * A provider record parsed from a ten-field pipe-delimited row: id, company id, name, upper and
 * lower latitude and longitude, and three integer state values. Fields are read in order, so a
 * short row keeps the values read before the first missing index and leaves the rest at their
 * defaults.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;

public class Provider implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Provider";
	private int id = 0;
	private String name = null;
	private int companyId = 0;
	private String logoPath = null;
	private double upperLatitude = 0;
	private double upperLongitude = 0;
	private double lowerLatitude = 0;
	private double lowerLongitude = 0;
	private int activeState = 0;
	private int hasRealtime = 0;
	private int includeRealtime = 0;

	public Provider(String rowData) {
		if (rowData != null) {
			String[] fields = StringUtils.pipePattern.split(rowData);
			try {
				// Company id is field 1 and name field 2, ahead of the four coordinates in fields
				// 3 to 6; a non-numeric field throws NumberFormatException, which is not caught.
				id = Integer.parseInt(fields[0]);
				companyId = Integer.parseInt(fields[1]);
				name = fields[2];
				// The row carries no logo path, so it stays null until setLogoPath.
				logoPath = null;
				upperLatitude = Double.parseDouble(fields[3]);
				upperLongitude = Double.parseDouble(fields[4]);
				lowerLatitude = Double.parseDouble(fields[5]);
				lowerLongitude = Double.parseDouble(fields[6]);
				activeState = Integer.parseInt(fields[7]);
				hasRealtime = Integer.parseInt(fields[8]);
				includeRealtime = Integer.parseInt(fields[9]);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.w(TAG, e.getMessage());
			}
		}

	}

	public Provider() {
		// Passing null skips parsing, so every field keeps its default.
		this(null);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getLogoPath() {
		return this.logoPath;
	}

	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	public double getUpperLatitude() {
		return upperLatitude;
	}

	public void setUpperLatitude(double upperLatitude) {
		this.upperLatitude = upperLatitude;
	}

	public double getUpperLongitude() {
		return upperLongitude;
	}

	public void setUpperLongitude(double upperLongitude) {
		this.upperLongitude = upperLongitude;
	}

	public double getLowerLatitude() {
		return lowerLatitude;
	}

	public void setLowerLatitude(double lowerLatitude) {
		this.lowerLatitude = lowerLatitude;
	}

	public double getLowerLongitude() {
		return lowerLongitude;
	}

	public void setLowerLongitude(double lowerLongitude) {
		this.lowerLongitude = lowerLongitude;
	}

	public int getActiveState() {
		return activeState;
	}

	public void setActiveState(int activeState) {
		this.activeState = activeState;
	}

	public int getRealtime() {
		return this.hasRealtime;
	}

	public void setRealtime(int hasRealtime) {
		this.hasRealtime = hasRealtime;
	}

	public int getIncludeRealtime() {
		return this.includeRealtime;
	}

	public void setIncludeRealtime(int includeRealtime) {
		this.includeRealtime = includeRealtime;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String toString() {
		// Returns the name, which is null when none was parsed or set.
		return name;
	}
}
