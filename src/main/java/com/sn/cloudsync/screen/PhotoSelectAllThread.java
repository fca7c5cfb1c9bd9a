/*
 * Performs select-all off the main thread. Every non-filler photo not yet marked in
 * ImageAdapter.asyncItem is marked selected, copied as an fname-only map into selectedItems, and
 * counted in selectedCount and columnCount. Along the way, up to 5 bitmaps are loaded into
 * PhotoLocalImageLoader.mCacheBitmapForMovie. Message 0 is then posted to messageHandler, so the
 * UI refreshes on its own thread.
 */
package com.sn.cloudsync.screen;

import android.graphics.Bitmap;

import com.sn.cloudsync.tools.ImageAdapter;
import com.sn.cloudsync.tools.PhotoLocalImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线程中全选图片，并缓存部分位图
 */
class PhotoSelectAllThread extends Thread {

    final MainPhotoBackupActivity activity;

    PhotoSelectAllThread(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void run() {
        for (int i = 0; i < activity.imageAdapter.getCount(); i++) {
            String filePath = activity.photoList.get(i).get("fname");
            // Fillers are skipped before the lookup; every other path needs an asyncItem entry,
            // because the Boolean is unboxed.
            if (filePath.contains("photo_filling_item") || ImageAdapter.asyncItem.get(filePath)) {
                continue;
            }
            ImageAdapter.asyncItem.put(filePath, true);
            ImageAdapter.isSelected.put(i, true);
            Map<String, String> map = new HashMap<>();
            map.put("fname", filePath);
            activity.selectedItems.add(map);
            activity.selectedCount++;
            activity.columnCount--;
            //确认只将5张缓存入内存
            if (PhotoLocalImageLoader.mCacheBitmapForMovie.size() < 5) {
                Bitmap bitmap = PhotoLocalImageLoader.loadImageFromLocalhost(filePath);
                if (bitmap != null) {
                    PhotoLocalImageLoader.mCacheBitmapForMovie.put(filePath, bitmap);
                }
            }
        }
        // Posted once, after the loop, so the screen refreshes a single time for the whole pass.
        activity.messageHandler.sendEmptyMessage(0);
    }
}
