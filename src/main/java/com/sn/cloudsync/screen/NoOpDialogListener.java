/*
 * Dialog click handler with an empty body, for buttons that need no action beyond the dialog's own
 * behaviour.
 */
package com.sn.cloudsync.screen;

import android.content.DialogInterface;

class NoOpDialogListener implements android.content.DialogInterface.OnClickListener {

	final PhotoFileBrowserActivity activity;

	NoOpDialogListener(PhotoFileBrowserActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
