/*
 * Click handler that closes the progress dialog of SmsListActivity and clears the row selection
 * without cancelling the sync; progressDialog must be non-null.
 */
package com.sn.cloudsync.screen;

import android.view.View;

class SmsListCloseClickListener implements View.OnClickListener {
    final SmsListActivity activity;

    SmsListCloseClickListener(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }

    @Override
    public void onClick(View paramView) {
        activity.progressDialog.dismiss();
        activity.resetSelection();
    }
}
