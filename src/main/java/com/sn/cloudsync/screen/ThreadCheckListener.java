/*
 * Toggles the checkbox of a tapped SMS thread row. The row position comes from the view's tag, the
 * matching selections entry flips between 0 and 1, and the checkbox image and the shared
 * checkedCount follow. The handler is told whether all, none or some rows are checked.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;

class ThreadCheckListener implements android.view.View.OnClickListener {

	final SmsThreadAdapter adapter;

	ThreadCheckListener(SmsThreadAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View view) {
		int position = ((Integer) view.getTag()).intValue();
		// The tapped view must be the item LinearLayout that getView tagged with an Integer
		// position.
		LinearLayout layout = (LinearLayout) view;
		TextView checkButton = (TextView) layout
				.findViewById(R.id.layout_sms_button);
		adapter.checkButton = checkButton;
		int select = ((Integer) adapter.selections.get(position)).intValue();
		if (select == 0) {
			adapter.selections.set(position, Integer.valueOf(1));
		} else {
			adapter.selections.set(position, Integer.valueOf(0));
		}
		if (((Integer) adapter.selections.get(position)).intValue() == 0) {
			adapter.checkButton
					.setBackgroundResource(R.drawable.checkbox_unselected);
			SmsThreadAdapter.checkedCount = SmsThreadAdapter.checkedCount - 1;
		} else {
			adapter.checkButton
					.setBackgroundResource(R.drawable.checkbox_selected);
			SmsThreadAdapter.checkedCount = SmsThreadAdapter.checkedCount + 1;
		}
		// For example, with 3 rows and 2 checked, tapping the third makes checkedCount 3, so
		// message 1 is sent.
		if (SmsThreadAdapter.checkedCount == adapter.cursor.getCount()) {
			adapter.handler.sendEmptyMessage(1);
		} else if (SmsThreadAdapter.checkedCount == 0) {
			adapter.handler.sendEmptyMessage(0);
		}
		if (SmsThreadAdapter.checkedCount != adapter.cursor.getCount()
				&& SmsThreadAdapter.checkedCount != 0) {
			adapter.handler.sendEmptyMessage(3);
		}
	}
}
