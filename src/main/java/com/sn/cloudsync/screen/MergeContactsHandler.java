/*
 * Handles the merge screen's two UI messages. Message 0 follows a finished contact query: it
 * closes the progress dialog and refreshes the list. Message 1 shows the progress dialog and
 * starts loading contacts. Any other code is ignored.
 */
package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;

class MergeContactsHandler extends Handler {

	final MergeContactsListActivity activity;

	MergeContactsHandler(MergeContactsListActivity mergeContactsListActivity) {
		activity = mergeContactsListActivity;
	}

	@Override
	public void dispatchMessage(Message msg) {

		switch (msg.what) {
		case 0: // 查询完成消息

			// query contacts have loaded
			activity.dismissProgressDialog();
			activity.refreshList();
			break;
		case 1:
			// before start query
			activity.showProgressDialog(0);
			activity.loadContacts();
			break;
		}

	}
}
