/*
 * Keeps a file's full path and derives its display name from it; subclasses supply only the icon.
 */
package com.lanrelin.sdklib.file;

/**
 * A file the SDK lists, known by its full path. Each subclass gives its icon and a static
 * getExtension.
 */
public abstract class BaseFile {
	/**
	 * Full path as given to the constructor; getName works from it and never changes it.
	 */
	protected String mFileName;

	public BaseFile(String fileName) {
		mFileName = fileName;
	}

	/**
	 * The last path segment without its extension: "/x/b.el3" gives "b".
	 */
	public String getName() {
		return FileUtil.getFilenameWithoutExtension(mFileName);
	}

	public abstract int getIconId();
}
