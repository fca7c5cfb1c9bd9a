/*
 * Click handler on ContactActivity that starts command 2001 when the running flag of
 * DoingServiceActivity is true, and shows a wait toast otherwise. In both branches an open
 * progress dialog is closed first.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.tools.MyToast;

class ContactAllRecoveryClickListener implements View.OnClickListener {
    final ContactActivity activity;

    ContactAllRecoveryClickListener(ContactActivity contactActivity){
        activity = contactActivity;
    }

    @Override
    public void onClick(View arg0) {
        // full recovery of contacts
        if (DoingServiceActivity.getInstance().getRunning()) {
            DebugLog.debug("~~~start all recovery contact service~~~");
            if (activity.progressDialog != null
                    && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            activity.resultList.add(Integer
                    .valueOf(4));
            // The same code 2001 goes to the session start and to the alert dialog, so the two
            // must be changed together.
            activity.startSyncCommandWithSession(2001);
            activity.showAlertDialog(2001);
            // Clearing the running flag sends later clicks to the wait-toast branch until the flag
            // is set true again.
            DoingServiceActivity.getInstance().setRunning(false);
        } else {
            if (activity.progressDialog != null
                    && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            MyToast.makeText(activity.getApplicationContext(),
                    R.string.wait_backup_contact, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
