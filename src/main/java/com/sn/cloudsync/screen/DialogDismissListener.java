/*
 * Closes the given dialog on click, and does nothing when the dialog is null or already hidden, so
 * repeated clicks are harmless.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 用于各种dialog的dismiss
 */
class DialogDismissListener implements OnClickListener {

    final MainActivity activity;
    private final Dialog dialog;

    DialogDismissListener(MainActivity activity, Dialog loginTipDialog) {
        this.activity = activity;
        dialog = loginTipDialog;
    }

    @Override
    public void onClick(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
