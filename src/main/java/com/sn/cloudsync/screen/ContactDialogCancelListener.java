/*
 * Cancel listener that dismisses the dialog passed to its constructor, which need not be the
 * DialogInterface given to onCancel; a null or hidden dialog is left alone.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.content.DialogInterface;

class ContactDialogCancelListener implements DialogInterface.OnCancelListener {
    final ContactActivity activity;
    private final Dialog dialog;

    ContactDialogCancelListener(ContactActivity contactActivity, Dialog dialog1){
        activity = contactActivity;
        dialog = dialog1;
    }

    @Override
    public void onCancel(DialogInterface dialog1) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
