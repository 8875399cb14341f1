/*
 * Batch file type identified by the ".el13" extension and shown with the adhesion icon; the
 * constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class AdhesionBatchFile extends BatchFile {
	public AdhesionBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el13";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_adhesion;
	}
}
