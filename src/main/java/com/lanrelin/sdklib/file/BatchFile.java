/*
 * Adds nothing to BaseFile; it only passes the path through.
 */
package com.lanrelin.sdklib.file;

/**
 * Base of the files that hold one batch type each.
 */
public abstract class BatchFile extends BaseFile {
	public BatchFile(String fileName) {
		super(fileName);
	}
}
