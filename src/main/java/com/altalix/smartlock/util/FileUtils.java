/*
 * Turns a path string into a File after passing its parent directory to AppDirs.ensureDir, and
 * checks whether a path exists. Both methods treat a null or empty path as absent, returning null
 * and false respectively.
 */
package com.altalix.smartlock.util;

import com.altalix.smartlock.util2.AppDirs;

import java.io.File;

public final class FileUtils {

	public static File getFile(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}
		AppDirs.ensureDir(new File(fileName).getParent());
		return new File(fileName);
	}

	public static Boolean fileExists(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		File file = new File(fileName);
		return file.exists();
	}
}
