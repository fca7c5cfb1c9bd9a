/*
 * Click handler that dismisses the retry dialog of SmsListActivity if it is set; a null dialog
 * leaves the click with no effect.
 */
package com.sn.cloudsync.screen;

import android.view.View;

class SmsListDismissClickListener implements View.OnClickListener {
    final SmsListActivity activity;
    SmsListDismissClickListener(SmsListActivity smsListActivity) {
        activity = smsListActivity;
    }

    @Override
    public void onClick(View paramView) {
        if (activity.retryDialog != null)
            activity.retryDialog.dismiss();
    }
}
