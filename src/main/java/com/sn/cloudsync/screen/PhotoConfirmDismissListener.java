/*
 * Starts the photo sync through the activity and then closes the confirmation dialog, which must
 * already exist, since it is dismissed without a null check.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * 确认对话框点击：启动同步并关闭对话框
 */
class PhotoConfirmDismissListener implements OnClickListener {

    final MainPhotoBackupActivity activity;

    PhotoConfirmDismissListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onClick(View v) {
        activity.startSyncService();
        activity.progressAlertDialog.dismiss();
    }
}
