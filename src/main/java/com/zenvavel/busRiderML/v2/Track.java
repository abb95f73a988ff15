/*
 * Holds one recorded vehicle point or stop: integer coordinates, a timestamp, a duration in
 * seconds and an address. It also formats the time and the duration for display.
 */
package com.zenvavel.busRiderML.v2;

import java.util.Locale;

public class Track {
	/**
	 * Array shared by StopReportActivity, which fills it, and StopReportListAdapter, which reads
	 * its rows from it.
	 */
	public static Track[] stopReportTracks;

	public int unitId;
	public int gid;
	public int datestamp;
	public int lat;
	public int lon;
	public int speed;
	public int course;
	public int stopDuration;
	public String address;
	
	public Track() {
		lat = 0;
		lon = 0;
		address = "";
	}

	@Override
	public String toString() {
		// Seconds are cut down to whole minutes, then split into hours and minutes: a stopDuration
		// of 5430 gives 90 minutes, shown as 1:30.
		int durationMinutes = stopDuration / 60;
		int hours = durationMinutes / 60;
		int minutes = durationMinutes - (hours*60);
		String convertedTime = ZENVAVELTime.getLocalDateFromGMTSeconds(datestamp);
		return String.format(Locale.getDefault(),"%s %s %01d:%02d",address,convertedTime,hours,minutes);
	}
	
	public String getFormattedDuration() {
		int durationMinutes = stopDuration / 60;
		int hours = durationMinutes / 60;
		int minutes = durationMinutes - (hours*60);
		return String.format(Locale.getDefault(),"%01d:%02d",hours,minutes);
	}

	public String getFormattedTimestamp() {
		return ZENVAVELTime.getLocalDateFromGMTSeconds(datestamp);
	}	

}
