/*
 * Dismisses the cancelled dialog passed to the callback; the PictureActivity reference is kept but
 * not read.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

/**
 * Dialog取消事件
 *
 */
class PictureDialogCancelListener implements DialogInterface.OnCancelListener {

	final PictureActivity activity;

	PictureDialogCancelListener(PictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}

}
