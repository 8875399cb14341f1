/*
 * Immutable: both fields are final and are set only by the constructor.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * A header value with the stamp of the edit that set it.
 */
public class BatchHeader {
	private final String mValue;
	private final int mModified;

	public BatchHeader(String value, int modified) {
		mValue = value;
		mModified = modified;
	}

	public String getValue() {
		return mValue;
	}

	public int getModified() {
		return mModified;
	}
}
