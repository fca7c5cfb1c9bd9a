/*
 * Prepares each Robolectric test that reads the phone's data. Content providers are registered
 * under the contacts, SMS and call-log authorities, so the app's queries reach them, and the
 * calls, rawcontacts and sms tables of the app's sync database are emptied.
 */
package com.sn.cloudsync;

import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.sn.database.observer.SyncDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import phone.CallLogProvider;
import phone.ContactsProvider;
import phone.SmsProvider;

/**
 * Test setup: registers the stand-ins for the phone's contacts, SMS and call-log providers, and
 * empties the app's sync tables, which outlive a test (SyncDatabaseHelper keeps the first
 * test's database).
 */
public final class PhoneProviders {
    private PhoneProviders() {
    }

    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        SQLiteDatabase db = SyncDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getWritableDatabase();
        for (String table : new String[]{"calls", "rawcontacts", "sms"}) {
            db.delete(table, null, null);
        }
    }
}
