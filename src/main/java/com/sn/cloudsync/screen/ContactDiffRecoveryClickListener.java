/*
 * Click handler on ContactActivity that runs command 2003 when the running flag of
 * DoingServiceActivity is true, and shows the wait toast otherwise. In both branches an open
 * progress dialog is closed first.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.tools.MyToast;

class ContactDiffRecoveryClickListener  implements View.OnClickListener {
    final ContactActivity activity;
    ContactDiffRecoveryClickListener(ContactActivity contactActivity){
        activity = contactActivity;
    }

    @Override
    public void onClick(View arg0) {// diff recovery of contacts
        if (DoingServiceActivity.getInstance().getRunning()) {
            if (activity.progressDialog != null
                    && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            // Records 3 in resultList ahead of the command; ContactAllRecoveryClickListener
            // records 4 for its command, so the two paths leave different values.
            activity.resultList.add(Integer
                    .valueOf(3));
            DebugLog.debug("~~~start diff recovery contact service~~~");
            activity.startSyncCommandWithSession(2003);
            activity.showAlertDialog(2003);
            // Clearing the flag sends later clicks to the toast branch until the flag is set true
            // again.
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
