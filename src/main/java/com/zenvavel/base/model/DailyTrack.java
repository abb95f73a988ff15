/*
 * Holds one serializable track point parsed from a delimited text, with helpers that format its
 * stop duration, time and fixed-point coordinates for display.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;
import com.zenvavel.base.util.ZENVAVELTime;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DailyTrack implements Serializable {
	private static final String TAG = "ReportTrack";
	private static final long serialVersionUID = 1L;

	private static DecimalFormat df = null;

	static {
		df = (DecimalFormat) NumberFormat.getInstance();
		df.setMinimumFractionDigits(5);
		df.setMaximumFractionDigits(5);
	}

	public int unitId = 0;
	public int datestamp = 0;
	public int lat = 0;
	public int lon = 0;
	public int speed;
	public int course = 0;
	public int stopDuration = 0;
	public String address = null;

	/**
	 * Field order is unitId, lon, lat, datestamp, speed, course; stopDuration and address are not
	 * parsed and keep their defaults. Too few fields stop parsing with a logged warning, leaving
	 * the earlier fields set, while a non-numeric field throws NumberFormatException.
	 */
	public DailyTrack(String dTString) {
		if (dTString != null) {
			try {
				String[] fields = StringUtils.pipePattern.split(dTString);
				unitId = Integer.parseInt(fields[0]);
				lon = Integer.parseInt(fields[1]);
				lat = Integer.parseInt(fields[2]);
				datestamp = Integer.parseInt(fields[3]);
				speed = Integer.parseInt(fields[4]);
				course = Integer.parseInt(fields[5]);

			} catch (ArrayIndexOutOfBoundsException e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Integer division drops leftover seconds: 3725 gives hours 1 and minutes 62 - 60 = 2, shown
	 * as 1:02.
	 */
	public String getFormattedDuration() {
		int hours = stopDuration / 60 / 60;
		int minutes = (stopDuration / 60) - (60 * hours);
		return String.format(Locale.getDefault(),
				"%01d:%02d", hours, minutes);
	}

	public String getFormattedTimestamp() {
		return ZENVAVELTime.getLocalDateFromGMTSeconds(datestamp);
	}

	/**
	 * Coordinates are stored as integers scaled by 100000, so 4071234 formats as 40.71234, always
	 * with five decimals in the default locale's number format.
	 */
	public String getFormattedLat() {
		return df.format(lat / 100000f);
	}

	public String getFormattedLon() {
		return df.format(lon / 100000f);
	}

	@Override
	public String toString() {
		return unitId + " " + lat + " " + lon + " " + datestamp + " " + speed
				+ " " + course;
	}
}
