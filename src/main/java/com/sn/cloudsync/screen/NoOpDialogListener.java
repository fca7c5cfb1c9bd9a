package com.sn.cloudsync.screen;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing, leaving only the dialog's own default handling.
 */
class NoOpDialogListener implements android.content.DialogInterface.OnClickListener {

	final PhotoFileBrowserActivity activity;

	NoOpDialogListener(PhotoFileBrowserActivity photofilebrowseractivity) {
		activity = photofilebrowseractivity;
	}

	public void onClick(DialogInterface dialoginterface, int i) {
	}
}
