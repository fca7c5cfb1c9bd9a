/*
 * Click handler that starts a full backup only while the shared DoingServiceActivity running flag
 * is true; a showing progress dialog is dismissed on every path. When running, at least one
 * contact must be counted by contactCount or by getNeedSyncContactCount before it appends 2 to
 * resultList, starts command 2000 and shows its dialog; with none it toasts
 * no_need_backup_contact. When not running it toasts wait_backup_contact instead.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

class GuardedAllBackupListener implements View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        if(DoingServiceActivity.getInstance().getRunning())
        {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing())
            {
                this.activity.progressDialog.dismiss();
            }

            if(activity.contactCount > 0 || activity.getNeedSyncContactCount() > 0)
            {
                activity.resultList.add(Integer.valueOf(2));
                
                activity.startSyncCommand(2000);
                activity.showAlertDialog(2000);
                // Clearing the flag sends any further click to the wait toast until something sets
                // running back to true, as a canceled call-log sync does.
                DoingServiceActivity.getInstance().setRunning(Boolean.valueOf(false));
            }
            else
            {
                MyToast.makeText(activity.getApplicationContext(), R.string.no_need_backup_contact, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing())
            {
                this.activity.progressDialog.dismiss();
            }
            MyToast.makeText(activity.getApplicationContext(), R.string.wait_backup_contact, Toast.LENGTH_SHORT).show();
        }
    }
    
    final ContactActivity activity;
    
    GuardedAllBackupListener(final ContactActivity activity)
    {
        this.activity = activity;
    }
}
