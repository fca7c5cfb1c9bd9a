package com.sn.cloudsync.screen;

import android.view.View;

/**
 * Cancels the sync, then closes the progress dialog if it is open.
 */
class ContactCancelClickListener implements View.OnClickListener {
    final ContactActivity activity;
    ContactCancelClickListener(ContactActivity contactActivity){
        activity = contactActivity;
    }

    @Override
    public void onClick(View v) {
        activity.cancelSync();
        // Guarded, so a missing or already closed dialog is ignored.
        if (activity.progressDialog != null
                && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}
