/*
 * Click handler that starts a full backup: it closes the activity's retry dialog if it is showing,
 * appends 2 to resultList, then starts sync command 2000 and shows that command's alert dialog.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.common.DebugLog;

class AllBackupListener implements View.OnClickListener
{

	@Override
	public void onClick(View v)
	{
		DebugLog.debug("~~~start all backup contact service~~~");
		if(this.activity.retryDialog != null && this.activity.retryDialog.isShowing())
		{
			this.activity.retryDialog.dismiss();
		}

		this.activity.resultList.add(Integer.valueOf(2));

		activity.startSyncCommand(2000);
		activity.showAlertDialog(2000);
	}
		
	final ContactActivity activity;
	
	AllBackupListener(final ContactActivity activity)
	{
		this.activity = activity;
	}
}
