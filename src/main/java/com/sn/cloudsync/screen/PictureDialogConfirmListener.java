/*
 * Click handler for the confirm button of a PictureActivity dialog: it closes that dialog and then
 * starts a download with mode 1.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

/**
 * 关闭对话框后开始下载
 *
 */
class PictureDialogConfirmListener implements android.view.View.OnClickListener {

	final PictureActivity activity;
	private final Dialog dialog;

	PictureDialogConfirmListener(PictureActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The dialog is closed before startDownload runs, so any dialog that call opens is not
		// hidden behind this one.
		dialog.dismiss();
		activity.startDownload(1);
	}

}
