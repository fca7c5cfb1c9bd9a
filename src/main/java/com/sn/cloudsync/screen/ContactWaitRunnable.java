/*
 * Background task that polls ContactActivity, sleeping two seconds and then calling
 * attachSyncService, until the syncService field is set; it always sleeps before its first
 * attempt.
 */
package com.sn.cloudsync.screen;

import com.sn.cloudsync.tools.GlobalTool;

class ContactWaitRunnable implements Runnable {
    final ContactActivity activity;
    ContactWaitRunnable(ContactActivity contactActivity){
        activity = contactActivity;
    }

    @Override
    public void run() {
        try {
            while (activity.syncService == null) {
                Thread.sleep(2000);
                activity.attachSyncService();
            }
            return;
        } catch (InterruptedException e) {
            GlobalTool.printLog(" ExceptionFileName : "
                    + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : "
                    + Thread.currentThread().getStackTrace()[2].getLineNumber());
            Thread.interrupted();
        }
    }
}
