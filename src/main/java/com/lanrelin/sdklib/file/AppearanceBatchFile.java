/*
 * Batch file type identified by the ".el5" extension and shown with the appearance icon; the
 * constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class AppearanceBatchFile extends BatchFile {
	public AppearanceBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el5";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_appearance;
	}
}
