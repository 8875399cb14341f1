/*
 * Static helpers for files and paths on the device. They strip disallowed characters from names,
 * pick an unused name, and split names from extensions. They also build and relate paths, and
 * copy, delete or read files. Path building goes through pathCombine, which first converts either
 * slash style to the platform separator; getUniqueFileName and copyRecursive rely on it.
 */
package com.lanrelin.sdklib.file;

import android.content.res.Resources;
import android.os.Environment;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileUtil{
	/**
	 * Character codes that cleanFileName removes.
	 */
	static final int[] illegalChars = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

	static {
		// Sorted once at class load because Arrays.binarySearch needs ascending order.
		Arrays.sort(illegalChars);
	}

	public static String cleanFileName(String badFileName) {
		StringBuilder cleanName = new StringBuilder();
		for (int i = 0; i < badFileName.length(); i++) {
			int c = (int)badFileName.charAt(i);
			// A negative result means the code is not in the table, so the character is kept;
			// removed characters leave no placeholder.
			if (Arrays.binarySearch(illegalChars, c) < 0) {
				cleanName.append((char) c);
			}
		}
		return cleanName.toString();
	}

	public static String getUniqueFileName(String fileName) {
		File ret = new File(fileName);
		String filenameWithoutExtension = getFilenameWithoutExtension(fileName);
		String fileExtension = getExtension(fileName);

		// Numbering starts at 2: if "/d/report.el5" exists, it tries "/d/report (2).el5", then
		// "(3)", until a free name is found. The base name and extension are split from the
		// original name once.
		int i = 2;
		while(ret.exists()) {
			ret = new File(pathCombine(ret.getParent(), String.format("%s (%d)", filenameWithoutExtension, i) + fileExtension));
			i++;
		}

		// The result is always absolute, even for a relative input.
		return ret.getAbsolutePath();
	}

	public static void deleteRecursive(File path) {
		// Children are deleted first because File.delete does not remove a non-empty directory.
		if(path.isDirectory()) {
			File[] children = path.listFiles();
			for(File oldFile : children) {
				deleteRecursive(oldFile);
			}
		}
		path.delete();
	}

	public static void copyRecursive(File source, String destDir) throws IOException {
		// recursively copy a file or directory

		if(source.isDirectory()) {
			// The directory is recreated by name under destDir, and an existing folder there is
			// reused. A failed mkdir raises an IOException with a localized message.
			File newFolder = new File(pathCombine(destDir, source.getName()));
			if(!newFolder.exists()){
				boolean success = newFolder.mkdir();
				if (!success) {
					Resources res = ElcoMasterSDK.getContext().getResources();
					throw new IOException(res.getString(R.string.unable_to_create_new_folder));
				}
			}

			File[] children = source.listFiles();
			for(File item : children) {
				// Children go into the folder just created, so the tree is mirrored one level
				// deeper.
				copyRecursive(item, pathCombine(destDir, source.getName()));
			}
		} else {
			copyFile(source.getPath(), pathCombine(destDir, source.getName()));
		}
	}

	public static void copyFile(String sourcePath, String destinationPath) throws IOException {
		File sourceFile = new File(sourcePath);
		File destinationFile = new File(destinationPath);

		// A missing source copies nothing and raises no error. An existing destination is
		// truncated and overwritten by FileOutputStream.
		if (sourceFile.exists()) {
			FileChannel src = new FileInputStream(sourceFile).getChannel();
			FileChannel dst = new FileOutputStream(destinationFile).getChannel();
			try {
				dst.transferFrom(src, 0, src.size());
			} finally {
				// Both channels are closed even if the transfer throws.
				src.close();
				dst.close();
			}
		}
	}

	public static String getFilenameWithoutExtension(String fileName) {
		int dotOffset = fileName.lastIndexOf('.');
		int separatorOffset = fileName.lastIndexOf(File.separatorChar);
		// A dot at index 0 (e.g. ".hidden") or a dot in a directory part counts as no extension.
		// For example, "/x/report.el5" has separator 2 and dot 9, giving substring(3, 9) =
		// "report".
		if(dotOffset <= 0 || separatorOffset >= dotOffset) {
			return fileName.substring(Math.max(separatorOffset + 1, 0));
		} else {
			return fileName.substring(Math.max(separatorOffset + 1, 0), dotOffset);
		}
	}

	public static String getFilename(String fileName) {
		// With no separator, lastIndexOf gives -1, so the whole string is returned.
		int separatorOffset = fileName.lastIndexOf(File.separatorChar);
		return fileName.substring(Math.max(separatorOffset + 1, 0));
	}

	public static String getExtension(String fileName) {
		int dotOffset = fileName.lastIndexOf('.');
		int separatorOffset = fileName.lastIndexOf(File.separatorChar);
		String extension;
		// The same rule as getFilenameWithoutExtension applies; the extension includes the dot,
		// e.g. ".el5".
		if(dotOffset <= 0 || separatorOffset >= dotOffset) {
			extension = "";
		} else {
			extension = fileName.substring(dotOffset);
		}

		return extension;
	}

	public static String makeSeperatorSame(String path) {
		String result;
		// Whichever slash style is not the platform's is replaced by the platform separator.
		if(File.separator.equals("/")) {
			result = path.replace("\\", File.separator);
		} else {
			result = path.replace("/", File.separator);
		}

		return result;
	}

	public static String relativePathTo(String startPath, String endPath) {
		String relativePath = "";
		String[] bits1 = startPath.split(File.separator);
		String[] bits2 = endPath.split(File.separator);
		int min = Math.min(bits1.length, bits2.length);
		List<String> links = new ArrayList<String>();

		int index = -1;
		// index ends at the last leading component the two paths share. Absolute paths begin with
		// an empty component, so they always share it.
		for(int i = 0; i < min; i++) {
			if(bits1[i].compareTo(bits2[i]) != 0) {
				break;
			}

			index = i;
		}

		// When even the first component differs, endPath is returned as given.
		if(index == -1) {
			relativePath = endPath;
		} else {
			index++;
			// Adds one ".." for each non-empty component of the start path after the shared part.
			for(int i = index; i < bits1.length; i++) {
				if(bits1[i].length() > 0) {
					links.add("..");
				}
			}

			for(int i = index; i < bits2.length; i++) {
				links.add(bits2[i]);
			}

			// Joins the parts with the separator. For example, "/a/b/c" to "/a/d/e" shares index 1
			// and yields "../../d/e".
			for (String link : links) {
				if (relativePath != "") {
					relativePath += File.separator;
				}

				relativePath += link;
			}
		}

		return relativePath;
	}

	public static String pathCombine(String path1, String path2) {
		path1 = makeSeperatorSame(path1);
		path2 = makeSeperatorSame(path2);
		File file1 = new File(path1);
		// File(parent, child) inserts the separator between the two parts, so callers need not add
		// one.
		File file2 = new File(file1, path2);

		return file2.getPath();
	}

	public static byte[] getBytes(String path) throws IOException {
		InputStream is = new FileInputStream(path);
		try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads the whole file into memory in 1024-byte chunks until read returns -1. The stream
		// is closed in finally even when reading fails.
		byte[] read = new byte[1024];

		for (int readNum; (readNum = is.read(read)) != -1;) {
			bos.write(read, 0, readNum);
		}

		return bos.toByteArray();
		} finally {
			is.close();
		}
	}

    public static boolean hasStorage() {
        String state = Environment.getExternalStorageState();
        // Only a writable mount counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;

        return false;
    }
}
