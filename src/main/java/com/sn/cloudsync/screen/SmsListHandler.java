/*
 * Handler that keeps the select-all label, its checkbox icon, actionButton and selectAllFlag of
 * SmsListActivity in step with the selection. It overrides dispatchMessage without calling super,
 * so every message, including posted Runnables, lands here and handleMessage is never reached. The
 * what values change the screen as follows: 1 shows the cancel-all state with the button on, 0
 * shows the select-all state with the button off, and 3 shows the select-all label with the button
 * on.
 */
package com.sn.cloudsync.screen;

import android.os.Handler;
import android.os.Message;

import com.sn.cloudsync.activity.R;

class SmsListHandler extends Handler {
    final SmsListActivity activity;
    SmsListHandler(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The created flag works once: the first message after it is set resets checkedCount to 0
        // and clears created, whatever its what value.
        if (activity.created) {
            activity.selectAllText.setText(activity.getResources()
                    .getString(R.string.layout_sms_list_selectall));
            activity.selectAllText
                    .setCompoundDrawablesWithIntrinsicBounds(activity
                            .getResources().getDrawable(
                                    R.drawable.checkbox_unselected), null,
                            null, null);
            activity.actionButton.setEnabled(false);
            SmsThreadAdapter.checkedCount = 0;
            activity.selectAllFlag = true;
            activity.created = false;
        } else {
            if (msg.what == 1) {
                activity.selectAllText.setText(activity.getResources()
                        .getString(R.string.layout_sms_list_cancelall));
                activity.selectAllText
                        .setCompoundDrawablesWithIntrinsicBounds(activity
                                .getResources().getDrawable(
                                        R.drawable.checkbox_selected), null,
                                null, null);
                activity.actionButton.setEnabled(true);
                activity.selectAllFlag = false;
            }
            // The list is invalidated for every message outside the created path, so codes other
            // than 0, 1 and 3 only redraw the list.
            activity.getListView().invalidate();
            if (msg.what == 0) {
                activity.selectAllText.setText(activity.getResources()
                        .getString(R.string.layout_sms_list_selectall));
                activity.selectAllText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                activity.getResources().getDrawable(
                                        R.drawable.checkbox_unselected), null,
                                null, null);
                activity.actionButton.setEnabled(false);
                activity.getListView().invalidate();
                activity.selectAllFlag = true;
            }
            // Code 3 keeps the button enabled yet shows the select-all label and sets
            // selectAllFlag, so the next select-all click checks every row.
            if (msg.what == 3) {
                activity.actionButton.setEnabled(true);
                activity.getListView().invalidate();
                activity.selectAllText.setText(activity.getResources()
                        .getString(R.string.layout_sms_list_selectall));
                activity.selectAllText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                activity.getResources().getDrawable(
                                        R.drawable.checkbox_unselected), null,
                                null, null);
                activity.selectAllFlag = true;
            }
        }
    }
}
