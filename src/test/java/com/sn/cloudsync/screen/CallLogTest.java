/*
 * Runs CallLogActivity's backup and restore jobs end to end. Three calls are put in the call-log
 * provider before SyncService starts, then the user signs in and the screen is opened. Robolectric
 * only records the service starts the screen asks for, so each job is handed by hand to one
 * CallLogSyncService instance, with a rising start id. Results are read from the dialog text, the
 * phone's call log, the app's unsynced-records queries and the history preferences. Waits move the
 * looper clock, because the app's change tracking and its dialogs run on delayed posts.
 */
package com.sn.cloudsync.screen;

import static com.sn.cloudsync.TestServer.pass;
import static com.sn.cloudsync.TestServer.shown;
import static com.sn.cloudsync.TestServer.waitForAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.sn.cloudsync.PhoneProviders;
import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.CallsContract;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.CallLogDao;
import com.sn.cloudsync.http.SyncEngineManager;
import com.sn.cloudsync.service.CallLogSyncService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

/**
 * The call-log jobs from CallLogActivity against the server stand-in, on the call-log stand-in
 * with SyncService tracking changes as on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "abc12345";

    private Application app;
    private ContentResolver resolver;
    private CloudServer server;
    private CallLogActivity screen;
    private CallLogSyncService service;
    /**
     * Start ids rise with each delivered command, as the system numbers the starts of one service.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        PhoneProviders.register();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        server = TestServer.start(app);
        TestServer.freshStart();
        // calls made before the app's SyncService started
        addCall("10086", 1400000000000L, 30, Calls.INCOMING_TYPE);
        addCall("+8613800000002", 1400000100000L, 65, Calls.OUTGOING_TYPE);
        addCall("01088888888", 1400000200000L, 0, Calls.MISSED_TYPE);
        // Started after the three inserts, so it finds them as existing calls; the time that
        // passes next lets it record them before sign-in.
        TestServer.startSyncService(app);
        pass(3000);
        TestServer.signIn(PHONE, PASSWORD);
        // Drops the activities started during sign-in, so later reads see only what the screen
        // starts.
        shadowOf(app).clearNextStartedActivities();
        openScreen();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addCall(String number, long date, int duration, int type) {
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, number);
        call.put(Calls.DATE, date);
        call.put(Calls.DURATION, duration);
        call.put(Calls.TYPE, type);
        resolver.insert(Calls.CONTENT_URI, call);
    }

    /** Opens the screen, the phone creating the service it starts. */
    private void openScreen() {
        screen = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        // The screen asks for the service when it is created. That request is consumed here to
        // build the one service that every command goes to.
        service = Robolectric.buildService(CallLogSyncService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, startId).get();
    }

    /** Hands the service the command the screen started, as the phone does. */
    private void deliver() {
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
    }

    /** Taps a row of the screen's list: 0 backs up, 1 restores. */
    private void tap(int row) {
        ListView list = screen.findViewById(R.id.lv_calllog);
        // Clicks at position row with id row; no view is needed.
        list.performItemClick(null, row, row);
        deliver();
    }

    /** Starts a command no row sends (the changes forms), as the rows start theirs. */
    private void command(int syncCommand) {
        String sessionId = String.valueOf(System.currentTimeMillis());
        // The same session id goes to the manager and into the intent.
        SyncEngineManager.getInstance().setSessionId(sessionId);
        // Mirrors what a row does: command 1002 gets dialog kind 0 and list entry 1, and any other
        // command gets 1 and 2.
        screen.showProgressDialog(syncCommand == 1002 ? 0 : 1);
        screen.operationList.add(syncCommand == 1002 ? 1 : 2);
        Intent intent = new Intent(screen, CallLogSyncService.class);
        intent.putExtra("sync_command", syncCommand);
        intent.putExtra("session_id", sessionId);
        screen.startService(intent);
        deliver();
    }

    private String lastHistory() {
        // index points one past the latest entry, so with index "3" the entry under key "2" is
        // read. Entries read as command*count, such as "1000*3".
        int index = Integer.parseInt(MHistorySharedPreference.getPreferencesStringValue(app, "index"));
        return MHistorySharedPreference.getPreferencesStringValue(app, String.valueOf(index - 1));
    }

    /** The phone's calls as "number date duration type", oldest first. */
    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        // Sorted by date, so two lists compare in time order.
        try (Cursor c = resolver.query(Calls.CONTENT_URI, new String[] { Calls.NUMBER, Calls.DATE, Calls.DURATION,
                Calls.TYPE }, null, null, Calls.DATE)) {
            while (c.moveToNext()) {
                calls.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2) + " " + c.getInt(3));
            }
        }
        return calls;
    }

    private void backUpAll() throws Exception {
        tap(0);
        // The success text arrives through delayed posts, so time is moved on while waiting.
        waitForAsTimePasses(() -> app.getString(R.string.sync_calllog_successful, 3).equals(shown(R.id.dialog_contact_message_txtview)));
    }

    @Test
    public void backUpAllShowsTheCountTheServerHolds() throws Exception {
        backUpAll();
        // The same count, 3, fills all three places of the summary text.
        assertEquals(String.format(app.getString(R.string.activity_data_tx2), 3, 3, 3), screen.callLogText.getText().toString());
        // The last-sync time is shown as yyyy-MM-dd HH:mm.
        assertTrue(((TextView) screen.findViewById(R.id.synchronization_time)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("1000*3", lastHistory());
    }

    /** Clears the phone's call log and restores all of it from the server. */
    private void clearAndRestoreAll(int count) throws Exception {
        resolver.delete(Calls.CONTENT_URI, null, null);
        // Time passes so the deletions are recorded before the restore starts.
        pass(3000);
        tap(1);
        waitForAsTimePasses(() -> app.getString(R.string.sync_calllog_successful, count).equals(shown(R.id.dialog_recover_calllog_txtview)));
    }

    @Test
    public void restoreAllBringsTheCallsBack() throws Exception {
        backUpAll();
        List<String> backedUp = calls();
        clearAndRestoreAll(3);
        assertEquals(backedUp, calls());
        assertEquals("1001*3", lastHistory());
        // "check" opens the phone's call log
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recover_check_btn).performClick();
        assertEquals(Calls.CONTENT_URI, shadowOf(app).getNextStartedActivity().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backUpChangesSendsWhatChanged() throws Exception {
        backUpAll();
        resolver.delete(Calls.CONTENT_URI, Calls.NUMBER + " = ?", new String[] { "10086" });
        addCall("10010", 1400000300000L, 12, Calls.INCOMING_TYPE);
        // One deletion and one new call, both recorded before the changes backup runs.
        pass(3000);
        List<String> changed = calls();
        command(1002);
        waitForAsTimePasses(() -> app.getString(R.string.sync_calllog_successful, 1).equals(shown(R.id.dialog_contact_message_txtview)));
        // The history keeps the count the server holds after the change: three, as one call went
        // and one came.
        assertEquals("1002*3", lastHistory());
        // what the server now holds
        clearAndRestoreAll(3);
        assertEquals(changed, calls());
    }

    @Test
    public void restoreChangesBringsOnlyWhatChanged() throws Exception {
        backUpAll();
        // another phone of the same user backs up a new call
        String device = ModifySharedPreference.getPreferencesStringValue(app, "global", "device_id");
        ModifySharedPreference.commitStringSharedPreferences(app, "global", "device_id", "other-phone");
        addCall("10010", 1400000300000L, 12, Calls.INCOMING_TYPE);
        pass(3000);
        command(1002);
        waitForAsTimePasses(() -> app.getString(R.string.sync_calllog_successful, 1).equals(shown(R.id.dialog_contact_message_txtview)));
        // The device id is put back after the other phone's backup, before this phone restores.
        ModifySharedPreference.commitStringSharedPreferences(app, "global", "device_id", device);
        // Both are removed here. 10086 was deleted only on this phone, so the changes restore
        // leaves it out. 10010, sent by the other phone, comes back.
        resolver.delete(Calls.CONTENT_URI, Calls.NUMBER + " IN (?, ?)", new String[] { "10086", "10010" });
        pass(3000);
        List<String> expected = new ArrayList<>(calls());
        // 10010 has the latest date, so adding it at the end keeps the date order that calls()
        // returns.
        expected.add("10010 1400000300000 12 " + Calls.INCOMING_TYPE);
        command(1003);
        waitForAsTimePasses(() -> app.getString(R.string.sync_calllog_successful, 4).equals(shown(R.id.dialog_recover_calllog_txtview)));
        assertEquals(expected, calls());
        // 4 is what the server holds: the three calls first backed up plus the other phone's call.
        assertEquals("1003*4", lastHistory());
    }

    @Test
    public void aChangedCallIsStillToBackUp() throws Exception {
        ContentValues longer = new ContentValues();
        longer.put(Calls.DURATION, 31);
        // Nothing has been backed up yet, so all three calls, the changed one among them, must
        // still be unsynced once the update is recorded.
        resolver.update(Calls.CONTENT_URI, longer, Calls.NUMBER + " = ?", new String[] { "10086" });
        pass(3000);
        try (Cursor unsynced = new CallLogDao(app).queryUnsyncedRecords()) {
            assertEquals(3, unsynced.getCount());
        }
    }

    @Test
    public void aSentDeletionIsNotSentAgainWhenCallsChange() throws Exception {
        backUpAll();
        resolver.delete(Calls.CONTENT_URI, Calls.NUMBER + " = ?", new String[] { "10086" });
        pass(3000);
        // as the backup marks the deletion it sent, before the purge a little later
        try (Cursor deletion = CallLogDao.queryUnsyncedCalls(app)) {
            deletion.moveToFirst();
            // The deletion's id is taken from its first column and passed in the id array,
            // together with 1.
            CallLogDao.applyBatchUpdates(app, null, new String[] { deletion.getString(0) }, 1);
        }
        // A new call makes the change tracking run again, and that run must not bring the marked
        // deletion back as unsynced.
        addCall("10010", 1400000300000L, 12, Calls.INCOMING_TYPE);
        pass(3000);
        try (Cursor deletions = CallLogDao.queryUnsyncedCalls(app)) {
            assertEquals(0, deletions.getCount());
        }
    }

    @Test
    public void aFilteredQueryKeepsTheCallersSelection() {
        // The "status/0" path filters the app's call table, and the caller's selection narrows it
        // further to the one 10086 row.
        Uri fresh = Uri.withAppendedPath(CallsContract.CONTENT_URI, "status/0");
        try (Cursor c = resolver.query(fresh, null, "call_number = ?", new String[] { "10086" }, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void cancelStopsTheBackup() throws Exception {
        tap(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // The cancel tap starts another command, which is handed over here like any other.
        deliver();
        // There is no condition to wait on, so 30 rounds move about 3 seconds of looper time and
        // give the job's thread time to stop.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            pass(100);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(DoingServiceActivity.getInstance().getRunning());
        // no call was sent
        try (Cursor unsynced = new CallLogDao(app).queryUnsyncedRecords()) {
            assertEquals(3, unsynced.getCount());
        }
    }

    @Test
    public void unreachableServerOffersARetry() throws Exception {
        // The server is stopped before the tap, so the first request already fails.
        server.stop();
        tap(0);
        waitForAsTimePasses(() -> app.getString(R.string.retry_backup).equals(shown(R.id.retry_title)));
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(DoingServiceActivity.getInstance().getRunning());
    }

    @Test
    public void signedOutOrSessionOverAsksToSignIn() throws Exception {
        // the sync credential the server no longer takes
        ModifySharedPreference.commitStringSharedPreferences(app, "global", "encrypt_user",
                Base64.encodeToString((SyncSettings.getUserId() + ":wrong123").getBytes(), Base64.DEFAULT));
        tap(0);
        // peek leaves the intent in the queue for the next line to take.
        waitForAsTimePasses(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(Login_Activity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("loginOutOfTime", false));

        // Signed out, a tap opens the login screen without starting the service.
        SyncSettings.setLoggedIn(false);
        ((ListView) screen.findViewById(R.id.lv_calllog)).performItemClick(null, 0, 0);
        assertEquals(Login_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
