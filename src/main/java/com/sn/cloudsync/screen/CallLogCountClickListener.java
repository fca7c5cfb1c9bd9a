/*
 * Click handler that refreshes the call-log summary text on CallLogActivity, then closes its
 * recover dialog.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;

class CallLogCountClickListener implements View.OnClickListener {
    final CallLogActivity activity;

    CallLogCountClickListener(CallLogActivity callLogActivity) {
        activity = callLogActivity;
    }

    @Override
    public void onClick(View paramView) {
        // The format arguments are the local call-log count twice, then the total count from
        // SyncSettings, so activity_data_tx2 must take three placeholders in that order.
        String data = String.format(activity.getResources().getString(R.string.activity_data_tx2),
                new Object[]{activity.getCallLogCount(), activity.getCallLogCount(), SyncSettings.getTotalCount()});
        activity.callLogText.setText(data);
        activity.recoverDialog.dismiss();
    }
}
