/*
 * Batch file type identified by the ".el3" extension and shown with the dry film thickness icon;
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class DryFilmThicknessBatchFile extends BatchFile {
	public DryFilmThicknessBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el3";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_dry_film_thickness;
	}
}
