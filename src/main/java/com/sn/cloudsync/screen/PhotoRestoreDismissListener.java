/*
 * Closes the restore result dialog held in successDialog when clicked, assuming that dialog
 * already exists.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * 图片模块恢复结果对话框关闭监听
 */
class PhotoRestoreDismissListener implements OnClickListener {

    final MainPhotoRestoreActivity activity;

    PhotoRestoreDismissListener(MainPhotoRestoreActivity photoRestoreActivity) {
        this.activity = photoRestoreActivity;
    }

    @Override
    public void onClick(View v) {
        activity.successDialog.dismiss();
    }
}
