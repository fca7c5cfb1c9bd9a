/*
 * Runs on the UI thread and turns result codes from PictureActivity's worker threads and its
 * broadcast receiver into screen changes. The scan thread sends 0, 2 and 5, and the cloud query
 * thread sends 1, -1 and -2. Most cases first close the activity's progress dialog. Codes 2, 3 and
 * 6 rebuild the summary text, which formats the activity_data_tx3 resource from syncCount and the
 * stored cloud photo count. The handler reads static lists in PhotoFileList that the worker
 * threads must fill before posting their message.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoFileList;
import com.mivaro.accountmanager.AccountUtils;

class PictureHandler extends Handler {

	final PictureActivity activity;

	PictureHandler(PictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		Intent intent = null;
		switch (msg.what) {
		// Scan finished in "enter backup" mode: close progress and open MainPhotoBackupActivity.
		case 0:
			if (activity.progressDialog != null	&& activity.progressDialog.isShowing()
					) {
				activity.progressDialog.dismiss();
			}
			intent = new Intent(activity, MainPhotoBackupActivity.class);
			activity.startActivity(intent);
			break;
		case 1:
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			// A null list means the reply could not be turned into a list, so a server-failure
			// toast is shown instead of opening the restore screen.
			if (PhotoFileList.parsedPhotoDownloadList != null) {
				// getCloudPhotoCount is the third argument of activity_data_tx3, so this zero appears
				// in later count texts.
				if (PhotoFileList.parsedPhotoDownloadList.size() == 0) {
					SyncSettings.setCloudPhotoCount(0);
				}
				// 将有效的照片信息传递到下一个页面
				intent = new Intent(activity, MainPhotoRestoreActivity.class);
				// hasPendingSync is cleared before leaving, so a later code 6 will not rewrite the
				// summary text.
				activity.hasPendingSync = false;
				activity.startActivity(intent);
			} else {
				MyToast.makeText(activity, R.string.server_response_failure,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			// syncCount is the number of entries the latest scan left in lsmap; it fills both the
			// first and second placeholders of the text.
			activity.syncCount = PhotoFileList.lsmap.size();
			String data = String.format(activity.getResources().getString(
					R.string.activity_data_tx3), activity.syncCount,
					activity.syncCount, SyncSettings.getCloudPhotoCount());
			activity.pictureText.setText(data);
			break;
		// Same recount and text update as code 2, followed by opening the backup screen.
		case 3:
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			activity.syncCount = PhotoFileList.lsmap.size();
			data = String.format(activity.getResources().getString(
					R.string.activity_data_tx3), activity.syncCount,
					activity.syncCount, SyncSettings.getCloudPhotoCount());
			activity.pictureText.setText(data);
			intent = new Intent(activity, MainPhotoBackupActivity.class);
			activity.startActivity(intent);
			break;
		// Query failed: the server returned nothing or an empty body.
		case -1:
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			MyToast.makeText(activity, R.string.server_response_failure,
					Toast.LENGTH_SHORT).show();
			break;
		// No external storage path was available for scanning.
		case 5:
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			MyToast.makeText(activity, R.string.external_storage_error,
					Toast.LENGTH_SHORT).show();
			break;
		// The server reported an expired login. The account login is used when available;
		// otherwise Login_Activity opens with the loginOutOfTime flag.
		case -2:
			if (AccountUtils.canUseAccountLogin(activity)) {
				LoginTool.startActivityForLogin(activity);
			} else {
				intent = new Intent();
				intent.setClass(activity, Login_Activity.class);
				intent.putExtra("loginOutOfTime", true);
				activity.startActivity(intent);
			}
			// The progress dialog is dismissed only while the activity is not finishing.
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()
					&& !activity.isFinishing()) {
				activity.progressDialog.dismiss();
			}
			break;
		case 6:
			if (activity.progressDialog != null
					&& activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			// The text is rebuilt from the existing syncCount without rescanning, and only while a
			// sync is still marked pending.
			if (activity.hasPendingSync) {
				data = String.format(activity.getResources().getString(
						R.string.activity_data_tx3), activity.syncCount,
						activity.syncCount, SyncSettings.getCloudPhotoCount());
				activity.pictureText.setText(data);
			}
			break;
		default:
			break;
		}
	}

}
