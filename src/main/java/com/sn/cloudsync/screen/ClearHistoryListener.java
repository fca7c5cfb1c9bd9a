/*
 * Clears the saved history through MHistorySharedPreference, empties the history list on screen,
 * disables the clear button and closes the dialog it was created with.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

import com.sn.cloudsync.tools.MHistorySharedPreference;

class ClearHistoryListener implements android.view.View.OnClickListener {
	private final Dialog dialog;
	final HistoryActivity activity;

	ClearHistoryListener(HistoryActivity historyactivity, Dialog dialog) {
		super();
		activity = historyactivity;
		this.dialog = dialog;
	}

	public void onClick(View view) {
		MHistorySharedPreference.clearStringSharedPreferences(activity);
		// Removing the adapter blanks the list without reading the preferences again.
		activity.historyList.setAdapter(null);
		activity.historyList.invalidate();
		activity.clearButton.setEnabled(false);
		dialog.dismiss();
	}
}
