/*
 * Applies background results to the photo backup screen, keyed by msg.what. Codes -1 and -2 come
 * from the page query when it fails or the login has expired. Code 0 follows a select-all pass, 1
 * only closes the progress dialog, and 2 reports a storage error. The switch lives in
 * dispatchMessage, so handleMessage and any message callback are bypassed.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.mivaro.accountmanager.AccountUtils;

class PhotoBackupHandler extends Handler {

    final MainPhotoBackupActivity activity;

    PhotoBackupHandler(MainPhotoBackupActivity photoBackupActivity) {
        this.activity = photoBackupActivity;
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            //查询分页图片列表失败
            case -1:
                // Also checks isFinishing, so a dialog is not dismissed on a screen that is
                // closing.
                if (activity.progressDialog != null && activity.progressDialog.isShowing() && !activity.isFinishing()) {
                    activity.progressDialog.dismiss();
                }
                MyToast.makeText(activity, R.string.server_response_failure,
                        Toast.LENGTH_SHORT).show();
                break;
            //查询分页图片列表退出登录状态，需要重新登录
            case -2:
                if (AccountUtils.canUseAccountLogin(activity)) {
                    LoginTool.startActivityForLogin(activity);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, Login_Activity.class);
                    // Tells the login screen that the session timed out.
                    intent.putExtra("loginOutOfTime", true);
                    activity.startActivity(intent);
                }
                break;
            case 0:
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                // Follows the same strip rule as the click listeners: add fillers while slots
                // remain, otherwise refresh the strip adapter as well.
                if (activity.columnCount >= 0) {
                    activity.updateFillerItems(1);
                    activity.imageAdapter.notifyDataSetChanged();
                } else {
                    activity.imageAdapter.notifyDataSetChanged();
                    activity.movieAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                break;
            case 2:
                MyToast.makeText(activity, R.string.external_storage_error, Toast.LENGTH_SHORT).show();
                break;
        }


    }

}
