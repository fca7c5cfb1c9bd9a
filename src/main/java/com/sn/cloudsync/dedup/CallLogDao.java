/*
 * Mirrors the system call log into a sync table where each call also carries status and sync
 * flags. syncChanges is the entry point: it reads both tables, then reconciles them when both have
 * rows, copies every call into an empty sync table, or marks every sync row deleted when the call
 * log is empty. All writes to the sync table go through applyBatchUpdates and insertBatch, which
 * send operations in batches of 50. The remaining public methods query, insert or delete system
 * calls and record the resulting ids in static lists of CallLogSyncManager.
 */
package com.sn.cloudsync.dedup;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.util.Log;

import com.sn.cloudsync.common.CallsContract;
import com.sn.cloudsync.storage.CallLogSyncManager;
import com.sn.cloudsync.tools.GlobalTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Keeps the sync table at syncUri in step with the system call log. A sync row whose call_id is 0
 * and status is 2 stands for a deleted call.
 */
public class CallLogDao extends BaseSync {
    /**
     * Static, so the static helpers and every instance share the same two tables; syncUri is the
     * sync table and callLogUri the system call log.
     */
    private static Uri syncUri = CallsContract.CONTENT_URI;
    private static Uri callLogUri = Calls.CONTENT_URI;
    /**
     * Returned by querySyncByCallIds and queryUnsyncedRecords in this order, so readers find _id
     * at 0, call_id at 1, status at 2 and call_date at 3.
     */
    private static final String[] syncStatusColumns = new String[]{
            "_id", "call_id", "status", "call_date"
    };

    /**
     * Positions matter: reconcileSync reads call_id at 0, duration at 2, date at 3 and sync at 4.
     */
    private static final String[] syncCallColumns = new String[]{
            "call_id", "call_number",
            "call_duration", "call_date",
            "sync"
    };
    /**
     * Positions matter: date is at 2 and duration at 3, the reverse of syncCallColumns.
     */
    private static final String[] callLogColumns = new String[]{
            Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE
    };
    /**
     * Same positions as callLogColumns, with simid appended at 5.
     */
    private static final String[] callLogSimColumns = new String[]{
            Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, "simid"
    };
    /**
     * A second copy of the context, since BaseSync keeps its own field private; the instance
     * methods below use it to reach the resolver.
     */
    private Context context;

    public CallLogDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Deleted rows not yet synced whose id_sync is set. The caller closes the cursor, which may be
     * null.
     */
    public static Cursor queryUnsyncedCalls(Context context) {
        // Only _id and call_date come back, at positions 0 and 1; a row qualifies only when all
        // four conditions hold, so a deleted row with id_sync 0 is never returned.
        Cursor cursor = context.getContentResolver().query(syncUri,
                new String[]{"_id", "call_date"},
                "call_id = 0 AND sync = 0 AND status = 2 AND id_sync != 0", null, null
        );

        return cursor;
    }

    /**
     * The id is bound as an argument rather than spliced into the selection.
     */
    public static Cursor queryByCallId(Context context, String callId) {
        // Returns _id and call_date of the sync rows holding this call id, or no rows when the
        // call has none yet; the caller closes the cursor.
        Cursor cursor = context.getContentResolver().query(syncUri,
                new String[]{"_id", "call_date"},
                "call_id = ?", new String[]{callId}, null
        );

        return cursor;
    }

    public static Cursor queryCalls(Context context, String[] proj, String selection,
                                    String[] selectArgs) {

        // Newest first by call_date; the projection, selection and arguments pass straight to the
        // resolver, so a null projection gives every column.
        return context.getContentResolver().query(syncUri, proj, selection, selectArgs, "call_date desc");
    }

    /**
     * Applies updates to the sync table in batches of 50.
     *
     * @param cv    values per row, used by type 0
     * @param ids   row keys
     * @param itype 0: update by call_id with cv; 1: mark synced by _id; 2: mark synced by call_id
     */
    public static void applyBatchUpdates(Context context, ContentValues[] cv, String[] ids,
                                         int itype) {
        // Ids are sent in batches of 50. For example, 120 ids give batches of 50, 50 and 20. For
        // type 0, cv must be at least as long as ids.
        int len = ids.length;
        // Also the initial capacity of each batch's list; changing it changes both the batch size
        // and how many operations one applyBatch call carries.
        int batchNum = 50;

        // i advances only inside the inner loops, so each outer pass takes at most 50 ids.
        for (int i = 0; i < len; ) {
            // A new list per batch, so a failed batch does not carry its operations into the next.
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>(batchNum);
            // The type is checked once per outer pass, so every batch of one call uses the same
            // branch and selection.
            if (itype == 0) {
                for (int j = 0; j < batchNum; j++) {

                    // This guard lets the last batch be shorter than 50.
                    if (i < len) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(syncUri);
                        // For type 0 the ids are call ids, so every sync row with that call_id
                        // receives the values cv[i]; ids and cv share one index.
                        builder.withSelection("call_id =?",
                                new String[]{ids[i]});
                        builder.withValues(cv[i++]);
                        operations.add(builder.build());

                    }
                }
            } else if (itype == 1) {
                for (int j = 0; j < batchNum; j++) {
                    if (i < len) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(syncUri);
                        // Type 1 matches the sync row's own _id, while type 2 below matches
                        // call_id; both set sync and id_sync to 1 and change nothing else.
                        builder.withSelection("_id =?",
                                new String[]{ids[i]});
                        // Setting both flags to 1 gives deleted rows the form that
                        // purgeSyncedDeletions removes.
                        builder.withValue("sync", "1");
                        builder.withValue("id_sync","1");
                        operations.add(builder.build());
                        i++;
                    }
                }
            } else if (itype == 2) {
                for (int j = 0; j < batchNum; j++) {
                    if (i < len) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newUpdate(syncUri);
                        builder.withSelection("call_id =?",
                                new String[]{ids[i]});
                        // Type 2 sets the same two flags as type 1 but matches rows by call_id.
                        builder.withValue("sync", "1");
                        builder.withValue("id_sync","1");
                        operations.add(builder.build());
                        i++;
                    }
                }
            }

            // A failed batch is only logged. Earlier batches stay applied and later ones still
            // run.
            try {
                // Each batch is its own applyBatch call, even a short last one, and with an empty
                // ids array the outer loop never runs, so nothing is sent.
                context.getContentResolver().applyBatch("com.mivaro.cloudsuncphoneclient.provider", operations);
            } catch (RemoteException e) {
                // Only a file name and line number from the current stack are logged, not the
                // exception or its message.
                GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
            } catch (OperationApplicationException e) {
                GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
            }

        }
    }

    /**
     * Copies every call log row of the cursor into the sync table.
     */
    private void insertCallsFromCursor(Cursor calllogCursor, long lastModified) {

        ContentValues contentValue = null;
        // idx counts filled slots and ends equal to the number of rows read.
        int idx = 0;

        // Sized by getCount. The do-while reads the current row before moving, so the cursor must
        // already sit on its first row for every slot to be filled.
        ContentValues[] cvAlls = new ContentValues[calllogCursor.getCount()];

        do {
            contentValue = new ContentValues();
            // Indices follow callLogColumns, where date is column 2 and duration is column 3.
            contentValue.put("call_id", calllogCursor.getLong(0));
            contentValue.put("call_number", calllogCursor.getString(1));
            contentValue.put("call_duration", calllogCursor.getLong(3));
            contentValue.put("call_date", calllogCursor.getLong(2));
            contentValue.put("lastmodifytime", lastModified);
            // status 0 and sync 0 mark a present call that is not yet synced, as opposed to the
            // deleted form with status 2.
            contentValue.put("status", 0);
            contentValue.put("sync", 0);
            cvAlls[idx] = contentValue;
            idx++;
        } while (calllogCursor.moveToNext());

        // All rows are collected before any write, so a cursor of 73 calls gives one batch of 50
        // and one of 23.
        insertBatch(cvAlls);
    }

    /**
     * call logs and call_sync are not empty
     *
     * @param syncCalllogCursor rows of the sync table
     * @param calllogCursor     rows of the call log
     * @param lastModified      modification time to store
     */
    private void reconcileSync(Cursor syncCalllogCursor, Cursor calllogCursor, long lastModified) {
        // All maps are keyed by call log _id, which is stored as call_id in the sync table. Both
        // cursors must already be on their first row.
        HashMap<Integer, String[]> recMaps = new HashMap<Integer, String[]>();
        HashMap<Integer, String[]> syncMaps = new HashMap<Integer, String[]>();
        // changedCalls holds calls to insert as new rows; staleSyncRows holds call ids whose
        // existing rows are reset to the deleted form.
        HashMap<Integer, String[]> changedCalls = new HashMap<Integer, String[]>();
        HashMap<Integer, String[]> staleSyncRows = new HashMap<Integer, String[]>();
        String[] syncData = null;
        String[] recData = null;
        int _id;

        do {

            // The call log _id is the key, the same value the sync table stores in call_id.
            _id = calllogCursor.getInt(0);
            String call_number = calllogCursor.getString(1);
            // Both maps store [number, duration, date], so index-wise comparison lines up despite
            // the different column orders.
            String call_duration = calllogCursor.getString(3);
            String call_date = calllogCursor.getString(2);

            recData = new String[]{call_number, call_duration, call_date};

            recMaps.put(_id, recData);
        } while (calllogCursor.moveToNext());

        // A sync row with call_id 0 maps to key 0, so only the last such row is kept.
        do {

            // Column 0 here is call_id, so keys line up with the call log _ids gathered above.
            _id = syncCalllogCursor.getInt(0);
            String call_number = syncCalllogCursor.getString(1);
            String call_duration = syncCalllogCursor.getString(2);
            String call_date = syncCalllogCursor.getString(3);
            // The sync flag is stored at index 3 but never compared, so a call that differs only
            // in its sync state counts as unchanged.
            String sync = syncCalllogCursor.getString(4);

            syncData = new String[]{call_number, call_duration, call_date, sync};

            // Several sync rows with one call_id collapse into one key and the last read wins;
            // with call_id desc ordering, rows with call_id 0 are read last.
            syncMaps.put(_id, syncData);

        } while (syncCalllogCursor.moveToNext());

        // Entry and Iterator are raw types, so every key is cast back to Integer and every value
        // to a String array.
        Set<?> set = recMaps.entrySet();
        Entry<?, ?> entry = null;
        Integer id;
        Iterator<?> itr = set.iterator();

        while (itr.hasNext()) {
            entry = (Entry<?, ?>) itr.next();
            id = (Integer) entry.getKey();

            // A changed call goes into both maps: a fresh row is inserted, and the old one is
            // reset as deleted.
            if (syncMaps.containsKey(id)) {
                // Example: a call whose duration went from 30 to 45 fails the second isSameValue
                // check and lands in both changedCalls and staleSyncRows.
                if (!(isSameValue(syncMaps.get(id)[0], recMaps.get(id)[0])
                        && isSameValue(syncMaps.get(id)[1], recMaps.get(id)[1]) && isSameValue(
                        syncMaps.get(id)[2], recMaps.get(id)[2]))) {
                    changedCalls.put(id, recMaps.get(id));
                    staleSyncRows.put(id, syncMaps.get(id));
                } else {
                    // Unchanged calls need no write.
                    syncMaps.remove(id);
                }
            } else {
                // This call has no sync row yet.
                changedCalls.put(id, recMaps.get(id));
            }
        }

        // Sync rows left without a call log entry belong to deleted calls. Key 0 holds rows already
        // marked deleted, so they are not reset again.
        set = syncMaps.entrySet();
        // syncMaps now holds only changed rows and rows without a call, as unchanged ones were
        // removed in the first pass.
        itr = set.iterator();

        while (itr.hasNext()) {
            entry = (Entry<?, ?>) itr.next();
            id = (Integer) entry.getKey();
            // Changed calls are in recMaps, so this pass adds only rows whose call is gone, such
            // as a call whose log entry was deleted.
            if (!recMaps.containsKey(id) && id != 0) {
                staleSyncRows.put(id, syncMaps.get(id));
            }
        }

        // The old rows are reset before the fresh ones go in, so a changed call keeps its new row.
        if (staleSyncRows.size() != 0) {
            resetSyncStatus(staleSyncRows, lastModified);
            staleSyncRows.clear();
        }

        if (changedCalls.size() != 0) {
            insertChangedCalls(changedCalls, lastModified);
            changedCalls.clear();
        }

        // The maps are local, so clearing them affects nothing outside this method.
        if (recMaps.size() != 0)
            recMaps.clear();

        if (syncMaps.size() != 0)
            syncMaps.clear();
    }

    /**
     * Marks the sync rows of the given call ids as deleted.
     */
    private void resetSyncStatus(HashMap<Integer, String[]> staleSyncRows, long lastModified) {

        // Each key is used as call_id in a type-0 update, turning the row into call_id 0, status 2
        // and sync 0.
        ContentValues contentValue = null;
        int idx = 0;

        // Both arrays are sized by the map and the iterator fills every slot once, so ids[k]
        // always pairs with cvAlls[k].
        ContentValues[] cvAlls = new ContentValues[staleSyncRows.size()];
        String[] ids = new String[staleSyncRows.size()];

        Set<Integer> keys = staleSyncRows.keySet();
        Iterator<Integer> it = keys.iterator();
        while (it.hasNext()) {
            // Keys become strings, so call id 12 is bound as "12" in the selection.
            ids[idx] = String.valueOf(it.next());
            contentValue = new ContentValues();
            contentValue.put("call_id", 0);
            contentValue.put("lastmodifytime", lastModified);
            contentValue.put("status", 2);
            contentValue.put("sync", 0);

            cvAlls[idx] = contentValue;
            idx++;
        }
        // One type-0 update per stale call id; 51 stale calls give batches of 50 and 1.
        applyBatchUpdates(context, cvAlls, ids, 0);
    }

    /**
     * insert more than 1 records
     */
    private void insertBatch(ContentValues[] cv) {
        // Uses the same batching of 50 as applyBatchUpdates. A failed batch is logged and dropped,
        // and an empty array sends nothing.
        int len = cv.length;
        int batchNum = 50;
        for (int i = 0; i < len; ) {
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>(batchNum);
            for (int j = 0; j < batchNum; j++) {
                if (i < len) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(syncUri);
                    // Each ContentValues becomes one insert into the sync table, in array order
                    // within and across batches.
                    builder.withValues(cv[i++]);
                    operations.add(builder.build());
                }
            }
            try {
                context.getContentResolver().applyBatch("com.mivaro.cloudsuncphoneclient.provider", operations);
            } catch (RemoteException e) {
                GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
            } catch (OperationApplicationException e) {
                GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
                GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
    }


    /**
     * Compare values, treating null and empty as equal
     *
     * @return true if same
     */
    private boolean isSameValue(String value1, String value2) {
        // For example, (null, "") gives true and ("5", null) gives false. The comparison is
        // textual, so "5" and "05" differ.
        boolean ret = true;
        if (TextUtils.isEmpty(value1)) {
            if (!TextUtils.isEmpty(value2)) {
                ret = false;
            }
        } else {
            // value1 is non-empty here, so equals handles a null value2 by returning false.
            if (!value1.equals(value2)) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Removes sync rows of deleted calls.
     */
    public static void purgeSyncedDeletions(Context context) {

        // Removes deleted rows that either never got an id_sync or are fully synced. Deleted rows
        // with id_sync 1 and sync 0 are kept.
        context.getContentResolver()
                .delete(
                        CallsContract.CONTENT_URI,
                        "(id_sync = 0 AND call_id = 0 AND sync = 0 AND status = 2 ) "
                                + "OR (id_sync = 1 AND call_id = 0 AND sync = 1 AND status = 2 )",
                        null
                );


    }

    /**
     * Marks all sync rows with a call id as deleted, used when the call log is empty.
     */
    private void markDeletedCalls(Cursor syncCursor, long lastModified) {

        ContentValues contentValue = null;
        int idx = 0;
        // The arrays are sized by this count, and nothing is written when it is 0.
        int size = countPendingUpdates();
        // With no pending rows nothing is written, even when the cursor holds rows.
        if (size == 0) {
            return;
        }
        String[] ids = new String[size];

        ContentValues[] cvAlls = new ContentValues[size];

        do {
            // Column 0 is call_id, because syncChanges passes the cursor of queryModifiedCalls,
            // whose columns follow syncCallColumns.
            int call_id = syncCursor.getInt(0);
            // Rows with call_id 0 are already marked deleted.
            if (call_id != 0) {
                contentValue = new ContentValues();
                // The same column read as text becomes the key, so type 0 matches the row by
                // call_id and sets it to 0.
                ids[idx] = syncCursor.getString(0);
                contentValue.put("call_id", 0);
                contentValue.put("lastmodifytime", lastModified);
                contentValue.put("status", "2");
                contentValue.put("sync", "0");

                cvAlls[idx] = contentValue;
                idx++;
            }
        } while (syncCursor.moveToNext());
        // Example: a cursor with call ids 7, 0 and 9 yields updates for 7 and 9, each turning its
        // rows into the deleted form.
        applyBatchUpdates(context, cvAlls, ids, 0);
    }

    /**
     * Inserts a new sync row per entry rather than updating. val is [number, duration, date] as
     * built by reconcileSync.
     */
    private void insertChangedCalls(HashMap<Integer, String[]> changedCalls, long lastModified) {

        ContentValues contentValue = null;
        int idx = 0;

        // Slots follow the map's iteration order, which HashMap leaves unspecified, so insert
        // order need not match call order.
        ContentValues[] cvAlls = new ContentValues[changedCalls.size()];
        String[] ids = new String[changedCalls.size()];

        Set<?> set = changedCalls.entrySet();
        Entry<?, ?> entry = null;
        Iterator<?> itr = set.iterator();
        while (itr.hasNext()) {
            entry = (Entry<?, ?>) itr.next();
            ids[idx] = String.valueOf(entry.getKey());

            String[] val = (String[]) entry.getValue();

            contentValue = new ContentValues();
            // call_id is the map key as text, the call log _id the values came from.
            contentValue.put("call_id", ids[idx]);
            contentValue.put("call_number", val[0]);
            contentValue.put("call_duration", val[1]);
            contentValue.put("call_date", val[2]);
            contentValue.put("lastmodifytime", lastModified);
            contentValue.put("status", 0);
            contentValue.put("sync", 0);

            cvAlls[idx] = contentValue;
            idx++;
        }
        // New rows carry sync 0 and a nonzero call_id, so queryUnsyncedRecords returns them.
        insertBatch(cvAlls);
    }

    /**
     * Sorted by call_id descending, so rows with call_id 0 come last; syncChanges passes this
     * cursor to both reconcileSync and markDeletedCalls.
     */
    private Cursor queryModifiedCalls() {

        // Excludes only rows where both id_sync and call_id are 0. Columns follow syncCallColumns.
        return queryCallLogs(
                syncUri,
                syncCallColumns,
                "NOT ( id_sync = 0 AND call_id = 0)",
                null, "call_id desc"
        );
    }

    /**
     * Counts rows that still have a call id and status 0. Any query failure yields 0.
     */
    private int countPendingUpdates() {
        Cursor cursor = null;
        int ret = 0;
        try {
            // Only _id is fetched, since the count alone is used.
            cursor = context.getContentResolver()
                    .query(syncUri,
                            new String[]{"_id"},
                            "call_id != 0 AND status = 0"

                            , null,
                            null
                    );

            // A null cursor from the resolver also leaves the count at 0.
            if (cursor != null) {
                ret = cursor.getCount();
            }
        } catch (Exception ex) {
            // a failed query counts as no rows

        } finally {
            // Closing in finally releases the cursor even when getCount throws and the catch
            // swallows it.
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * @return all call log entries ordered by id
     */
    public final Cursor queryAllCallLogs() {
        // Ordered by _id. Readers use the callLogColumns positions.
        return queryCallLogs(callLogUri, callLogColumns, null, null, "_id");
    }

    /**
     * query call log entries whose _id is in the given list
     *
     * @param context
     * @param ids     comma-separated call log ids
     * @param isSim   whether to include the simid column
     * @return a cursor
     */
    public Cursor queryCallLogsByIds(Context context, String ids, boolean isSim) {
        Cursor cursor = null;
        // One ? is generated per id. For example, "4, 9 ,12" gives "_id IN(?,?,?)" with
        // {"4","9","12"}.
        String[] idArgs = splitIds(ids);
        // With an empty ids string, split yields one empty piece, so the query becomes _id IN(?)
        // bound to an empty string.
        if (isSim) {
            cursor = context.getContentResolver().query(
                    callLogUri,
                    callLogSimColumns,
                    "_id IN(" + placeholders(idArgs.length) + ")",
                    idArgs,
                    "_id");
        } else {
            cursor = context.getContentResolver().query(
                    callLogUri,
                    callLogColumns,
                    "_id IN(" + placeholders(idArgs.length) + ")",
                    idArgs,
                    "_id");
        }

        return cursor;
    }

    /**
     * query sync rows by call ids.
     *
     * @param ids comma-separated call ids
     * @return a cursor
     */
    public Cursor querySyncByCallIds(String ids) {
        // One ? per piece, so "5,6" binds {"5","6"} to call_id in( ?,?).
        String[] idArgs = splitIds(ids);
        // Sorted by call_id; columns follow syncStatusColumns, so call_id is read at 1 and status
        // at 2.
        Cursor cursor = context.getContentResolver().query(
                syncUri,
                syncStatusColumns,
                "call_id in( " + placeholders(idArgs.length) + ")",
                idArgs, "call_id"
        );
        return cursor;
    }

    private static String[] splitIds(String ids) {
        // Pieces are trimmed, and empty middle pieces are kept. ids must not be null.
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            // Example: "4, ,9" gives {"4", "", "9"}, while split drops trailing empty pieces, so
            // "4," gives just {"4"}.
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * For example, 3 gives "?,?,?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The comma goes before every ? except the first, so a count of 1 gives a single ?.
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * query calllog by filter where.
     *
     * @param whereClause whereClause string
     * @param whereArgs   whereArgs array
     * @return a cursor
     */
    public final Cursor queryCallLogs(String whereClause, String[] whereArgs) {
        // Newest first by date, unlike the _id-ordered queries; the caller supplies the where
        // clause and its arguments.
        return queryCallLogs(callLogUri, callLogColumns, whereClause, whereArgs, "date DESC");
    }

    /**
     * insert a call into calllog db
     *
     * @param cv store calllog values
     * @return a uri contains insert ID
     */
    public final Uri insertCallLog(ContentValues cv) {
        // Writes to the system call log, not the sync table; the returned uri ends in the new
        // row's id, or is null when the insert fails.
        return insertCallLog(callLogUri, cv);
    }

    /**
     * Reconciles the call log with the sync table.
     */
    public void syncChanges(long modifyTime) {
        // Both queries run before any check, so either cursor may be null or empty at this point.
        Cursor syncCursor = queryModifiedCalls();
        Cursor callLogCursor = queryAllCallLogs();

        // These moveToFirst calls also place each cursor on its first row, which the do-while
        // readers need.
        if (callLogCursor != null && callLogCursor.moveToFirst() || syncCursor != null && syncCursor.moveToFirst()) {
            // If both sources have rows, they are reconciled. If only the call log has rows, all
            // of them are copied. If only sync rows exist, those are marked deleted.
            if (callLogCursor != null && callLogCursor.moveToFirst()) {
                // Each moveToFirst call returns the cursor to its first row, so repeating the
                // checks leaves both cursors ready for the readers.
                if (syncCursor != null && syncCursor.moveToFirst()) {
                    try {
                        reconcileSync(syncCursor, callLogCursor, modifyTime);
                        if (callLogCursor != null) {
                            callLogCursor.close();
                        }
                        if (syncCursor != null) {
                            syncCursor.close();
                        }
                    } catch (Exception e) {

                        // Only a fixed message is logged; the exception is dropped and the method
                        // returns normally.
                        Log.e("SYNC", "call onDBChange updateSyncByCallChange() exception");
                    }

                } else if (callLogCursor != null && callLogCursor.moveToFirst()) {
                    try {
                        // The sync table has no rows here, so every call becomes a new sync row.
                        insertCallsFromCursor(callLogCursor, modifyTime);
                    } catch (Exception e) {
                        Log.e("SYNC", "onDBChange insertSyncBySyncEmpty() exception");
                    } finally {
                        if (callLogCursor != null) {
                            callLogCursor.close();
                        }
                        if (syncCursor != null) {
                            syncCursor.close();
                        }
                    }

                }

            } else if (syncCursor != null && syncCursor.moveToFirst()) {
                try {
                    // The call log has no rows here, so every sync row holding a call id is marked
                    // deleted.
                    markDeletedCalls(syncCursor, modifyTime);
                } catch (Exception e) {
                    Log.e("SYNC", "onDBChange deletedSyncByContactsEmpty() exception");
                } finally {
                    if (callLogCursor != null) {
                        callLogCursor.close();
                    }
                    if (syncCursor != null) {
                        syncCursor.close();
                    }
                }
            }
        } else {
            // Neither source has rows, so only the cursors are closed.
            if (callLogCursor != null) {
                callLogCursor.close();
            }
            if (syncCursor != null) {
                syncCursor.close();
            }
        }
    }


    /**
     * Deletes call log entries by _id and records the results.
     *
     * @param callIds call log ids
     */
    public void deleteCallLogs(List callIds) {
        // backIds gets exactly one entry per input, with "-1" when the delete did not remove
        // exactly one row, so it stays index-aligned with the input. Elements must be Strings.
        int size = callIds.size();
        // size is read once, so the loop covers the list as it was at entry.
        for (int i = 0; i < size; ++i) {
            // Example: ids {"3","8"} where only call 3 exists give deleteIds {"3"} and backIds
            // {"3","-1"}.
            if (context.getContentResolver().delete(callLogUri, "_id=?", new String[]{(String) callIds.get(i)}) == 1) {
                // Results are appended to static lists of CallLogSyncManager; nothing here clears
                // them, so ids from earlier calls remain.
                CallLogSyncManager.deleteIds.add((String) callIds.get(i));
                CallLogSyncManager.backIds.add((String) callIds.get(i));
            } else {
                CallLogSyncManager.backIds.add("-1");
            }
        }
    }

    /**
     * query all calllog entries including the simid column.
     *
     * @return a cursor .
     */
    public final Cursor queryAllCallLogsWithSim() {
        // Ordered by _id; columns follow callLogSimColumns, so simid is read at 5.
        return queryCallLogs(callLogUri, callLogSimColumns, null, null, "_id");
    }

    /**
     * Inserts call log entries and records the new ids, or "-1" on failure.
     *
     * @param callValues ContentValues of the calls
     */
    public void insertCallLogs(List callValues) {
        // backIds stays aligned with the input, with "-1" when the insert returned no uri.
        // localIds gets only the new ids.
        if (callValues.size() > 0) {
            // Elements are cast to ContentValues, so any other element type throws
            // ClassCastException.
            Iterator iterator = callValues.iterator();
            while (iterator.hasNext()) {
                // Each call is inserted on its own rather than in a batch, so one failed insert
                // does not stop the rest.
                Uri uri = this.insertCallLog((ContentValues) iterator.next());

                if (uri != null) {
                    // parseId reads the id at the end of the uri; it runs twice, once per list.
                    CallLogSyncManager.backIds.add(String.valueOf(ContentUris.parseId(uri)));
                    CallLogSyncManager.localIds.add(String.valueOf(ContentUris.parseId(uri)));
                } else {
                    CallLogSyncManager.backIds.add("-1");
                }

            }
        }

    }

    /**
     * query all calllogs.
     * NOTE: use this method must close the cursor yourself.
     *
     * @return a cursor
     */
    public final Cursor queryAllCallLogIds() {
        // A null projection returns every column.
        return queryCallLogs(callLogUri, null, null, null, "_id");
    }

    /**
     * query sync rows with a call id that are not synced yet, ordered by _id
     *
     * @return a cursor
     */
    public final Cursor queryUnsyncedRecords() {

        // Columns follow syncStatusColumns: _id, call_id, status, call_date.
        return queryCallLogs(
                syncUri, syncStatusColumns,
                "call_id != 0 AND sync =  0", null, "_id"
        );
    }

}
