/*
 * Button handler of the call log restore dialog that hands the user over to the system call log
 * viewer.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.provider.CallLog;
import android.view.View;

/**
 * "Check" button of the call-log restore dialog: opens the phone's call log and closes the dialog.
 */
class CallLogRecoverCheckClickListener implements View.OnClickListener {
    final CallLogActivity activity;

    CallLogRecoverCheckClickListener(CallLogActivity callLogActivity) {
        activity = callLogActivity;
    }

    @Override
    public void onClick(View view) {
        // The viewer starts before the dialog is closed; the null and isShowing checks let the
        // click work even if the dialog was never built or is already gone.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
        if (activity.recoverDialog != null && activity.recoverDialog.isShowing()) {
            activity.recoverDialog.dismiss();
        }
    }
}
