/*
 * Selects every photo in the grid on a worker thread. Each unselected non-placeholder photo is
 * marked in asyncItem and isSelected, added to displayItems, and has its bitmap loaded into the
 * strip's cache under its thumbnailUri. uiHandler gets message 0 once all photos are done.
 */
package com.sn.cloudsync.screen;

import android.graphics.Bitmap;

import com.sn.cloudsync.tools.PhotoAsyncDownload;
import com.sn.cloudsync.tools.PhotoAsyncPicUtil;
import com.sn.cloudsync.tools.PhotoDownloadAdapter;

import java.util.Map;

class SelectAllThread extends Thread {

	final MainPhotoRestoreActivity activity;

	SelectAllThread(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void run() {
		for (int i = 0; i < activity.photoDownloadAdapter.getCount(); i++) {
			Map<String, String> imgMap = activity.photoList.get(i);
			String thumbnailUrl = imgMap.get("thumbnailUrl");
			if (!thumbnailUrl.contains("photo_filling_item")) {
				if (!PhotoDownloadAdapter.asyncItem.get(thumbnailUrl)) {
					PhotoDownloadAdapter.asyncItem.put(thumbnailUrl, true);
					PhotoDownloadAdapter.isSelected.put(i,
							PhotoDownloadAdapter.asyncItem.get(thumbnailUrl));
					Map<String, String> map = activity.photoList.get(i);
					activity.displayItems.add(map);

					Bitmap mBitmap = PhotoAsyncPicUtil
							.getbitmap(imgMap.get("thumbnailUri"));
					if (mBitmap != null) {
						PhotoAsyncDownload.mCacheBitmapForRestoreMovie.put(
								imgMap.get("thumbnailUri"), mBitmap);
					}

				}
				// fillerTarget drops once for each non-placeholder photo, whether or not that
				// photo was already selected.
				activity.fillerTarget--;
			}
		}
		activity.uiHandler.sendEmptyMessage(0);
	}

}
