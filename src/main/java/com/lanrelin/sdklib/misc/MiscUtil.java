/*
 * Stateless static helpers: prefix and substring checks that tolerate null or short text, decoding
 * of fixed-size zero-padded text fields, and little-endian packing of doubles, unsigned ints and
 * flags.
 */
package com.lanrelin.sdklib.misc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Byte and text helpers for the gauge protocols. Multi-byte values are little-endian, as the
 * gauges send them.
 */
public final class MiscUtil {
	/**
	 * Both charsets are looked up once and shared by every decode below.
	 */
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF16LE = Charset.forName("UTF-16LE");

	/**
	 * A null string never matches.
	 */
	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		if (s == null || prefix == null)
			return false;
		// A prefix longer than s makes regionMatches return false, and an empty prefix always
		// matches.
		return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/**
	 * Substring of up to length characters from start, clipped to the string, so it never throws
	 * for a short string: safeSubString("12.5", 2, 8) gives ".5" and a start past the end gives "".
	 */
	public static String safeSubString(String s, int start, int length) {
		if (s == null || start >= s.length() || length <= 0)
			return "";
		// A negative start passes the check above and is clamped to 0, with length still counted
		// from 0: safeSubString("abcd", -2, 3) gives "abc".
		start = Math.max(start, 0);
		return s.substring(start, Math.min(s.length(), start + length));
	}

	/**
	 * Every byte becomes one character, NULs included.
	 */
	public static String asciiBytesToString(byte[] bytes) {
		return new String(bytes, ASCII);
	}

	/**
	 * Text up to the first NUL, for fixed-size fields padded with zeros.
	 */
	public static String getASCIIString(byte[] bytes) {
		// Stops at the first zero byte, or uses the whole array when there is none.
		int end = 0;
		while (end < bytes.length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, ASCII);
	}

	/**
	 * UTF-16LE text up to the first NUL character. A trailing odd byte is ignored.
	 */
	public static String getUnicodeString(byte[] bytes) {
		// Masking with ~1 drops the last byte of an odd length, so 5 bytes decode as 2 characters.
		String s = new String(bytes, 0, bytes.length & ~1, UTF16LE);
		int nul = s.indexOf('\0');
		return nul >= 0 ? s.substring(0, nul) : s;
	}

	/**
	 * Reads the first 8 bytes as a little-endian double.
	 */
	public static double byteArrayToDouble(byte[] bytes) {
		// Fewer than 8 bytes makes ByteBuffer throw BufferUnderflowException; bytes after the
		// eighth are ignored.
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	public static byte[] doubleToByteArray(double value) {
		// Inverse of byteArrayToDouble: always 8 bytes, lowest byte first.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
	}

	/**
	 * Little-endian, up to 4 bytes: {0x01, 0x00, 0x00, 0x00} gives 1 and {0xFF, 0xFF, 0xFF, 0xFF}
	 * gives 4294967295. Fewer bytes leave the high bytes zero.
	 */
	public static long byteArrayToUnsignedInt(byte[] bytes) {
		long result = 0;
		// Walks from the highest used index down so the last byte ends most significant: {0x34,
		// 0x12} gives 0x1234, 4660. Bytes after the fourth are ignored, and masking with 0xFF
		// keeps negative bytes from sign-extending.
		for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
			result = (result << 8) | (bytes[i] & 0xFF);
		}
		return result;
	}

	public static byte booleanToByte(boolean value) {
		return (byte) (value ? 1 : 0);
	}

	public static boolean byteToBoolean(byte value) {
		// Any non-zero byte is true, not only 1.
		return value != 0;
	}

	/**
	 * Hex text to bytes, two characters per byte in text order: "0A1B" gives {0x0A, 0x1B}. A
	 * trailing odd character is ignored, and non-hex text throws NumberFormatException.
	 */
	public static byte[] getDecodedBytes(String hex) {
		// A null argument throws NullPointerException here.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}
}
