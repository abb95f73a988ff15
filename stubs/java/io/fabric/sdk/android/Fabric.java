/*
 * Stand-in for Fabric (not served here): crash reporting is not rebuilt; with() only keeps the kits.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private final Object[] kits;

	private Fabric(Object[] kits) {
		this.kits = kits;
	}

	public static Fabric with(Context context, Object... kits) {
		return new Fabric(kits);
	}
}
