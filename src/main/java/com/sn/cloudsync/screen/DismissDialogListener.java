/*
 * Closes the dialog passed in, and does nothing when that dialog is null or is no longer showing.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements android.view.View.OnClickListener {
	private final Dialog dialog;
	final HistoryActivity activity;

	DismissDialogListener(HistoryActivity historyactivity, Dialog dialog) {
		super();
		activity = historyactivity;
		this.dialog = dialog;
	}

	public void onClick(View view) {
		// The guard makes a repeated tap harmless.
		if (this.dialog != null && this.dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
