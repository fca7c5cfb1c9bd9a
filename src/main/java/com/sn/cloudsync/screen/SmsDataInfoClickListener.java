/*
 * Click handler that rewrites contactSmsView with activity_data_tx1, filled with the local SMS
 * count twice and then the cloud SMS count, and then dismisses successDialog.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;

class SmsDataInfoClickListener implements View.OnClickListener {
    final SmsActivity activity;
    SmsDataInfoClickListener(SmsActivity smsActivity) {
        activity = smsActivity;
    }
    @Override
    public void onClick(View paramView) {
        String data = String.format(activity.getResources().getString(R.string.activity_data_tx1),
                new Object[]{activity.getSmsCount(), activity.getSmsCount(), SyncSettings.getCloudSmsCount()});
        activity.contactSmsView.setText(data);
        activity.successDialog.dismiss();
    }
}
