/*
 * Batch file type identified by the ".el2" extension and shown with the profile batch icon; the
 * constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class ProfileBatchFile extends BatchFile {
	public ProfileBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el2";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_profile;
	}
}
