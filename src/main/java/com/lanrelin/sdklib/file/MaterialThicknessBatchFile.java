/*
 * Batch file type identified by the ".el4" extension and shown with the material thickness icon;
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class MaterialThicknessBatchFile extends BatchFile {
	public MaterialThicknessBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el4";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_material_thickness;
	}
}
