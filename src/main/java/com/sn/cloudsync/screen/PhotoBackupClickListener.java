/*
 * Handles the folder icon and the select-all checkbox on the photo backup screen. The icon opens
 * PhotoFolderBrowserActivity for a result with request code 0. Checking select-all shows a loading
 * dialog when more than 20 photos still lack a cached bitmap; otherwise it marks every non-filler
 * photo selected inline. Unchecking clears every selected photo. Both paths keep
 * ImageAdapter.asyncItem (keyed by path), ImageAdapter.isSelected (keyed by position),
 * selectedItems, selectedCount and columnCount in step, then refresh the adapters.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.ImageAdapter;
import com.sn.cloudsync.tools.PhotoLocalImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片模块各按钮点击事件处理
 */
class PhotoBackupClickListener implements OnClickListener {

    final MainPhotoBackupActivity activity;

    PhotoBackupClickListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //图片模块选择图片素材文件夹点击事件处理
            case R.id.photo_select_icon:
                Intent intent = new Intent();
                intent.setClass(activity, PhotoFolderBrowserActivity.class);
                activity.startActivityForResult(intent, 0);
                break;
            //单击全选按钮
            case R.id.checkBox_selectAll:
                if (activity.selectAllBox.isChecked()) {
                    // updateFillerItems(3) runs whenever columnCount is zero or more, before any
                    // selection is made.
                    if (activity.columnCount >= 0) {
                        //如果全选框被选中且底部片框中还有空位，进行底部片框空位初始化
                        activity.updateFillerItems(3);
                    }
                    //当需要缓存的图片个数大于20张时，进行等待缓存
                    if (PhotoLocalImageLoader.mCacheBitmapForMovie != null
                            && (activity.photoList.size() - activity.fillerCount) - PhotoLocalImageLoader.mCacheBitmapForMovie.size() > 20) {

                        activity.showLoadingDialog();
                    } else {
                        // Loops up to the adapter count but indexes photoList, so the adapter must
                        // not report more items than photoList holds.
                        for (int i = 0; i < activity.imageAdapter.getCount(); i++) {
                            String filePath = activity.photoList.get(i).get("fname");
                            //如果该选择框是占位框或该图片已经勾选，跳过
                            if (filePath.contains("photo_filling_item") || ImageAdapter.asyncItem.get(filePath)) {
                                continue;
                            }
                            //将当前图片置为已选项
                            ImageAdapter.asyncItem.put(filePath, true);
                            ImageAdapter.isSelected.put(i, true);
                            //将当前选中的项图片路径存入selectedItems并将当前选取的图片变量数目加1
                            Map<String, String> map = new HashMap<>();
                            map.put("fname", filePath);
                            activity.selectedItems.add(map);
                            activity.selectedCount++;
                            // Each selection takes one slot, so columnCount goes negative once the
                            // photos outnumber the strip's slots.
                            activity.columnCount--;
                        }
                        //如果此时底部片框中还有空位，进行剩余位置的占位框补充并更新界面
                        if (activity.columnCount >= 0) {
                            activity.updateFillerItems(1);
                            activity.imageAdapter.notifyDataSetChanged();
                        } else {
                            //底部片框已无空位时刷新界面列表
                            activity.imageAdapter.notifyDataSetChanged();
                            activity.movieAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    //单击取消全选时，遍历所有片框
                    for (int i = 0; i < activity.imageAdapter.getCount(); i++) {
                        String filePath = activity.photoList.get(i).get("fname");
                        if (ImageAdapter.asyncItem.get(filePath)) {
                            //从已选列表中移除含有该图片路径的项
                            Map<String, String> map = new HashMap<>();
                            map.put("fname", filePath);
                            // List.remove matches by equals, so it removes one entry equal to
                            // {fname=path} on each call.
                            activity.selectedItems.remove(map);
                            //将该图片置为未选状态
                            ImageAdapter.asyncItem.put(filePath, false);
                            ImageAdapter.isSelected.put(i, false);
                            //删除当前选取的图片变量数目
                            activity.selectedCount--;
                            // Each deselection frees one slot, undoing the decrement made when the
                            // photo was selected.
                            activity.columnCount++;
                        }
                    }
                    //移除之后进行占位框补充
                    if (activity.columnCount >= 0) {
                        activity.updateFillerItems(2);
                        activity.imageAdapter.notifyDataSetChanged();
                        activity.movieAdapter.notifyDataSetInvalidated();
                        activity.movieAdapter.notifyDataSetChanged();
                    } else {
                        activity.imageAdapter.notifyDataSetChanged();
                        activity.movieAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }
}
