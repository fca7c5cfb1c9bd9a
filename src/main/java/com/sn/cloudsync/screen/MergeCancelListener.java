package com.sn.cloudsync.screen;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class MergeCancelListener implements OnCancelListener {

	final MergeContactsListActivity activity;

	MergeCancelListener(MergeContactsListActivity mergeContactsListActivity) {
		activity = mergeContactsListActivity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		activity.dismissProgressDialog();
		// Setting cancelled stops MergeContactsTask at its next check, and the merge button is
		// disabled.
		activity.cancelled = true;
		activity.mergeButton.setEnabled(false);
	}

}
