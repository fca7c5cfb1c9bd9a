/*
 * Closes the backup result dialog on click; resultDialog must be non-null by then, because it is
 * dismissed without a check.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * 图片模块备份结果对话框关闭
 */
class PhotoBackupCloseListener implements OnClickListener {

    final MainPhotoBackupActivity activity;

    PhotoBackupCloseListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onClick(View v) {
        activity.resultDialog.dismiss();
    }
}
