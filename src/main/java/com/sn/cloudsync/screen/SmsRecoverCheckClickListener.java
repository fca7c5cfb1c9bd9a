/*
 * Button handler of the SMS restore dialog that leaves for the device's messaging screen.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.view.View;

/**
 * "Check" button of the SMS restore dialog: opens the phone's messages and closes the dialog.
 */
class SmsRecoverCheckClickListener implements View.OnClickListener {
    final SmsActivity activity;

    SmsRecoverCheckClickListener(SmsActivity smsActivity) {
        activity = smsActivity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The messages screen starts first; successDialog is then closed only if it exists and is
        // showing.
        intent.setType("vnd.android-dir/mms-sms");
        activity.startActivity(intent);
        if (activity.successDialog != null && activity.successDialog.isShowing()) {
            activity.successDialog.dismiss();
        }
    }
}
