/*
 * Click handler that closes a dialog shown over PictureActivity.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

/**
 * 消失Dialog
 *
 */
class PictureRestoreDismissListener implements
		android.view.View.OnClickListener {

	final PictureActivity activity;
	private final Dialog dialog;

	PictureRestoreDismissListener(PictureActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	/**
	 * Closes only the dialog it was built with and starts no action.
	 */
	@Override
	public void onClick(View v) {
		// dialog must not be null; no isShowing check is made, since Dialog.dismiss does nothing
		// on a dialog that is already closed.
		dialog.dismiss();
	}

}
