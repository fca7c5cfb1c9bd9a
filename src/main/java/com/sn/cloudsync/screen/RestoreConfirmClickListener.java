/*
 * On click, stops the photo download through the activity's cancelDownload and then closes the
 * activity's progress dialog, in that order.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * 取消下载并关闭进度对话框
 *   
 */
class RestoreConfirmClickListener implements OnClickListener {

   final MainPhotoRestoreActivity activity;
   
   RestoreConfirmClickListener(MainPhotoRestoreActivity mainPhotoRestoreActivity) {
      activity = mainPhotoRestoreActivity;
   }

   @Override
   public void onClick(View v) {
      activity.cancelDownload();
      activity.progressDialog.dismiss();
   }
}
