/*
 * Click handler on the merge contacts list dialog. It sends the user either to log in or to the
 * contacts screen's backup dialog, then closes the dialog and the list screen.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.LoginTool;
import com.mivaro.accountmanager.AccountUtils;

class MergeBackupClickListener implements OnClickListener {

	final MergeContactsListActivity activity;
	private final Dialog dialog;

	MergeBackupClickListener(MergeContactsListActivity mergeContactsListActivity,
			Dialog d) {
		activity = mergeContactsListActivity;
		dialog = d;
	}

	@Override
	public void onClick(View v) {
		// Without initialized settings the user is sent to log in. This goes through LoginTool
		// when the account app is there to sign in through, and to Login_Activity otherwise. With
		// settings, ContactActivity opens with "showbackupdialog" set.
		if (!SyncSettings.isLoggedIn()) {
			if (AccountUtils.canUseAccountLogin(activity)) {
				LoginTool.startActivityForLogin(activity);
			} else {
				// Unlike the timeout receivers, this launch carries no loginOutOfTime extra.
				Intent intent = new Intent(activity, Login_Activity.class);
				activity.startActivity(intent);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(activity, ContactActivity.class);
			intent.putExtra("showbackupdialog", true);
			// The contacts screen started here is cleared from the task if that task is later
			// reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(intent);
		}
		// In every branch the dialog is dismissed before the activity finishes.
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The list activity finishes on every path, so going back from login or the contacts
		// screen does not return here.
		activity.finish();
	}
}
