/*
 * Wraps android.util.Base64 so encoding gives one line with no breaks and bad input surfaces as a
 * checked IOException instead of IllegalArgumentException.
 */
package com.lanrelin.sdklib.misc;

import java.io.IOException;

/**
 * Base64 text for binary header values, without line breaks.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * An empty string gives an empty array. Text the decoder rejects throws IOException.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The decoder's exception is kept as the cause, so its message stays available to
			// callers.
			throw new IOException("Invalid Base64 text", e);
		}
	}
}
