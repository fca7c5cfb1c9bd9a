/*
 * Dismisses the activity's backup result dialog when clicked, with no null check, so the dialog
 * must exist before this listener fires.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * 图片模块备份结果对话框关闭点击事件处理
 */
class PhotoBackupDismissListener implements OnClickListener {

    final MainPhotoBackupActivity activity;

    PhotoBackupDismissListener(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void onClick(View v) {
        activity.resultDialog.dismiss();
    }
}
