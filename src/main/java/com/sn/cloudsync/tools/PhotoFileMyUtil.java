/*
 * Formats file sizes for the list and checks paths typed into the browser's dialogs with plain
 * string tests.
 */
package com.sn.cloudsync.tools;

import java.io.File;

/**
 * Helpers of the file browser: size text and the path checks of its dialogs.
 */
public class PhotoFileMyUtil {

	/** The file's size as shown in the list, e.g. "512B", "1.5KB", "2.25MB". */
	public static String fileSizeMsg(File file) {
		long size = file.length();
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024) {
			// Rounds to two decimals. 1536 bytes scales to 150, which becomes 1.5, so the text is
			// "1.5KB". 2359296 bytes gives "2.25MB".
			return Math.round(size * 100f / 1024) / 100f + "KB";
		}
		if (size < 1024L * 1024 * 1024) {
			return Math.round(size * 100f / (1024 * 1024)) / 100f + "MB";
		}
		return Math.round(size * 100f / (1024L * 1024 * 1024)) / 100f + "GB";
	}

	/** A folder path is accepted unless it holds an empty name ("//"). */
	public static boolean checkDirPath(String path) {
		// "a//b" fails and "a/b/" passes. A null path throws.
		return !path.contains("//");
	}

	/** A file path is accepted unless it holds an empty name ("//") or ends without one. */
	public static boolean checkFilePath(String path) {
		// "/dir/photo" passes and "/dir/" fails.
		return !path.contains("//") && !path.endsWith(File.separator);
	}
}
