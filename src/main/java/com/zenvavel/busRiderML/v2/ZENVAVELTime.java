package com.zenvavel.busRiderML.v2;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ZENVAVELTime {
	/**
	 * Every int seconds value in this class counts from this instant, so an int holds about 68
	 * years past it.
	 */
	private final static long WGPSSEPOCH = 946684800000L; // 01/01/2000 @ 12:00:00am (UTC) = 946684800000 milli secs

	// get local (device) time for today at 12:00:00am (local) time value is GMT
	public static int getTodayZero() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		TimeZone localTZ = TimeZone.getDefault();

		Long currentTimeMSecs = cal.getTimeInMillis();

		// The offset is taken at local midnight, so it includes any daylight saving in force at
		// that instant.
		int utcOffset = localTZ.getOffset(cal.getTimeInMillis());

		currentTimeMSecs += utcOffset;
			
		// number seconds since WGPSSEPOCH
		int dayZeroTimeSecs = Long.valueOf((currentTimeMSecs - WGPSSEPOCH) / 1000).intValue();

		return dayZeroTimeSecs;
	}
	
	// convert seconds since 01/01/2000 @ 12:00:00 am (UTC) to local time format
	public static String getLocalDateFromGMTSeconds(int time) {

		// The cast to long comes before the multiply; 3,000,000 s times 1000 is 3e9, which would
		// overflow an int.
		long milliseconds = (long) time * 1000;
		TimeZone uTCTimezone = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(uTCTimezone);
		cal.setTimeInMillis(milliseconds + WGPSSEPOCH);
		
		TimeZone localTimezone = TimeZone.getDefault();
		// Changing the zone keeps the instant and recomputes the fields, so the hour and minute
		// read below are local.
		cal.setTimeZone(localTimezone);
		
		String amPM = (cal.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";
		
		// %tl prints the 12-hour hour without padding, while minutes are zero-padded, e.g. "9:05
		// PM".
		String formattedDate = String.format(Locale.getDefault(), "%tl:%02d %s", cal, cal.get(Calendar.MINUTE), amPM);	//hour:minute AM|PM
		return formattedDate;
	}
		
	// get current date-time as GMT (UTC) seconds from 01/01/2000 @ 12:00:00 am (UTC)
	public static int getGMTSeconds() {
		TimeZone uTCTimezone = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(uTCTimezone);
		Long currentTimeMSecs = cal.getTimeInMillis();
		// This is the current UTC instant in whole seconds from WGPSSEPOCH, truncated.
		int currentTimeSecs = Long.valueOf((currentTimeMSecs - WGPSSEPOCH) / 1000).intValue();
		
		return currentTimeSecs;
	}

	// get current date-time as GMT (UTC) seconds from 01/01/2000 @ 12:00:00 am (UTC)
	public static int getLocalGMTSeconds() {
		TimeZone uTCTimezone = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(uTCTimezone);
		Long currentTimeMSecs = cal.getTimeInMillis();
		int currentTimeSecs = Long.valueOf((currentTimeMSecs - WGPSSEPOCH) / 1000).intValue();
		
		return currentTimeSecs;
	}
	
	/**
	 * Over 604800 s gives "over a week.", over 86400 s gives "over a day.", and negative input
	 * gives "". Exactly 86400 gives "24:00:00", and 3725 gives "01:02:05".
	 */
	public static String getFormattedDurationForSeconds(int durationInSeconds) {
		String timeFormatted = "";
		
		if (durationInSeconds > (7 * 24 * 3600)) {
			// over a week
			timeFormatted += "over a week.";
		} else if (durationInSeconds > (24 * 3600)) {
			// over a day
			timeFormatted += "over a day.";
		} else if (durationInSeconds >= 0) {
			// sub day but still positive, ergo less than a day
			int hours = ((durationInSeconds / 3600) > 0) ? (durationInSeconds/ 3600) : 0;
			int minutes = (durationInSeconds - hours * 3600) / 60;
			int seconds = durationInSeconds - hours * 3600 - minutes * 60;

			timeFormatted = timeFormatted + String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
		
		return timeFormatted;
	}
	
	/**
	 * Negative input falls into the first branch. For example, 90 gives "1 minute ago.", 7200
	 * gives "2 hours ago." and 604800 gives "over a week ago.".
	 */
	public static String getFuzzyTimeSince(int secondsAgo) {
		String timeFormatted = "";
		
		if (secondsAgo < 60) {
			timeFormatted += "less than a minute ago.";
		} else if (secondsAgo < 3600) { // less than an hour ago
			int minutes = secondsAgo / 60;

			timeFormatted += Integer.toString(minutes);
			switch (minutes) {
				case 1 : timeFormatted += " minute ago."; break;
				default: timeFormatted += " minutes ago."; break;
			}

		} else if (secondsAgo < 86400) { // less than a day ago
			int hours = secondsAgo / 3600;
			
			timeFormatted += Integer.toString(hours);
			switch (hours) {
				case 1 : timeFormatted += " hour ago."; break;
				default: timeFormatted += " hours ago."; break;
			}
			
		} else if (secondsAgo < 604800) { // less than a week ago
			int days = secondsAgo / 86400;
			
			timeFormatted += Integer.toString(days);
			switch (days) {
				case 1 : timeFormatted += " day ago."; break;
				default: timeFormatted += " days ago."; break;
			}
		} else { // over a week ago
			timeFormatted += "over a week ago.";
		}
		
		return timeFormatted;
	}
}
