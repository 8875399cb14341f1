/*
 * Batch file type identified by the ".el1" extension and shown with the climate batch icon; the
 * constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class ClimateBatchFile extends BatchFile {
	public ClimateBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el1";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_climate;
	}
}
