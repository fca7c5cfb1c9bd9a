/*
 * Click handler that closes the dialog given at construction; a null or already hidden dialog
 * makes the click do nothing.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;

class ContactDialogButtonListener implements View.OnClickListener {
    final ContactActivity activity;
    private final Dialog dialog;
    ContactDialogButtonListener(ContactActivity contactActivity, Dialog contactDialog){
        activity = contactActivity;
        dialog = contactDialog;
    }

    @Override
    public void onClick(View arg0) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
