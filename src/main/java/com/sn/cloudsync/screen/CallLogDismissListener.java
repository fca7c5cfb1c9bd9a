/*
 * Closes the call-log activity's retry dialog on click, if one has been created.
 */
package com.sn.cloudsync.screen;

import android.view.View;

/**
 * 关闭对话框
 * 
 */
class CallLogDismissListener implements android.view.View.OnClickListener {

	final CallLogActivity activity;

	CallLogDismissListener(CallLogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The dialog is read from the activity at click time, so a dialog created or replaced
		// after this listener was built is the one dismissed.
		if (activity.retryDialog != null) {
			activity.retryDialog.dismiss();
		}

	}

}
