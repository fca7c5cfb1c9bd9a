/*
 * Handles the select-all check box under the photo grid. When the box is checked, every photo not
 * yet selected is marked and added to displayItems. If more than 20 photos lack a cached strip
 * bitmap, a loading dialog is shown instead and nothing is selected here. Unchecking removes every
 * selected photo and resets fillerTarget to 4. Either way, the filler items or the strip size are
 * updated and the grids are redrawn.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.PhotoAsyncDownload;
import com.sn.cloudsync.tools.PhotoDownloadAdapter;

import java.util.Map;

class SelectAllClickListener implements OnClickListener {

	final MainPhotoRestoreActivity activity;

	SelectAllClickListener(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkBox_selectAll:// 底部全选部分
			if (activity.selectAllCheckBox.isChecked()) {
				// A positive fillerTarget triggers updateFillerItems(3) before any photo is added.
				if (activity.fillerTarget > 0) {
					activity.updateFillerItems(3);
				}
				// Example: 50 loaded photos with 25 cached bitmaps leave 25, which is above 20, so
				// the dialog path is taken.
				if ((activity.photoList.size() - PhotoAsyncDownload.mCacheBitmapForRestoreMovie
						.size()) > 20) {
					activity.showLoadingDialog();
				} else {
					for (int i = 0; i < activity.photoDownloadAdapter
							.getCount(); i++) {
						Map<String, String> imgMap = activity.photoList.get(i);
						String thumbnailUrl = imgMap.get("thumbnailUrl");
						// Placeholders are recognised by the filling marker in their thumbnail URL
						// and are never selected. Each newly selected photo lowers fillerTarget by
						// one.
						if (!thumbnailUrl.contains("photo_filling_item")) {
							// asyncItem must already hold an entry for each non-placeholder URL,
							// because the Boolean returned here is unboxed.
							if (!PhotoDownloadAdapter.asyncItem
									.get(thumbnailUrl)) {
								PhotoDownloadAdapter.asyncItem.put(
										thumbnailUrl, true);
								PhotoDownloadAdapter.isSelected.put(i,
										PhotoDownloadAdapter.asyncItem
												.get(thumbnailUrl));
								Map<String, String> map = activity.photoList
										.get(i);
								activity.displayItems.add(map);
								activity.fillerTarget--;
							}
						}
					}

					if (activity.fillerTarget >= 0) {// 还有占位图标
						activity.updateFillerItems(1);
						activity.photoDownloadAdapter.notifyDataSetChanged();
					} else {
						activity.gridLayoutParams.width = activity.displayItems
								.size() * activity.itemWidth + 5;
						activity.horizontalGridView
								.setNumColumns(activity.displayItems.size());
						activity.horizontalGridView
								.setLayoutParams(activity.gridLayoutParams);
						activity.photoDownloadAdapter.notifyDataSetChanged();
						activity.restoreMovieAdapter.notifyDataSetChanged();
					}
				}
			} else {// 全选按钮为未选中,
				int indexLength = activity.photoDownloadAdapter.getCount();
				for (int i = 0; i < indexLength; i++) {
					Map<String, String> map = activity.photoList.get(i);
					String tag = map.get("thumbnailUrl");
					Boolean selected = PhotoDownloadAdapter.asyncItem.get(tag);
					if (selected) {
						Map<String, String> map1 = activity.photoList.get(i);
						activity.displayItems.remove(map1);
						PhotoDownloadAdapter.asyncItem.put(tag, false);
						PhotoDownloadAdapter.isSelected.put(i, false);
					}
				}
				// fillerTarget is reset to 4, so the check below always takes the
				// updateFillerItems(2) branch.
				activity.fillerTarget = 4;
				if (activity.fillerTarget >= 0) {
					activity.updateFillerItems(2);
					activity.photoDownloadAdapter.notifyDataSetChanged();
				} else {
					activity.gridLayoutParams.width = activity.displayItems
							.size() * activity.itemWidth + 5;
					activity.horizontalGridView
							.setNumColumns(activity.displayItems.size());
					activity.horizontalGridView
							.setLayoutParams(activity.gridLayoutParams);
					activity.photoDownloadAdapter.notifyDataSetChanged();
					activity.restoreMovieAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}
}
