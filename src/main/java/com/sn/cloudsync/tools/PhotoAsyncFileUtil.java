/*
 * Maps a thumbnail url to a file in a per-user cache folder on external storage, and creates the
 * folder when needed.
 */
package com.sn.cloudsync.tools;

import java.io.File;

/**
 * Disk cache of the cloud photos' thumbnails: one folder per user under the download folder on
 * external storage. Cache files have no extension, so the photo scanners skip them.
 */
public class PhotoAsyncFileUtil {

	/** Set by the photo screens from the signed-in user before they load thumbnails. */
	public static String userId;

	/**
	 * The cache file for url, which may not exist yet; null without external storage.
	 */
	public static File getCacheFile(String url) {
		String sdPath = PhotoFileList.getSDPath();
		if (sdPath == null || url == null) {
			return null;
		}
		// userId is appended as is as the last folder name, so files cached under one user are not
		// found under another. mkdirs does nothing when the folder already exists.
		File dir = new File(sdPath + "/" + PhotoFileList.TEMP_PATH + "/.thumbnails/" + userId);
		dir.mkdirs();
		// The name is the hex of the url's hashCode, so urls with equal hashes share a file. A
		// hash of -1 gives "ffffffff".
		return new File(dir, Integer.toHexString(url.hashCode()));
	}
}
