/*
 * On click, closes the dialog passed to the constructor only while it is non-null and showing, so
 * a later click does nothing.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

class DialogDismissClickListener implements OnClickListener {

	final MergeContactsListActivity activity;
	private final Dialog dialog;

	DialogDismissClickListener(
			MergeContactsListActivity mergeContactsListActivity, Dialog d) {
		activity = mergeContactsListActivity;
		dialog = d;
	}

	@Override
	public void onClick(View v) {
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
