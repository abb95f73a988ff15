/*
 * Stand-in for Crashlytics (not served here): crash reporting is not rebuilt; this kit does nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
