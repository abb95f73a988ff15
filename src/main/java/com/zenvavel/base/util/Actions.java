/*
 * Holds string constants that share one prefix and each name a ready event for drivers, providers,
 * a single provider, the map, the session, vehicles, tracks and routes. The providers, provider
 * and session values equal the matching ones in Consts.
 */
package com.zenvavel.base.util;

public class Actions {
	
	public static final String DRIVERS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.DRIVERS_READY";
	public static final String PROVIDERS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.PROVIDERS_READY";
	public static final String PROVIDER_READY_ACTION = "com.zenvavel.shadowTrackerMobile.PROVIDER_READY";
	public static final String MAP_READY_ACTION = "com.zenvavel.shadowTrackerMobile.MAP_READY";
	public static final String SESSION_READY_ACTION = "com.zenvavel.shadowTrackerMobile.SESSION_READY";
	public static final String VEHICLES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.VEHICLES_READY";
	public static final String TRACKS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.TRACKS_READY";
	public static final String ROUTES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.ROUTES_READY";

}
