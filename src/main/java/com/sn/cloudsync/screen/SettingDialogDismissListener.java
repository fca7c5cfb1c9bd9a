/*
 * Closes the Setting_Activity dialog it was built with, but only while that dialog exists and is
 * showing.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

class SettingDialogDismissListener implements
		android.view.View.OnClickListener {

	final Setting_Activity activity;
	private final Dialog dialog;

	SettingDialogDismissListener(Setting_Activity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The null and isShowing guard makes repeated clicks harmless once the dialog is already
		// gone.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
