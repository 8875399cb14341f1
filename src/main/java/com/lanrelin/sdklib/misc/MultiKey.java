/*
 * Key of two parts for hash maps; both parts may be null.
 */
package com.lanrelin.sdklib.misc;

/**
 * Map key made of two parts, e.g. a column index and a header name. Two keys are equal when both
 * parts are equal.
 */
public class MultiKey {
	private final Object mKey1;
	private final Object mKey2;

	public MultiKey(Object key1, Object key2) {
		mKey1 = key1;
		mKey2 = key2;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MultiKey))
			return false;
		MultiKey other = (MultiKey) o;
		// Order counts: MultiKey(1, "a") does not equal MultiKey("a", 1).
		return equalParts(mKey1, other.mKey1) && equalParts(mKey2, other.mKey2);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal keys give equal hashes, and a null part counts as 0, so (null,
		// null) hashes to 0.
		return 31 * (mKey1 == null ? 0 : mKey1.hashCode()) + (mKey2 == null ? 0 : mKey2.hashCode());
	}

	private static boolean equalParts(Object a, Object b) {
		// Null equals only null; otherwise the first part's own equals decides.
		return a == null ? b == null : a.equals(b);
	}
}
