/*
 * Collects string constants that share one prefix. Some equal values in Actions and others end in
 * names for a last report or update-check day. A helper overwrites the end of a key with a program
 * id.
 */
package com.zenvavel.base.util;

public class Consts {
	public static final String PROVIDERS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.PROVIDERS_READY";
	public static final String PROVIDER_READY_ACTION = "com.zenvavel.shadowTrackerMobile.PROVIDER_READY";
	public static final String REFRESH_READY_ACTION = "com.zenvavel.shadowTrackerMobile.REFRESH_READY";
	public static final String SESSION_READY_ACTION = "com.zenvavel.shadowTrackerMobile.SESSION_READY";
	public static final String LASTALERTREPORT = "com.zenvavel.shadowTrackerMobile.lastAlertReportDay";
	public static final String LASTGROUPLISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastGroupListUpdateCheckDay";
	public static final String LASTROUTELISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastRouteListUpdateCheckDay";
	public static final String LASTSCHEDULEUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastScheduleUpdateCheckDay";
	public static final String LASTSTOPLISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastStopListUpdateCheckDay";
	public static final String LASTSTOPREPORT = "com.zenvavel.shadowTrackerMobile.lastStopReportDay";
	public static final String LASTUNITLISTUPDATE = "com.zenvavel.shadowTrackerMobile.lastUnitListUpdateDay";
	public static final String LASTVEHICLELISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastVehicleListUpdateCheckDay";

	
	// Replaces the trailing characters of the key with the given program id
	public static String replaceProgramId(String appKey, String programId) {
		// key stays null, and null is returned, when appKey is null or programId is null or empty.
		String key = null;
		if (appKey != null && programId != null && !programId.equals("")) {
			// A programId as long as appKey replaces the whole key. A longer one would make the
			// index negative, so it is rejected here.
			if (appKey.length() < programId.length()) {
				throw new IllegalArgumentException("App Program Id too long");
			}
			// With appKey "abcdef" and programId "XY", the index is 6-2=4 and the key is
			// "abcd"+"XY" = "abcdXY", so the key keeps its length.
			int index = appKey.length() - programId.length();
			key = appKey.substring(0, index) + programId;
		}
		return key;
	}
}
