/*
 * Starts PhotoDownloadService with the chosen photos when clicked, unless a download is already
 * running. It resets the restore counter and strips placeholder entries when fillerTarget is
 * positive. It then needs at least one item, a network connection and an SD card path. If all are
 * present, it passes the list as a serialized extra and shows the progress dialog; each failed
 * check shows a toast instead.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.service.PhotoDownloadService;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.NetworkTool;
import com.sn.cloudsync.tools.PhotoFileList;

import java.util.ArrayList;
import java.util.Map;

/**
 * 启动恢复服务
 *   
 */
class StartRestoreClickListener implements OnClickListener {

	final MainPhotoRestoreActivity activity;

	StartRestoreClickListener(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.isDownloading) {
			if (PhotoFileList.photoRestoreCounts != 0) {
				PhotoFileList.photoRestoreCounts = 0;
			}
			// restoreMap is the activity's own displayItems list, not a copy, so removing
			// placeholders below also removes them from the strip's data.
			ArrayList<Map<String, String>> restoreMap = activity.displayItems;
			if (activity.fillerTarget > 0) { // 有占位图需要把占位图过滤出去
				int displaySize = restoreMap.size();
				ArrayList<Map<String, String>> fillerItems = new ArrayList<Map<String, String>>();
				// Placeholders are collected first and removed afterwards, so the index loop never
				// runs over a list that is shrinking.
				for (int i = 0; i < displaySize; i++) {
					Map<String, String> map = restoreMap.get(i);
					String tag = map.get("thumbnailUrl");
					if (tag.contains("photo_filling_item")) {
						fillerItems.add(map);
					}
				}

				for (int i = 0; i < fillerItems.size(); i++) {
					Map<String, String> map = fillerItems.get(i);
					restoreMap.remove(map);
				}
			}

			if (restoreMap.size() > 0) {
				if (NetworkTool.isConnect(activity)) {
					if (PhotoFileList.getSDPath() != null) {
						activity.serviceIntent = new Intent(activity,
								PhotoDownloadService.class);
						// 把选中的图片的放到intent中去
						Bundle bundle = new Bundle();
						// ArrayList is Serializable, so the whole selection travels in the bundle
						// under the restoreMap key.
						bundle.putSerializable("restoreMap", restoreMap);
						activity.serviceIntent.putExtras(bundle);

						activity.serviceIntent
								.setAction("sn.cloudsync.service.PhotoDownloadService");
						activity.startService(activity.serviceIntent);

						activity.showAlertProgressDialog();

					} else {
						MyToast.makeText(activity,
								R.string.external_storage_error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					MyToast.makeText(activity, R.string.current_no_network,
							Toast.LENGTH_SHORT).show();
				}
			} else {

				MyToast.makeText(activity, "你没有选择任何图片",
						Toast.LENGTH_SHORT).show();
			}

		}
	}
}
