/*
 * Click handler that closes the progress dialog of CallLogActivity; there is no null check, so
 * progressDialog must exist before this is clicked.
 */
package com.sn.cloudsync.screen;

import android.view.View;

class CallLogDismissClickListener implements View.OnClickListener {
    final CallLogActivity activity;
    CallLogDismissClickListener(CallLogActivity callLogActivity) {
        activity = callLogActivity;
    }

    @Override
    public void onClick(View paramView) {
        activity.progressDialog.dismiss();
    }
}
