/*
 * Toggles a photo's selection when its grid cell is tapped, reading state from the cell's
 * ViewHolder tag. Selecting adds the photoList map to selectedItems, marks isSelected and
 * asyncItem, shows the check mark and takes one strip slot. Deselecting reverses each of these
 * steps. The select-all box is kept in line with whether every non-filler photo is selected, and
 * placeholder cells are ignored.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.sn.cloudsync.tools.ImageAdapter;
import com.sn.cloudsync.tools.ImageAdapter.ViewHolder;

import java.util.Map;

/**
 * 切换照片选中状态
 */
class PhotoItemToggleListener implements OnItemClickListener {

    final MainPhotoBackupActivity activity;

    PhotoItemToggleListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
        // The tag is the adapter's ViewHolder, so its flags reflect what that cell last showed.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        //如果该项是默认占位图则不作任何处理
        if (!viewHolder.isDefaultImg) {
            //如果该项未被选中则选中，否则取消选中
            if (!viewHolder.isCheckBoxSelect) {
                Map<String, String> map = activity.photoList.get(position);
                String filePath = map.get("fname");
                //将当前选中的项存入已选列表中
                activity.selectedItems.add(map);
                //将当前选择框置为已选状态并显示勾选框
                viewHolder.isCheckBoxSelect = true;
                ImageAdapter.isSelected.put(position, viewHolder.isCheckBoxSelect);
                ImageAdapter.asyncItem.put(filePath, true);
                viewHolder.cBox.setVisibility(View.VISIBLE);
                activity.selectedCount++;
                //根据是否已全选更新全选按钮的勾选状态
                if (activity.selectAllBox.isChecked()) {
                    // All photos are selected when selectedCount equals photoList size minus
                    // fillers; for example, 12 entries with 2 fillers needs 10 selected.
                    if ((activity.photoList.size() - activity.fillerCount) != activity.selectedCount) {
                        activity.selectAllBox.setChecked(false);
                    }
                } else {
                    if (activity.photoList.size() - activity.fillerCount == activity.selectedCount) {
                        activity.selectAllBox.setChecked(true);
                    }
                }
                activity.columnCount--;
                // When columnCount is zero or more, fillers are recomputed; on overflow, only the
                // strip is redrawn.
                if (activity.columnCount >= 0) {
                    activity.updateFillerItems(1);
                } else {
                    activity.movieAdapter.notifyDataSetChanged();
                }
            } else {
                Map<String, String> map = activity.photoList.get(position);
                // Removes the first entry in selectedItems that equals this photoList map.
                activity.selectedItems.remove(map);
                viewHolder.isCheckBoxSelect = false;
                ImageAdapter.isSelected.put(position, viewHolder.isCheckBoxSelect);
                String filePath = activity.photoList.get(position).get("fname");
                ImageAdapter.asyncItem.put(filePath, false);
                viewHolder.cBox.setVisibility(View.GONE);
                activity.selectedCount--;
                if (activity.selectAllBox.isChecked()) {
                    activity.selectAllBox.setChecked(false);
                }
                activity.columnCount++;
                if (activity.columnCount >= 0) {
                    activity.updateFillerItems(2);
                }
            }
            // Redraws the strip after either branch; on the overflowing select path, this is a
            // second redraw.
            activity.movieAdapter.notifyDataSetChanged();
        }
    }
}
