/*
 * Lists past sync records kept in MHistorySharedPreference and lets the user clear them. Record i
 * is stored under key "i" as "code*count", with its time under "i_time". The "index" key holds one
 * past the last record number, so onCreate walks from index-1 down to 1 to show the newest first.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MHistorySharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 云盘动态: the syncs done, newest first, from the "code*count" history records.
 */
public class HistoryActivity extends Activity implements View.OnClickListener {

	ListView historyList;
	Button clearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.activity_history);
		historyList = (ListView) findViewById(R.id.history_list);
		clearButton = (Button) findViewById(R.id.history_clear);
		clearButton.setOnClickListener(this);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// parseInt needs "index" to hold a number. Example: index 4 shows records 3, 2, 1; with
		// index 1 or lower the loop does nothing and the list is empty.
		int index = Integer.parseInt(MHistorySharedPreference.getPreferencesStringValue(this, "index"));
		for (int i = index - 1; i >= 1; i--) {
			// split takes a regex, so the asterisk is escaped. Example: "2*15" gives code "2" and
			// count "15"; a record without an asterisk gets count "0".
			String[] record = MHistorySharedPreference.getPreferencesStringValue(this, String.valueOf(i)).split("\\*");
			Map<String, String> row = new HashMap<String, String>();
			row.put("time", MHistorySharedPreference.getPreferencesStringValue(this, i + "_time"));
			row.put("code", record[0]);
			row.put("count", getString(R.string.history_count, record.length > 1 ? record[1] : "0"));
			rows.add(row);
		}
		historyList.setAdapter(new MoreAdapter(this, rows, R.layout.item_history,
				new String[] { "time", "code", "count" },
				new int[] { R.id.history_tx1, R.id.history_tx4, R.id.history_tx3 }, null));
		// An empty history disables the clear button, so onClick is only reached when there is
		// something to clear.
		clearButton.setEnabled(!rows.isEmpty());
	}

	/** The clear button asks first; ClearHistoryListener clears, DismissDialogListener keeps. */
	@Override
	public void onClick(View v) {
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_history_clear, null);
		((TextView) view.findViewById(R.id.dialog_history_title)).setText(R.string.history_clear_sure);
		// The same dialog goes to both button listeners so either one can close it.
		Dialog dialog = Setting_Activity.createCenteredDialog(this, view);
		view.findViewById(R.id.button_history_ok_dialog).setOnClickListener(new ClearHistoryListener(this, dialog));
		view.findViewById(R.id.button_history_cancel_dialog).setOnClickListener(new DismissDialogListener(this, dialog));
	}
}
