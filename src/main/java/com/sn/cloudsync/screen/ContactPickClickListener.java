/*
 * Click handler that opens the device contacts and then closes the given dialog. The intent is
 * built as ACTION_PICK on the contacts URI, but its action is then replaced by ACTION_VIEW, so the
 * contacts are viewed and no pick result is returned.
 */
package com.sn.cloudsync.screen;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

class ContactPickClickListener implements View.OnClickListener {
    final ContactActivity activity;
    private final Dialog dialog;

    ContactPickClickListener(ContactActivity contactActivity, Dialog dialog1){
        activity = contactActivity;
        dialog = dialog1;
    }

    @Override
    public void onClick(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            MyToast.makeText(activity.getApplicationContext(),
                    R.string.contact_server_error, 1000).show();
        }
    }
}
