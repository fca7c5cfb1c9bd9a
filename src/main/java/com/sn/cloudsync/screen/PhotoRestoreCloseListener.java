/*
 * Dismisses the restore screen's success dialog on click; successDialog is used without a null
 * check, so it must be created before this listener fires.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * 恢复结果对话框关闭监听
 */
class PhotoRestoreCloseListener implements OnClickListener {

    final MainPhotoRestoreActivity activity;

    PhotoRestoreCloseListener(
            MainPhotoRestoreActivity photoRestoreActivity) {
        this.activity = photoRestoreActivity;
    }

    @Override
    public void onClick(View v) {
        activity.successDialog.dismiss();
    }
}
