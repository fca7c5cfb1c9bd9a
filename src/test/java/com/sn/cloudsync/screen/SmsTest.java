/*
 * Runs SMS backup and restore through SmsActivity, SmsListActivity and MessageSyncService under
 * Robolectric, checking what the user would see and what the phone and server end up holding.
 * setUp starts the server and the change-tracking SyncService, inserts three messages in two
 * threads, waits for tracking to record them, signs in and opens SmsActivity. Robolectric only
 * records the services a screen starts, so each test must call deliver() after every tap that
 * starts a service command. Tests then wait on dialog texts and check the shown counts, the rows
 * SmsSyncHelper still holds as unsynced, the restored messages and the history preference.
 */
package com.sn.cloudsync.screen;

import static com.sn.cloudsync.TestServer.pass;
import static com.sn.cloudsync.TestServer.shown;
import static com.sn.cloudsync.TestServer.waitForAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.sn.cloudsync.PhoneProviders;
import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.SmsSyncHelper;
import com.sn.cloudsync.service.MessageSyncService;
import com.sn.cloudsync.sync.MessageLoader;
import com.sn.cloudsync.tools.MHistorySharedPreference;
import com.sn.cloudsync.tools.ModifySharedPreference;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

/**
 * The SMS jobs from SmsActivity and SmsListActivity against the server stand-in, on the SMS
 * stand-in with SyncService tracking changes as on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "abc12345";
    private static final Uri SMS = Uri.parse("content://sms/");

    private Application app;
    private ContentResolver resolver;
    private CloudServer server;
    private ActivityController<SmsActivity> controller;
    private SmsActivity screen;
    private MessageSyncService service;
    /**
     * Id of the last command handed to the service: 1 for the one built in setUp, and deliver()
     * pre-increments it so later commands get 2, 3 and so on.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // Registers the phone providers before the resolver is taken, so the SMS, call and contact
        // URIs used below have something to answer them.
        PhoneProviders.register();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        server = TestServer.start(app);
        TestServer.freshStart();
        // SyncService must run before the messages are added so its observers see the inserts and
        // record them as unsynced.
        TestServer.startSyncService(app);
        // Two messages share this address and the third has its own, giving two threads.
        // backUp(threads, 2) after choose(threads, 0) relies on row 0 being this two-message
        // thread.
        addSms("+8613800000002", 1400000000000L, 1, "你好，明天见");
        addSms("+8613800000002", 1400000100000L, 2, "好的 see you");
        addSms("10086", 1400000200000L, 1, "余额 12.5 元");
        // Lets the tracking delay pass so all three inserts are recorded before any backup starts.
        pass(3000);
        TestServer.signIn(PHONE, PASSWORD);
        // Drops activities started so far, so the next started activity read is one that a later
        // tap opens.
        shadowOf(app).clearNextStartedActivities();
        controller = Robolectric.buildActivity(SmsActivity.class).setup();
        screen = controller.get();
        // SmsActivity's setup started MessageSyncService, and Robolectric does not run it, so the
        // service is built from that intent and given start id 1.
        service = Robolectric.buildService(MessageSyncService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, startId).get();
    }

    @After
    public void tearDown() {
        // Stops the server each test started, so the next setUp can start its own.
        server.stop();
    }

    /**
     * Type 1 and 2 are Android's inbox and sent message types; the columns match those that
     * messages() reads back.
     */
    private void addSms(String address, long date, int type, String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("date", date);
        sms.put("type", type);
        sms.put("body", body);
        resolver.insert(SMS, sms);
    }

    /** The phone's messages as "address date type body", oldest first. */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Ordering by date makes the list stable, so a restore can be compared with the list taken
        // before deletion. try-with-resources closes the cursor.
        try (Cursor c = resolver.query(SMS, new String[] { "address", "date", "type", "body" }, null, null, "date")) {
            while (c.moveToNext()) {
                messages.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2) + " " + c.getString(3));
            }
        }
        return messages;
    }

    /** Hands the service the command a screen started, as the phone does. */
    private void deliver() {
        // Reads the next intent a screen started and passes it on with a fresh start id, as the
        // system would.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
    }

    /** Taps a row of SmsActivity's list: 0 opens the threads, 1 restores. */
    private void tap(int row) {
        ((ListView) screen.findViewById(R.id.lv_sms)).performItemClick(null, row, row);
    }

    /**
     * Row 0 starts SmsListActivity. The list is built from that intent, and the service command
     * started in the meantime is then delivered.
     */
    private SmsListActivity openThreads() {
        tap(0);
        SmsListActivity threads = Robolectric.buildActivity(SmsListActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        deliver();
        return threads;
    }

    /** Ticks the thread in the given row. */
    private static void choose(SmsListActivity threads, int row) {
        // Ticking goes through the click on the row's R.id.linearlayout view, not through the
        // ListView's item click.
        threads.getListView().getChildAt(row).findViewById(R.id.linearlayout).performClick();
    }

    private void backUp(SmsListActivity threads, int count) throws Exception {
        // The action button starts the backup command, which deliver() hands to the service. The
        // wait ends once the dialog shows the success text for exactly count messages, so count
        // must equal the messages in the ticked threads: 2 for row 0 and 3 for all.
        threads.actionButton.performClick();
        deliver();
        waitForAsTimePasses(() -> app.getString(R.string.sync_message_successful, count).equals(shown(R.id.dialog_contact_message_txtview)));
    }

    /** The local and server counts SmsActivity shows once back in front. */
    private String counts() {
        // Pausing and resuming makes SmsActivity refresh its counts text, which is then read as
        // shown.
        controller.pause().resume();
        return screen.contactSmsView.getText().toString();
    }

    private int unsynced() {
        // Counts the rows SmsSyncHelper still lists as unsynced; the cursor is closed by the try.
        try (Cursor c = SmsSyncHelper.queryUnsynced(app)) {
            return c.getCount();
        }
    }

    @Test
    public void backUpChosenThreadsKeepsThemOnTheServer() throws Exception {
        SmsListActivity threads = openThreads();
        choose(threads, 0);
        backUp(threads, 2);
        // Only the last number differs between this check and the one after the second backup (2,
        // then 3), following what the server holds.
        assertEquals(String.format(app.getString(R.string.activity_data_tx1), 3, 3, 2), counts());
        // The last sync time is shown as "yyyy-MM-dd HH:mm".
        assertTrue(((TextView) screen.findViewById(R.id.synchronization_time)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Only the 10086 message, which was not in the ticked thread, is still unsynced.
        assertEquals(1, unsynced());

        threads.selectAllText.performClick();
        backUp(threads, 3);
        assertEquals(String.format(app.getString(R.string.activity_data_tx1), 3, 3, 3), counts());
        assertEquals(0, unsynced());
        // The history preference under key "2" keeps the value this backup leaves. The restore
        // tests wait for a different value.
        assertEquals("3004*3", MHistorySharedPreference.getPreferencesStringValue(app, "2"));
    }

    @Test
    public void restoreBringsTheMessagesBack() throws Exception {
        SmsListActivity threads = openThreads();
        threads.selectAllText.performClick();
        backUp(threads, 3);
        // Taken after the backup so the restored rows can be compared with them, dates, types and
        // bodies included.
        List<String> backedUp = messages();
        resolver.delete(SMS, null, null);
        // Lets tracking handle the deletions before the restore starts.
        pass(3000);
        tap(1);
        deliver();
        waitForAsTimePasses(() -> app.getString(R.string.sync_message_successful, 3).equals(shown(R.id.dialog_recover_message_txtview)));
        // The restore must bring back the same three messages in the same order, with nothing
        // doubled.
        assertEquals(backedUp, messages());
        assertEquals("3001*3", MHistorySharedPreference.getPreferencesStringValue(app, "2"));
        // "check" opens the phone's messages
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recover_check_btn).performClick();
        // This MIME type is the one Android's messaging app opens on.
        assertEquals("vnd.android-dir/mms-sms", shadowOf(app).getNextStartedActivity().getType());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheScreenDuringARestoreLeavesItAlone() throws Exception {
        SmsListActivity threads = openThreads();
        threads.selectAllText.performClick();
        backUp(threads, 3);
        resolver.delete(SMS, null, null);
        pass(3000);
        tap(1);
        deliver();
        // The screen is destroyed while the restore still runs in the service.
        controller.pause().stop().destroy();
        // The wait ends when the history preference shows that the restore finished, even though
        // no screen is left to show it.
        waitForAsTimePasses(() -> "3001*3".equals(MHistorySharedPreference.getPreferencesStringValue(app, "2")));
        assertEquals(3, messages().size());
        // No success dialog was created on the destroyed screen.
        assertNull(screen.successDialog);
        assertTrue(DoingServiceActivity.getInstance().getRunning());
    }

    @Test
    public void aBodyWithSpacesInItsHexIsRead() {
        // The space between the hex pairs and the \r before END:BODY are skipped, so "41 42" reads
        // as "AB".
        assertEquals("AB", MessageLoader.decodeBody("BEGIN:BODY", "BEGIN:BODY:41 42\rEND:BODY"));
    }

    @Test
    public void threadsThatComeTogetherCanBeShown() {
        SmsListActivity threads = openThreads();
        // Type 3 is Android's draft type, so the cursor holds the three non-draft messages when
        // the adapter is built.
        Cursor all = resolver.query(SMS, null, "type != 3", null, null);
        SmsThreadAdapter adapter = new SmsThreadAdapter(threads, R.layout.layout_sms_item, all, threads.handler);
        addSms("95555", 1400000300000L, 1, "a");
        addSms("95588", 1400000400000L, 1, "b");
        // After requery the cursor holds five rows. Position 4 exists only after the requery, and
        // getView must still build a view for it.
        all.requery();
        assertNotNull(adapter.getView(4, null, threads.getListView()));
    }

    @Test
    public void aNumberWithPlusStaysBackedUpWhenOtherMessagesCome() throws Exception {
        SmsListActivity threads = openThreads();
        choose(threads, 0);
        backUp(threads, 2);
        // A new message in the 10086 thread only. The +86 thread backed up above must not be
        // flagged again.
        addSms("10086", 1400000300000L, 1, "new");
        pass(3000);
        // only the 10086 thread is left to back up, and nothing is to be deleted on the server
        assertEquals(2, unsynced());
        // No backed-up message was deleted, so no deletion waits to go to the server.
        try (Cursor deletions = SmsSyncHelper.queryPendingSyncs(app)) {
            assertEquals(0, deletions.getCount());
        }
    }

    @Test
    public void aChangedMessageIsStillToBackUp() throws Exception {
        ContentValues later = new ContentValues();
        later.put("date", 1400000300000L);
        // Changes the date of the one 10086 message. Nothing was backed up in this test, so the
        // count must stay at 3, not rise to 4 or fall.
        resolver.update(SMS, later, "address = ?", new String[] { "10086" });
        pass(3000);
        assertEquals(3, unsynced());
    }

    @Test
    public void cancelStopsTheBackup() throws Exception {
        SmsListActivity threads = openThreads();
        choose(threads, 0);
        threads.actionButton.performClick();
        deliver();
        // The cancel click starts its own command, which the next deliver() passes to the service.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        deliver();
        // Thirty rounds of 20 ms real sleep and 100 ms of passed time give the background work
        // about 3 s of app time to stop.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            pass(100);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(DoingServiceActivity.getInstance().getRunning());
        // All three messages are still unsynced, so nothing from the cancelled backup was recorded
        // as done.
        assertEquals(3, unsynced());
    }

    @Test
    public void noThreadChosenSaysSo() {
        SmsListActivity threads = openThreads();
        // With no thread ticked the button is disabled. performClick still runs its listener,
        // which reaches the toast.
        assertFalse(threads.actionButton.isEnabled());
        threads.actionButton.performClick();
        assertEquals(app.getString(R.string.no_item_to_backup), ShadowToast.getTextOfLatestToast());
        // No service command was started, so there is nothing to deliver.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreachableServerOffersARetry() throws Exception {
        SmsListActivity threads = openThreads();
        // The server is stopped before the backup of row 1 starts, so the request cannot reach it
        // and the retry dialog appears.
        server.stop();
        choose(threads, 1);
        threads.actionButton.performClick();
        deliver();
        waitForAsTimePasses(() -> app.getString(R.string.retry_backup).equals(shown(R.id.retry_title)));
        assertTrue(DoingServiceActivity.getInstance().getRunning());
    }

    @Test
    public void signedOutOrSessionOverAsksToSignIn() throws Exception {
        // Overwrites the stored credentials with Base64 of "<userId>:wrong123", so the session
        // check during the backup fails and the login screen opens with loginOutOfTime set.
        ModifySharedPreference.commitStringSharedPreferences(app, "global", "encrypt_user",
                Base64.encodeToString((SyncSettings.getUserId() + ":wrong123").getBytes(), Base64.DEFAULT));
        SmsListActivity threads = openThreads();
        choose(threads, 0);
        threads.actionButton.performClick();
        deliver();
        waitForAsTimePasses(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(Login_Activity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("loginOutOfTime", false));

        // Once signed out, the restore tap goes straight to Login_Activity and starts no service
        // command.
        SyncSettings.setLoggedIn(false);
        shadowOf(app).clearNextStartedActivities();
        tap(1);
        assertEquals(Login_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
