/*
 * Batch file type identified by the ".el6" extension and shown with the "other" batch icon; the
 * constructor only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class OtherBatchFile extends BatchFile {
	public OtherBatchFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".el6";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_batch_other;
	}
}
