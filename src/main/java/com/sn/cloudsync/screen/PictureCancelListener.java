/*
 * Closes the dialog it is attached to when that dialog is cancelled. The stored activity is not
 * used in the callback.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

/**
 *  对话框取消回调 
 *
 */
class PictureCancelListener implements DialogInterface.OnCancelListener {

	final PictureActivity activity;

	PictureCancelListener(PictureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}

}
