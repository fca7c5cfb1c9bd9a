/*
 * Removes a tapped photo from the bottom strip, whose positions index activity.selectedItems, and
 * ignores filler slots. A real photo is dropped from selectedItems, frees one slot in columnCount
 * and is marked unselected in ImageAdapter.asyncItem. selectedCount drops, and select-all
 * unchecks, only when the map equals one of photoList's entries.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.sn.cloudsync.tools.ImageAdapter;

import java.util.Map;

/**
 * 移除底部片框中的照片
 */
class PhotoItemRemoveListener implements OnItemClickListener {

    final MainPhotoBackupActivity activity;

    PhotoItemRemoveListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

        // position comes from the strip adapter and must be a valid index into selectedItems.
        Map<String, String> map = activity.selectedItems.get(position);
        String filePath = map.get("fname");

        //如果该框是图片勾选框则移除
        if (!filePath.contains("photo_filling_item")) {
            //从选中项列表中移除图片路径
            activity.selectedItems.remove(map);
            //只有属于photoList的图片被移除时才减少已选图片数目
            if (activity.photoList.contains(map)) {
                activity.selectedCount--;
            }
            //如果该图片是属于photoList当中的图片，取消全选框置为未选状态
            if (activity.selectAllBox.isChecked() && activity.photoList.contains(map)) {
                activity.selectAllBox.setChecked(false);
            }
            activity.columnCount++;
            //更新底部片框中图片及界面
            if (activity.columnCount >= 0) {
                activity.updateFillerItems(2);
                activity.imageAdapter.notifyDataSetChanged();
            } else {
                activity.movieAdapter.notifyDataSetChanged();
                activity.imageAdapter.notifyDataSetChanged();
            }
            ImageAdapter.asyncItem.put(filePath, false);
        }
    }
}
