/*
 * Stand-in for Google Play Services location (not served here): only the members that the app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
	private long interval = 3600000L;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
