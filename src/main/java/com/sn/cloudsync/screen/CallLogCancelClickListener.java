/*
 * Handles the cancel click of the call log screen's progress dialog, acting on state that
 * CallLogActivity exposes.
 */
package com.sn.cloudsync.screen;

import android.view.View;

/**
 * Cancels the call log sync, closes the progress dialog and sets the running flag.
 */
class CallLogCancelClickListener implements View.OnClickListener {
    final CallLogActivity activity;
    CallLogCancelClickListener(CallLogActivity callLogActivity) {
        activity = callLogActivity;
    }

    @Override
    public void onClick(View paramView) {
        activity.cancelSync();
        // progressDialog is used without a null check, so this listener must only be attached
        // while that dialog exists.
        activity.progressDialog.dismiss();
        // Setting the flag true lets the next backup or recovery click start a service.
        DoingServiceActivity.getInstance().setRunning(true);
    }
}
