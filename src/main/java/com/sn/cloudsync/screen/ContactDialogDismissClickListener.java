/*
 * Click handler that dismisses the dialog supplied at construction only while it is non-null and
 * showing, so a second click does nothing.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

class ContactDialogDismissClickListener implements View.OnClickListener {
    final ContactActivity activity;
    private final Dialog dialog;
    ContactDialogDismissClickListener(ContactActivity contactActivity, Dialog contactDialog){
        activity = contactActivity;
        dialog = contactDialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
