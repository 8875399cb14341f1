/*
 * Batch file type identified by the ".el16" extension and shown with the conductivity batch icon;
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class ConductivityBatchFile extends BatchFile {
	public ConductivityBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el16";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_conductivity;
	}
}
