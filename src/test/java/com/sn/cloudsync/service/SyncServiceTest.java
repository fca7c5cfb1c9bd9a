/*
 * Checks that SyncService turns changes to calls, SMS and contacts into the rows the changed-item
 * backups read. Each test inserts through the resolver, waits out the observer delay, and reads
 * the one tracking row, whose column 1 holds the provider's id. It then marks that item as backed
 * up with the batch call, deletes the original, waits again and reads the single row that now
 * records the deletion. The service is started in @Before, so its observers are registered before
 * any insert.
 */
package com.sn.cloudsync.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.RawContacts;

import com.sn.cloudsync.PhoneProviders;
import com.sn.cloudsync.common.SmsContract;
import com.sn.cloudsync.dedup.CallLogDao;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.dedup.SmsSyncHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * With SyncService running, changes on the phone end as rows the changed backups read: an added
 * item as an unsynced row, and once backed up and deleted, as a deletion to upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void startService() {
        PhoneProviders.register();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Intent intent = new Intent();
        intent.setClass(context, SyncService.class);
        // Creating and starting the service registers its observers on the three providers.
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the observers' 3-second delay run out. */
    private static void afterObserverDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The cursor's only row; the cursor is closed. */
    private static String[] onlyRow(Cursor cursor) {
        try {
            // Fails unless there is exactly one row. The finally closes the cursor even when the
            // assertion fails.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void tracksCalls() {
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, "10086");
        call.put(Calls.DATE, 1400000000000L);
        call.put(Calls.DURATION, 30);
        call.put(Calls.TYPE, Calls.INCOMING_TYPE);
        Uri uri = resolver.insert(Calls.CONTENT_URI, call);
        afterObserverDelay();
        String callId = onlyRow(new CallLogDao(context).queryUnsyncedRecords())[1];
        assertEquals(uri.getLastPathSegment(), callId);

        // Records the call as backed up with the value 2. Once backed up, its deletion is tracked
        // as one to upload instead of being dropped.
        CallLogDao.applyBatchUpdates(context, null, new String[]{callId}, 2);
        resolver.delete(uri, null, null);
        afterObserverDelay();
        // The deletion is listed by its call date, which is column 1 here.
        assertEquals("1400000000000", onlyRow(CallLogDao.queryUnsyncedCalls(context))[1]);
    }

    @Test
    public void tracksSms() {
        ContentValues sms = new ContentValues();
        sms.put("address", "10086");
        sms.put("date", 1400000000000L);
        sms.put("type", 1);
        sms.put("body", "hello");
        Uri uri = resolver.insert(Uri.parse("content://sms/"), sms);
        afterObserverDelay();
        String smsId = onlyRow(SmsSyncHelper.queryUnsynced(context))[1];
        assertEquals(uri.getLastPathSegment(), smsId);

        SmsSyncHelper.updateSyncBatch(context, null, new String[]{smsId}, 2);
        // Deletes through SmsContract.CONTENT_URI by _id instead of through the URI the insert
        // returned.
        resolver.delete(SmsContract.CONTENT_URI, "_id = ?", new String[]{smsId});
        afterObserverDelay();
        assertEquals("1400000000000", onlyRow(SmsSyncHelper.queryPendingSyncs(context))[1]);
    }

    @Test
    public void tracksContacts() {
        Uri uri = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        afterObserverDelay();
        String[] added = onlyRow(ContactDao.getNeedSyncCursor(context));
        assertEquals(uri.getLastPathSegment(), added[1]);

        // Column 0 of the tracking row is the key that insertRawContacts records as backed up,
        // with the current time.
        ContactDao.insertRawContacts(context, System.currentTimeMillis(), new String[]{added[0]});
        resolver.delete(uri, null, null);
        afterObserverDelay();
        String[] deleted = onlyRow(ContactDao.getNeedSyncCursor(context));
        // The same tracking row now has raw id "0" and "2" in column 2.
        assertEquals(added[0], deleted[0]);
        assertEquals("0", deleted[1]);
        assertEquals("2", deleted[2]);
    }
}
