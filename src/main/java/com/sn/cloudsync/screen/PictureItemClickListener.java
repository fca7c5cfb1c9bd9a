/*
 * Handles taps on PictureActivity's two-item menu: position 0 is photo backup and position 1 is
 * photo restore. Both refresh the login state first. A logged-out user is sent to the account
 * login when AccountUtils allows it, and to Login_Activity otherwise. A logged-in tap opens the
 * matching confirm dialog, and backup also depends on the DoingServiceActivity state.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MyToast;
import com.mivaro.accountmanager.AccountUtils;

class PictureItemClickListener implements AdapterView.OnItemClickListener {

	final PictureActivity activity;

	PictureItemClickListener(PictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Login state is re-read on every tap and stored on the activity, so a login completed
		// elsewhere takes effect on the next click.
		activity.isLoggedIn = SyncSettings.isLoggedIn();
		switch (position) {
		// 照片备份
		case 0:
			if (activity.isLoggedIn) {
				// 弹出对话框
				if (DoingServiceActivity.getInstance().getRunning()) {
				activity.showConfirmDialog(0);

				}else {
					MyToast.makeText(activity.getApplicationContext(),
							"有任务正在进行请稍后....", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				if (AccountUtils.canUseAccountLogin(activity)) {
					LoginTool.startActivityForLogin(activity);
				} else {
					Intent intent = new Intent(activity, Login_Activity.class);
					activity.startActivity(intent);
				}
			}
			break;
		// 照片恢复
		case 1:
			// Restore has no getRunning() check and goes straight to the confirm dialog when
			// logged in.
			if (activity.isLoggedIn) {
				// 弹出对话框
				activity.showConfirmDialog(1);
			} else {
				if (AccountUtils.canUseAccountLogin(activity)) {
					LoginTool.startActivityForLogin(activity);
				} else {
					Intent intent = new Intent(activity, Login_Activity.class);
					activity.startActivity(intent);
				}
			}
			break;
		}
	}

}
