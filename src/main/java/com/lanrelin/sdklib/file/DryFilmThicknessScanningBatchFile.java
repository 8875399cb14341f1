/*
 * Batch file type identified by the ".el9" extension; it reuses the dry film thickness icon, and
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class DryFilmThicknessScanningBatchFile extends BatchFile {
	public DryFilmThicknessScanningBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el9";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_dry_film_thickness;
	}
}
