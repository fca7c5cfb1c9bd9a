/*
 * Toggles the selection of a tapped photo in the main grid and mirrors it in the horizontal strip
 * of chosen items. Several things are updated together: the view holder's flags, the adapter's
 * static isSelected map (keyed by position), its asyncItem map (keyed by thumbnail URL) and the
 * activity's displayItems list. Then the select-all box is checked again against totalPhotoCount,
 * fillerTarget moves by one, and the strip is resized. Cells marked isDefaultImg ignore taps.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.sn.cloudsync.tools.PhotoDownloadAdapter;

import java.util.Map;

/**
 * 中间照片restore部分的grid选中事件
 *   
 */
class PhotoRestoreItemClickListener implements OnItemClickListener {

	final MainPhotoRestoreActivity activity;

	PhotoRestoreItemClickListener(
			MainPhotoRestoreActivity mainPhotoRestoreActivity) {
		activity = mainPhotoRestoreActivity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PhotoDownloadAdapter.ViewHolderRestore holder = (PhotoDownloadAdapter.ViewHolderRestore) view
				.getTag();
		if (!holder.isDefaultImg) {
			if (!holder.isCheckBoxSelect) {
				Map<String, String> map = activity.photoList.get(position);
				String thumbnailUrl = map.get("thumbnailUrl");
				activity.displayItems.add(map);
				holder.isCheckBoxSelect = true;
				PhotoDownloadAdapter.isSelected.put(position,
						holder.isCheckBoxSelect);
				PhotoDownloadAdapter.asyncItem.put(thumbnailUrl, true);
				holder.cBox.setVisibility(View.VISIBLE);

				// When fillerTarget is positive, that many entries are subtracted from the list
				// size before it is compared. For example, with 10 photos, fillerTarget 2 and 12
				// entries, 12 - 2 = 10, so the box stays or becomes checked.
				if (activity.selectAllCheckBox.isChecked()) {
					if (activity.fillerTarget > 0) {
						if (activity.totalPhotoCount != activity.displayItems
								.size() - activity.fillerTarget) {
							activity.selectAllCheckBox.setChecked(false);
						}
					} else {
						if (activity.totalPhotoCount != activity.displayItems
								.size()) {
							activity.selectAllCheckBox.setChecked(false);
						}
					}
				} else {
					if (activity.fillerTarget > 0) {
						if (activity.totalPhotoCount == activity.displayItems
								.size() - activity.fillerTarget) {
							activity.selectAllCheckBox.setChecked(true);
						}
					} else {
						if (activity.totalPhotoCount == activity.displayItems
								.size()) {
							activity.selectAllCheckBox.setChecked(true);
						}
					}
				}

				// Each selection uses up one filler slot. If fillerTarget is still 0 or more
				// afterwards, updateFillerItems(1) is called.
				activity.fillerTarget--;
				if (activity.fillerTarget >= 0) {
					activity.updateFillerItems(1);
				}
			} else {

				Map<String, String> map = activity.photoList.get(position);
				activity.displayItems.remove(map);
				holder.isCheckBoxSelect = false;
				PhotoDownloadAdapter.isSelected.put(position,
						holder.isCheckBoxSelect);
				PhotoDownloadAdapter.asyncItem.put(
						activity.photoList.get(position).get("thumbnailUrl"),
						false);
				holder.cBox.setVisibility(View.GONE);

				// On deselection, fillerCount is subtracted from totalPhotoCount instead. With 10
				// photos, fillerCount 2 and 8 entries left, the box is checked.
				if (activity.selectAllCheckBox.isChecked()) {
					if (activity.totalPhotoCount - activity.fillerCount != activity.displayItems
							.size()) {
						activity.selectAllCheckBox.setChecked(false);
					}
				} else {
					if (activity.totalPhotoCount - activity.fillerCount == activity.displayItems
							.size()) {
						activity.selectAllCheckBox.setChecked(true);
					}
				}

				// Deselection gives the slot back. If fillerTarget is 0 or more,
				// updateFillerItems(2) is called.
				activity.fillerTarget++;
				if (activity.fillerTarget >= 0) {
					activity.updateFillerItems(2);
				}

			}
			// The strip gets one column per chosen item, itemWidth wide each, plus 5 pixels. For
			// example, 3 items of width 100 give a width of 305.
			activity.gridLayoutParams.width = activity.displayItems.size()
					* activity.itemWidth + 5;
			activity.horizontalGridView.setNumColumns(activity.displayItems
					.size());
			activity.horizontalGridView
					.setLayoutParams(activity.gridLayoutParams);

			activity.restoreMovieAdapter.notifyDataSetChanged();
		}
	}
}
