/*
 * Batch file type identified by the ".el11" extension and shown with the surface cleanliness icon;
 * the constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class SurfaceCleanlinessBatchFile extends BatchFile {
	public SurfaceCleanlinessBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el11";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_surface_cleanliness;
	}
}
