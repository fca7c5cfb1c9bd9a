/*
 * Click handler that closes the retry dialog of SmsActivity when one exists; with a null
 * retryDialog the click does nothing.
 */
package com.sn.cloudsync.screen;

import android.view.View;

class SmsDismissClickListener implements View.OnClickListener {
    final SmsActivity activity;

    SmsDismissClickListener(SmsActivity smsActivity) {
        activity = smsActivity;
    }
    @Override
    public void onClick(View paramView) {
        if (activity.retryDialog != null) {
            activity.retryDialog.dismiss();
        }
    }
}
