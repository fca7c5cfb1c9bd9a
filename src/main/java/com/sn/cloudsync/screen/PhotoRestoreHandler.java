/*
 * Applies background results to the photo restore screen, keyed by msg.what in dispatchMessage.
 * Code -1 reports no network, and 1 installs the parsed download list. Code 0 either rebuilds
 * filler slots or widens the horizontal strip, and -2 sends the user to log in after an expired
 * session. Codes -1 and 1 both close the loading dialog and clear isLoading.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoDownloadAdapter;
import com.sn.cloudsync.tools.PhotoFileList;
import com.mivaro.accountmanager.AccountUtils;

/**
 * 图片恢复
 */
class PhotoRestoreHandler extends Handler {

    final MainPhotoRestoreActivity activity;

    PhotoRestoreHandler(MainPhotoRestoreActivity photoRestoreActivity) {
        this.activity = photoRestoreActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        int value = msg.arg1;
        activity.progressBar.setProgress(value);
        if (value == 100) {
            activity.confirmButton.setEnabled(false);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case -1:
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
                activity.isLoading = false;
                MyToast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
                activity.isLoading = false;
                if (PhotoFileList.parsedPhotoDownloadList != null) {
                    // Takes the shared parsed list itself as photoList, so any later change to
                    // either one shows in both.
                    activity.photoList = PhotoFileList.parsedPhotoDownloadList;
                    for (int i = 0; i < activity.photoList.size(); i++) {
                        // Only positions with no entry yet are set to unselected, so selections
                        // made before a reload keep their state. isSelected is keyed by position,
                        // and asyncItem is keyed by thumbnailUrl.
                        if (PhotoDownloadAdapter.isSelected.get(i) == null) {
                            PhotoDownloadAdapter.isSelected.put(i, false);
                            //将键为"thumbnailUrl"的值置为未选
                            PhotoDownloadAdapter.asyncItem.put(activity.photoList.get(i).get("thumbnailUrl"), false);
                        }
                    }
                    //如果此时全选项已选中，需要另其返回未选中状态
                    if (activity.selectAllCheckBox.isChecked()) {
                        activity.selectAllCheckBox.setChecked(false);
                    }
                    activity.photoDownloadAdapter.setFlagBusy(false);
                    activity.photoDownloadAdapter.notifyDataSetChanged();
                } else {
                    MyToast.makeText(activity,
                            R.string.server_response_failure, Toast.LENGTH_SHORT).show();
                }
                break;
            case 0:
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
                // A fillerTarget of zero or more means the strip still has room, so fillers are
                // recomputed.
                if (activity.fillerTarget >= 0) {
                    activity.updateFillerItems(1);
                    activity.photoDownloadAdapter.notifyDataSetChanged();
                } else {
                    // The width is one itemWidth per photo plus 5; for example, 8 photos at 120
                    // gives 965. The column count matches, so all items sit in one row.
                    activity.gridLayoutParams.width = activity.photoList.size() * activity.itemWidth + 5;
                    activity.horizontalGridView.setNumColumns(activity.photoList.size());
                    activity.horizontalGridView.setLayoutParams(activity.gridLayoutParams);
                    activity.photoDownloadAdapter.notifyDataSetChanged();
                    activity.restoreMovieAdapter.notifyDataSetChanged();
                }
                break;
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
        }
    }

}
