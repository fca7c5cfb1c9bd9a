/*
 * On cancel, dismisses the dialog passed to the constructor only if it is non-null and still
 * showing, so a later cancel or an already closed dialog does nothing.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class DialogCancelListener implements OnCancelListener {

	final MergeContactsListActivity activity;
	private final Dialog dialog;

	DialogCancelListener(MergeContactsListActivity mergeContactsListActivity,
			Dialog d) {
		activity = mergeContactsListActivity;
		dialog = d;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

}
