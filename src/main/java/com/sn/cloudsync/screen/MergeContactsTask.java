/*
 * Merges duplicate contacts on a background thread and then has the activity reload them.
 * doInBackground walks the activity's nameGroups map and merges every later id of a group into a
 * running main id. onPostExecute clears merging, sets needSuccessDialog or resets cancelled, and
 * posts message 1 to the activity's handler. The cancelled flag is shared with the UI thread,
 * which sets it to stop the loop.
 */
package com.sn.cloudsync.screen;

import android.os.AsyncTask;

import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.tools.MergeContacts;

import java.util.List;
import java.util.Map;

class MergeContactsTask extends AsyncTask<Void, Void, Void> {

    final MergeContactsListActivity activity;

    MergeContactsTask(MergeContactsListActivity mergeContactsListActivity) {
        activity = mergeContactsListActivity;
    }

    /**
     * Merges each name group into its first id, one pair at a time. cancelled is checked before each
     * group and each pair, so setting it stops the merge.
     */
    protected Void mergeContacts(Void... params) {
        try {
            // If cancelled is already set, nothing is merged, but onMergeFinished still runs and
            // resets the flag.
            if (!activity.cancelled) {
                
                for (Map.Entry<String, List<Long>> entry : activity.nameGroups
                        .entrySet()) {
                    
                    if (activity.cancelled) {
                        break;
                    }
                    
                    String name = entry.getKey();
                    List<Long> ids = entry.getValue();
                    // A null group, or a group with one id, has nothing to merge.
                    if (ids == null || ids.size() < 2) {
                        continue;
                    }

                    int size = ids.size();
                    long mainContactId = ids.get(0);
                    for (int i = 1; i < size; i++) {
                        if (!activity.cancelled) {
                            long mergedId = ids.get(i);
                            DebugLog.debug(i + " name = " + name
                                    + " ;isPauseMerge = " + activity.cancelled);
                            // A failed pair is logged and skipped. mainContactId keeps its
                            // previous value, and the next id is tried.
                            try {
                                // The call returns the id that remains, and later pairs merge into
                                // it. For ids [5, 8, 9], 8 is merged into 5, then 9 into whatever
                                // id that first call returned.
                                mainContactId = MergeContacts
                                        .mergeContactsByTwoRawContactIds(
                                                activity.getApplicationContext(),
                                                mainContactId, mergedId);
                            } catch (Exception e) {
                                DebugLog.warn("doMergeContacts() merge two contacts exception!!");
                            }
                        } else {
                            break;
                        }
                    }
                    if (activity.cancelled) {
                        break;
                    }  
                }
            }
            
        } catch (Exception e) {
            // Only an error outside the per-pair catch reaches this point. The method still
            // returns normally, so onMergeFinished runs afterwards.
            activity.merging = false;
            DebugLog.warn("doMergeContacts() exception");
        }
        return null;
    }

    protected void onMergeFinished(Void result) {
        super.onPostExecute(result);
        activity.merging = false;
        // A run that was not stopped requests the success dialog, and a stopped run resets
        // cancelled. Message 1 then reloads the contacts.
        if (!activity.cancelled) {
            activity.needSuccessDialog = true;
        } else {
            activity.cancelled = false;
        }

        // refresh list view
        activity.handler.sendEmptyMessage(1);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return mergeContacts(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onMergeFinished(result);
    }

}
