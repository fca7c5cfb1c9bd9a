/*
 * Runs ContactActivity's backup, restore and merge jobs end to end. A user is registered and
 * logged in, three contacts are put in the contacts provider, and the screen is opened.
 * Robolectric only records the starts the screen asks for, so each start is handed to the one
 * ContactSyncService kept in a ServiceController. The service's progress strings are caught
 * through its listener and also passed on to the screen. A job counts as ended at a string
 * starting with "3" or at "4". Results are checked through the server's counts on screen, the
 * dialog texts and a sorted dump of the phone's contacts.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;
import android.widget.TextView;

import com.sn.cloudsync.PhoneProviders;
import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.service.ContactSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import cloudserver.CloudServer;

/**
 * The contacts jobs from ContactActivity, signed in against the server stand-in, on the contacts
 * stand-in holding three contacts (one with two numbers and an email, one named in Chinese).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private static final String PHONE = "13800000008";
    private static final String PASSWORD = "abc12345";

    private Application app;
    private ContentResolver resolver;
    private CloudServer server;
    private ContactActivity screen;
    /**
     * The controller is kept so every later start reaches the same service instance through
     * withIntent.
     */
    private ServiceController<ContactSyncService> service;
    /**
     * Raised before each start so that start ids keep rising.
     */
    private int startId;
    /** What the service reported to the screen since the last job started. */
    private final List<String> progress = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        PhoneProviders.register();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        server = TestServer.start(app);
        TestServer.freshStart();
        TestServer.register(PHONE, PASSWORD);
        // Registering already signs in; logging in afterwards runs the login screen as well.
        TestServer.logIn(PHONE, PASSWORD);
        // Drops the activities started while signing in.
        shadowOf(app).clearNextStartedActivities();
        addContact("Alice", "13900000001", "13900000002", "alice@example.com");
        addContact("张三", "13900000003");
        addContact("Bob", "13900000004");
        screen = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // The screen asks for the service when it is created, and that start is consumed here.
        service = Robolectric.buildService(ContactSyncService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, ++startId);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A contact with its numbers and, when one of them has an '@', its email. */
    private long addContact(String name, String... numbers) {
        // An empty raw contact; its id is the last segment of the returned URI.
        long id = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        insert(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        for (String number : numbers) {
            // An '@' is the only thing that tells an email from a number here.
            if (number.contains("@")) {
                insert(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, number);
            } else {
                insert(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number);
            }
        }
        return id;
    }

    private void insert(long rawId, String mimetype, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(column, value);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** Each contact on the phone as "name: its data sorted", sorted. */
    private String phoneContacts() {
        TreeSet<String> contacts = new TreeSet<String>();
        Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, null, null, null);
        while (raw.moveToNext()) {
            TreeSet<String> data = new TreeSet<String>();
            String name = null;
            // Names, numbers and email addresses all sit in DATA1, so one column serves every row.
            Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 },
                    Data.RAW_CONTACT_ID + " = ?", new String[] { raw.getString(0) }, null);
            while (c.moveToNext()) {
                if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    name = c.getString(1);
                } else {
                    data.add(c.getString(1));
                }
            }
            c.close();
            contacts.add(name + ": " + String.join(",", data));
        }
        raw.close();
        // The outer set sorts too, so the result does not depend on row order.
        return String.join("; ", contacts);
    }

    /**
     * In the order TreeSet gives, the Latin names come before 张三.
     */
    private static final String THREE = "Alice: 13900000001,13900000002,alice@example.com; Bob: 13900000004; 张三: 13900000003";

    /**
     * Taps a row of the screen and a button of the dialog it opens, hands the service the start
     * it asked for and waits for the job's end ("3..." or "4"), which it returns.
     */
    private String run(int row, int button) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.lv);
        list.performItemClick(null, row, row);
        screen.progressDialog.findViewById(button).performClick();
        return startAndWait();
    }

    private String startAndWait() throws Exception {
        progress.clear();
        // A new listener for each job collects the progress and forwards each value to the screen,
        // so its dialog updates as it would on the phone.
        service.get().setTransportProgressProcessListener(value -> {
            progress.add(value);
            screen.getProgress(value);
        });
        Intent start = shadowOf(app).getNextStartedService();
        // Fails when the tap asked for no service start.
        assertNotNull("no sync started", start);
        service.withIntent(start).startCommand(0, ++startId);
        // Ends when the latest value starts with "3", such as "3-3", or when any value is "4",
        // which cancelled and failed jobs give in these tests.
        TestServer.waitFor(() -> !progress.isEmpty()
                && (progress.get(progress.size() - 1).startsWith("3") || progress.contains("4")));
        return progress.get(progress.size() - 1);
    }

    /** The text of the latest dialog's view with this id. */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = (TextView) dialog.findViewById(id);
        // Null when the dialog lacks the view.
        return text == null ? null : text.getText().toString();
    }

    /**
     * Counts the rows and closes the cursor.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void backUpAllPutsTheContactsOnTheServer() throws Exception {
        // Row 0 with dialog_btn2 is the full backup; "3-3" carries the three contacts sent.
        assertEquals("3-3", run(0, R.id.dialog_btn2));
        assertEquals("成功同步3个联系人", dialogText(R.id.dialog_contact_message_txtview));
        // The total the app keeps matches the three contacts on the server.
        assertEquals(3, SyncSettings.getTotalCount());
        assertTrue(((TextView) screen.findViewById(R.id.contact_tx)).getText().toString().endsWith("云端已备份3个"));
        // The last-sync time is shown as yyyy-MM-dd HH:mm.
        assertTrue(((TextView) screen.findViewById(R.id.contact_lasttime_txt)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Running is back to true once the job ends.
        assertTrue(DoingServiceActivity.getInstance().getRunning());
    }

    @Test
    public void backUpChangesSendsOnlyTheChangedContact() throws Exception {
        run(0, R.id.dialog_btn2);
        // Finds Bob's phone row by its number, so it can be changed in place.
        Cursor bob = resolver.query(Data.CONTENT_URI, new String[] { Data._ID }, Phone.NUMBER + " = ?",
                new String[] { "13900000004" }, null);
        bob.moveToFirst();
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "13900000005");
        resolver.update(Data.CONTENT_URI, number, Data._ID + " = ?", new String[] { bob.getString(0) });
        bob.close();
        // what the contacts observer of SyncService records for the change
        ContactDao.handleContactChange(app, System.currentTimeMillis());

        // dialog_btn1 runs the changes backup, which sends only Bob, giving "3-1".
        assertEquals("3-1", run(0, R.id.dialog_btn1));
        // Afterwards no contact is left marked as needing sync.
        assertEquals(0, count(ContactDao.getNeedSyncCursor(app)));
    }

    @Test
    public void restoreAllBringsBackTheContactsWithTheirFields() throws Exception {
        run(0, R.id.dialog_btn2);
        resolver.delete(RawContacts.CONTENT_URI, null, null);
        assertEquals("", phoneContacts());

        // Row 1 with dialog_btn2 restores everything. The dump must match the three contacts with
        // all their numbers and the email.
        assertEquals("3-3", run(1, R.id.dialog_btn2));
        assertEquals(THREE, phoneContacts());
        assertEquals("成功同步3个联系人", dialogText(R.id.dialog_recover_contact_txtview));
        // the restored contacts count as backed up
        assertEquals(0, count(ContactDao.queryBySelection(app, "raw_id != 0 AND sync = 0")));
    }

    @Test
    public void restoreDifferenceBringsOnlyWhatIsMissing() throws Exception {
        run(0, R.id.dialog_btn2);
        // the account on a phone that has not synced yet and holds two of the three
        app.getSharedPreferences("global", 0).edit().putString("device_id", "second-phone").commit();
        resolver.delete(RawContacts.CONTENT_URI, RawContacts.DISPLAY_NAME_PRIMARY + " = ?", new String[] { "张三" });

        // Only the start of the result is checked; the dump then shows that 张三 came back.
        assertTrue(run(1, R.id.dialog_btn1).startsWith("3"));
        assertEquals(THREE, phoneContacts());
        // again, with nothing new: the screen keeps the count the server holds
        run(1, R.id.dialog_btn1);
        assertTrue(((TextView) screen.findViewById(R.id.contact_tx)).getText().toString().endsWith("云端已备份3个"));
    }

    @Test
    public void cancelStopsTheBackup() throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.lv);
        list.performItemClick(null, 0, 0);
        screen.progressDialog.findViewById(R.id.dialog_btn2).performClick();
        // The backup's start is taken before the cancel tap, which asks for a start of its own.
        Intent backup = shadowOf(app).getNextStartedService();
        screen.progressDialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(screen.progressDialog.isShowing());
        // The backup start is handed over after the cancel. startAndWait then hands over the
        // cancel's start, and the job ends with "4".
        service.withIntent(backup).startCommand(0, ++startId);
        assertEquals("4", startAndWait());
        assertTrue(DoingServiceActivity.getInstance().getRunning());

        // the server took nothing: restoring all adds no contact
        assertEquals("3-0", run(1, R.id.dialog_btn2));
        assertEquals(THREE, phoneContacts());
    }

    @Test
    public void duplicatesAreListedAndMergedIntoOne() throws Exception {
        // A second Bob whose first number differs from 13900000004 only by spaces, plus a number
        // of its own.
        addContact("Bob", "139 0000 0004", "13900000009");
        ((ListView) screen.findViewById(R.id.lv)).performItemClick(null, 2, 2);
        // Row 2 opened the merge list, which is built here from the intent the tap recorded.
        MergeContactsListActivity merge = Robolectric
                .buildActivity(MergeContactsListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // the two Bobs, which share a number, are listed
        TestServer.waitFor(() -> merge.mergedIds.size() == 2 && !merge.running);

        merge.mergeButton.performClick();
        // Waits for the dialog that follows the merge and holds the confirm button.
        TestServer.waitFor(() -> dialogText(R.id.merge_contact_recover_confirm_btn) != null);
        // One Bob remains and holds both numbers; the spaced copy of 13900000004 is not kept.
        assertEquals(THREE.replace("Bob: 13900000004", "Bob: 13900000004,13900000009"), phoneContacts());

        ShadowDialog.getLatestDialog().findViewById(R.id.merge_contact_recover_confirm_btn).performClick();
        // Confirming opens a screen that is asked to show the backup dialog.
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("showbackupdialog"));
    }

    @Test
    public void sameNamesWithoutANumberDoNotStopTheSearch() throws Exception {
        addContact("Bob", "13900000004");
        // Two Carols whose phone rows hold no number.
        insert(addContact("Carol"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, null);
        insert(addContact("Carol"), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, null);
        ((ListView) screen.findViewById(R.id.lv)).performItemClick(null, 2, 2);
        MergeContactsListActivity merge = Robolectric
                .buildActivity(MergeContactsListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // the two Bobs are listed; the Carols share no number
        TestServer.waitFor(() -> merge.mergedIds.size() == 2 && !merge.running);
    }

    @Test
    public void signedOutOrUnreachableShowsSignInOrRetry() throws Exception {
        // Signed out, a tap on the backup row opens the login screen.
        SyncSettings.setLoggedIn(false);
        ((ListView) screen.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        assertEquals(Login_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a session the server no longer knows: it sends the user to sign in
        SyncSettings.setLoggedIn(true);
        // An encrypt_user value the server does not accept, while the app still counts itself as
        // signed in.
        app.getSharedPreferences("global", 0).edit().putString("encrypt_user", "bm9ib2R5Om5vbmU=").commit();
        ((ListView) screen.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        screen.progressDialog.findViewById(R.id.dialog_btn2).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        // Turns the looper until the app starts the login screen.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Login_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Cancel stops the refused job, and its start is handed over too.
        screen.progressDialog.findViewById(R.id.dialog_cancel).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);

        // the server out of reach: the backup fails and offers a retry
        server.stop();
        // With the server stopped, the backup ends in "4", as a cancelled one does.
        assertEquals("4", run(0, R.id.dialog_btn2));
        assertEquals("备份失败", dialogText(R.id.retry_title));
    }
}
