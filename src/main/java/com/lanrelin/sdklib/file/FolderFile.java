/*
 * File-browser entry for a directory: it has an empty extension and a folder icon, and its display
 * name is the last path component.
 */
package com.lanrelin.sdklib.file;

import com.lanrelin.sdklib.R;

public class FolderFile extends BaseFile {
	public FolderFile(String fileName) {
		super(fileName);
	}

	public static String getExtension() {
		return "";
	}

	//-------------------------------------------
	//                  Name
	//-------------------------------------------

	@Override
	public String getName() {
		// The name is everything after the last separator, so a folder named "v1.2" keeps its dot
		// part.
		return FileUtil.getFilename(mFileName);
	}

	//-------------------------------------------
	//                   Icon
	//-------------------------------------------

	@Override
	public int getIconId() {
		return R.drawable.filebrowser_folder;
	}
}
