/*
 * Returns a thumbnail bitmap by url. It tries PhotoAsyncFileUtil's disk cache first and otherwise
 * downloads the image, filling the cache as it goes. It does network and file I/O on the calling
 * thread, so it must run off the Android main thread.
 */
package com.sn.cloudsync.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a cloud thumbnail, through the disk cache of PhotoAsyncFileUtil.
 */
public class PhotoAsyncPicUtil {

	/**
	 * The bitmap at url, read from the disk cache when it is there, else downloaded and cached.
	 * Null when it cannot be fetched or decoded.
	 */
	public static Bitmap getbitmap(String url) {
		File cacheFile = PhotoAsyncFileUtil.getCacheFile(url);
		// A cache hit never touches the network. If the cached file cannot be decoded, the result
		// is null.
		if (cacheFile != null && cacheFile.exists()) {
			return BitmapFactory.decodeFile(cacheFile.getPath());
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(20000);
			// A reply other than 200 returns null and writes nothing to the cache.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			byte[] data = bytes.toByteArray();
			// The cache file is written from the same bytes before decoding, so the next call for
			// this url reads from disk.
			if (cacheFile != null) {
				FileOutputStream out = new FileOutputStream(cacheFile);
				out.write(data);
				out.close();
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			GlobalTool.printLogE(e.toString());
			return null;
		}
	}
}
