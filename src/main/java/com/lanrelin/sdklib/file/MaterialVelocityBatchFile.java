/*
 * Batch file type identified by the ".el14" extension and shown with the material velocity icon;
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class MaterialVelocityBatchFile extends BatchFile {
	public MaterialVelocityBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el14";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_material_velocity;
	}
}
