/*
 * Stand-in for Fabric (not served here): crash reporting is not rebuilt; with() starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
