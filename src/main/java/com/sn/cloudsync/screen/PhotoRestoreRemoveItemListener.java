/*
 * Removes a tapped photo from the strip of chosen items and clears its selection in the main grid
 * through asyncItem. The select-all box is checked again against totalPhotoCount and fillerTarget
 * grows by one. Then either updateFillerItems(2) runs or the strip is resized directly, and the
 * main grid is redrawn last.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.sn.cloudsync.tools.PhotoDownloadAdapter;

import java.util.Map;

/**
 * 精彩回顾grid的点击监听事件，移除所点的图片
 *   
 */
class PhotoRestoreRemoveItemListener implements OnItemClickListener {
	
	final MainPhotoRestoreActivity activity;

	PhotoRestoreRemoveItemListener(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// position indexes displayItems, the strip's list, not photoList. remove(map) drops the
		// first entry equal to that map.
		Map<String, String> map = activity.displayItems.get(position);
		activity.displayItems.remove(map);
		String thumbnailUrl = map.get("thumbnailUrl");

		if (activity.selectAllCheckBox.isChecked()) {
			if (activity.totalPhotoCount != activity.displayItems.size()) {
				activity.selectAllCheckBox.setChecked(false);
			}
		} else {
			if (activity.totalPhotoCount == activity.displayItems.size()) {
				activity.selectAllCheckBox.setChecked(true);
			}
		}

		activity.fillerTarget++;
		// While fillerTarget is 0 or more, updateFillerItems(2) is called in place of resizing the
		// strip here.
		if (activity.fillerTarget >= 0) {
			activity.updateFillerItems(2);
		} else {
			// The width is item count times itemWidth plus 5, the same sizing the select listeners
			// use.
			activity.gridLayoutParams.width = activity.displayItems.size()
					* activity.itemWidth + 5;
			activity.horizontalGridView
					.setNumColumns(activity.displayItems.size());
			activity.horizontalGridView
					.setLayoutParams(activity.gridLayoutParams);
			activity.restoreMovieAdapter.notifyDataSetChanged();
		}
		PhotoDownloadAdapter.asyncItem.put(thumbnailUrl, false);
		activity.photoDownloadAdapter.notifyDataSetChanged();
	}
}
