/*
 * Click handler for a changed-only backup, gated on the shared DoingServiceActivity running flag,
 * and each path first dismisses a showing progress dialog. While running with pending contacts it
 * appends 1 to resultList, starts command 2002, shows its dialog and clears the running flag. With
 * nothing pending it toasts no_need_backup_contact, and when not running it toasts
 * wait_backup_contact.
 */
package com.sn.cloudsync.screen;

import android.view.View;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.tools.MyToast;

class GuardedChangedBackupListener implements View.OnClickListener
{

    @Override
    public void onClick(View v)
    {
        if(DoingServiceActivity.getInstance().getRunning())
        {
            DebugLog.debug("~~~start changed backup contact service~~~");
            if(this.activity.progressDialog != null && this.activity.progressDialog.isShowing())
            {
                this.activity.progressDialog.dismiss();
            }

            // Only the pending count is checked here, not contactCount, so zero pending changes
            // means no sync even when contacts exist.
            if(activity.getNeedSyncContactCount() > 0)
            {
                activity.resultList.add(Integer.valueOf(1));
                
                activity.startSyncCommand(2002);
                activity.showAlertDialog(2002);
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
    
    GuardedChangedBackupListener(final ContactActivity activity)
    {
        this.activity = activity;
    }
}
