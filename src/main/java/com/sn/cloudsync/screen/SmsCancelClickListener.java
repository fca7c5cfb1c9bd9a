/*
 * Click handler for SmsActivity; progressDialog is dismissed without a null check, so the dialog
 * must exist when this is clicked.
 */
package com.sn.cloudsync.screen;

import android.view.View;

/**
 * Cancels the sync, then closes the progress dialog.
 */
class SmsCancelClickListener implements View.OnClickListener {
    final SmsActivity activity;
    SmsCancelClickListener(SmsActivity smsActivity) {
        activity = smsActivity;
    }

    @Override
    public void onClick(View paramView) {
        activity.cancelSync();
        activity.progressDialog.dismiss();
    }
}
