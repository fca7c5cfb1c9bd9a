/*
 * Finds duplicate contacts off the UI thread. doInBackground sets running, calls matchContacts
 * before groupDuplicateContacts, and logs how many milliseconds each step took.
 */
package com.sn.cloudsync.screen;

import android.os.AsyncTask;

import com.sn.cloudsync.common.DebugLog;

class QueryContactsTask extends AsyncTask<Void, Void, Void> {

    final MergeContactsListActivity activity;

    QueryContactsTask(MergeContactsListActivity mergeContactsListActivity) {
        activity = mergeContactsListActivity;
    }

    protected Void queryAndMatchContacts(Void... params) {

        long beginTime = System.currentTimeMillis();
        // running is set on the worker thread and cleared on the UI thread when the task finishes.
        activity.running = true;
        activity.matchContacts();
        DebugLog.debug("query contacts time =" + (System.currentTimeMillis() - beginTime));

        // Grouping is timed from its own start, so each log line covers one step only.
        long groupBeginTime = System.currentTimeMillis();
        activity.groupDuplicateContacts();
        DebugLog.debug("match contacts time =" + (System.currentTimeMillis() - groupBeginTime));

        return null;
    }

    /**
     * Runs on the UI thread. It clears running and cancelled, then message 0 dismisses the progress
     * dialog and refreshes the list.
     */
    protected void onQueryFinished(Void result) {

        super.onPostExecute(result);
        activity.running = false;
        if (activity.cancelled) {
            activity.cancelled = false;
        }
        // load contact list
        activity.handler.sendEmptyMessage(0);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return queryAndMatchContacts(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onQueryFinished(result);
    }

}
