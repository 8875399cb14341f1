/*
 * Batch file type identified by the ".el18" extension; it reuses the dry film thickness icon, and
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class DuplexBatchFile extends BatchFile {
	public DuplexBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el18";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_dry_film_thickness;
	}
}
