/*
 * Note file type identified by the ".eln" extension and shown with the note icon; the constructor
 * only forwards the name.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class NoteFile extends BaseFile {
	public NoteFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return ".eln";
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.ic_note;
	}
}
