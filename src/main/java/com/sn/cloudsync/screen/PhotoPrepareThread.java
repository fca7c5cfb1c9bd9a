package com.sn.cloudsync.screen;

import android.graphics.Bitmap;

import com.sn.cloudsync.tools.PhotoAsyncDownload;
import com.sn.cloudsync.tools.PhotoAsyncPicUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads the thumbnails of the chosen photos for the strip behind the loading dialog, then sends
 * message 0 to uiHandler, which closes the dialog and lays the strip out again.
 */
class PhotoPrepareThread extends Thread {

	final MainPhotoRestoreActivity activity;

	PhotoPrepareThread(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void run() {
		// Placeholders have no thumbnailUri; the strip's adapter looks bitmaps up by thumbnailUri.
		for (Map<String, String> item : new ArrayList<Map<String, String>>(activity.displayItems)) {
			String thumbnailUri = item.get("thumbnailUri");
			if (thumbnailUri != null
					&& !PhotoAsyncDownload.mCacheBitmapForRestoreMovie.containsKey(thumbnailUri)) {
				Bitmap bitmap = PhotoAsyncPicUtil.getbitmap(thumbnailUri);
				if (bitmap != null) {
					PhotoAsyncDownload.mCacheBitmapForRestoreMovie.put(thumbnailUri, bitmap);
				}
			}
		}
		activity.uiHandler.sendEmptyMessage(0);
	}
}
