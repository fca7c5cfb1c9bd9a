package com.sn.cloudsync.screen;

import android.view.View;

/**
 * Cancels the sync, closes the progress dialog and clears the row selection.
 */
class SmsListResetClickListener implements View.OnClickListener {
    final SmsListActivity activity;

    SmsListResetClickListener(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }

    @Override
    public void onClick(View paramView) {
        activity.cancelSync();
        // No null check here, so progressDialog must already exist.
        activity.progressDialog.dismiss();
        activity.resetSelection();
    }
}
