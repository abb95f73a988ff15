package com.zenvavel.busRiderML.v2;

import android.util.Base64;

/**
 * Reads the little-endian binary results of gULoc and gUTrk, as .NET's BitConverter writes them.
 */
public class BitConverter {

	/**
	 * The bytes of a base64-encoded result.
	 */
	public static byte[] getBytes(String base64Text) {
		return Base64.decode(base64Text, Base64.DEFAULT);
	}

	public static int toInt32(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF)
				| (bytes[offset + 1] & 0xFF) << 8
				| (bytes[offset + 2] & 0xFF) << 16
				| (bytes[offset + 3] & 0xFF) << 24;
	}

	public static short toInt16(byte[] bytes, int offset) {
		return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
	}

	/**
	 * One unsigned byte, such as the course.
	 */
	public static int toInt(byte[] bytes, int offset) {
		return bytes[offset] & 0xFF;
	}
}
