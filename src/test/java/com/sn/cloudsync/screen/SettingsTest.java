/*
 * Drives the settings screen under Robolectric against a local server started fresh for each test,
 * tapping each of its list rows, 0 through 9, and following the activity or dialog each one opens.
 * The helpers build a set-up Setting_Activity, click either a row or its trailing button, and turn
 * the next started intent into a set-up screen of the expected class. setUp clears the logged-in
 * flag after starting the server, so every test begins signed out whatever the previous one left
 * behind, and tearDown stops the server. Update tests publish a release on the server first, then
 * poll for the dialog, because the version check answers asynchronously.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sn.cloudsync.AppExit;
import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.MHistorySharedPreference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;
import cloudserver.UpdateFeedback;

/** The settings screen's rows, each with the job it starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PHONE = "13800000003";

    /**
     * Robolectric's application for the test, used for shared preferences, string lookups and the
     * shadow that records which activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(app);
        SyncSettings.setLoggedIn(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new Setting_Activity through create, start and resume on every call, so a test that
     * signs in between two calls sees the screen rebuilt with the new account state.
     */
    private Setting_Activity settings() {
        return Robolectric.buildActivity(Setting_Activity.class).setup().get();
    }

    /** Taps the row of the settings list. */
    private Setting_Activity tap(int row) {
        // The click passes no view and uses the row as both position and id, so the list's
        // item-click listener has to work from the position alone.
        Setting_Activity settings = settings();
        ((ListView) settings.findViewById(R.id.lv_more)).performItemClick(null, row, row);
        return settings;
    }

    private View rowButton(Setting_Activity settings, int row) {
        // Unlike tap, this reaches the row's own iv_more child, which has its own click handler
        // (sign-out on row 0, the compress toggle on row 1); it needs the list laid out, which
        // settings() does by setting the activity up.
        return ((ListView) settings.findViewById(R.id.lv_more)).getChildAt(row).findViewById(R.id.iv_more);
    }

    private <T extends Activity> T next(Class<T> expected) {
        // Consumes the oldest started intent not yet read, so calls must follow the order in which
        // the screen launched activities; a missing intent fails here with an exception rather
        // than an assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The new screen is built with that intent, so any extras the settings screen put on it
        // reach it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The update dialog, once the version check has answered. */
    private Dialog updateDialog() throws Exception {
        // Requiring the OK button as well as a dialog keeps any other dialog that happens to be
        // latest from ending the wait.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_dialog) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInRowOpensLoginAndLogOutSignsOut() throws Exception {
        // Signed out, row 0 leads to the login screen.
        tap(0);
        next(Login_Activity.class);

        // Registering also signs the phone in, so the settings screen rebuilt next shows the
        // number in bigtv_more.
        TestServer.register(PHONE, "abc12345");
        Setting_Activity settings = settings();
        assertEquals(PHONE, ((TextView) settings.findViewById(R.id.bigtv_more)).getText().toString());
        // While signed in, row 0's button signs out: the flag is cleared, login_data in the
        // "global" preferences is emptied, and the login screen is started again.
        rowButton(settings, 0).performClick();
        assertFalse(SyncSettings.isLoggedIn());
        assertEquals("", app.getSharedPreferences("global", 0).getString("login_data", ""));
        next(Login_Activity.class);
    }

    @Test
    public void photoCompressToggles() {
        Setting_Activity settings = settings();
        // Each click flips contactpicture in "global"; the opposite defaults in the two reads make
        // either assertion fail if the key was never written.
        rowButton(settings, 1).performClick();
        assertTrue(app.getSharedPreferences("global", 0).getBoolean("contactpicture", false));
        rowButton(settings, 1).performClick();
        assertFalse(app.getSharedPreferences("global", 0).getBoolean("contactpicture", true));
    }

    @Test
    public void cloudStorageOpensOnceSignedIn() throws Exception {
        // Cloud storage needs an account: signed out, row 2 leads to login, and after registering
        // the same row opens CloudStorageActivity directly.
        tap(2);
        next(Login_Activity.class);
        TestServer.register(PHONE, "abc12345");
        tap(2);
        assertEquals(CloudStorageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateOffersTheNewerVersionAndSavesIt() throws Exception {
        // A 100000-byte file filled with 7s lets the saved download be compared byte for byte with
        // what the server served.
        File apk = File.createTempFile("new", ".apk");
        byte[] bytes = new byte[100000];
        Arrays.fill(bytes, (byte) 7);
        Files.write(apk.toPath(), bytes);
        // Version 9.9 is newer than the 1.0 that updateSaysWhenTheVersionIsTheSame publishes to
        // get the "same version" answer; false here, against true in the forced test, makes the
        // update optional.
        UpdateFeedback.release(server, "9.9", apk, false);
        // The download is written to external storage, which must be reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        tap(3);
        updateDialog().findViewById(R.id.button_ok_dialog).performClick();
        TestServer.waitForToast(app.getString(R.string.download_new_version_complete));
        // The completion toast is awaited before the file is read, so the write has finished.
        File saved = new File(Environment.getExternalStorageDirectory(), "download/SNCloudsyncphoneclient.apk");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + saved, install.getDataString());
    }

    @Test
    public void backOnTheDownloadStopsIt() throws Exception {
        File apk = File.createTempFile("new", ".apk");
        Files.write(apk.toPath(), new byte[100000]);
        UpdateFeedback.release(server, "9.9", apk, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are queued in tasks instead of being run, so the test chooses when and on
        // which thread each one runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        tap(3);
        // The first queued task is the version check; giving it its own thread leaves the test
        // thread free to poll for the dialog.
        new Thread(tasks.remove(0)).start();
        updateDialog().findViewById(R.id.button_ok_dialog).performClick();
        // The back key goes to the progress dialog before the download, the second queued task,
        // has run at all.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.progress) != null);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Run on the test thread only after back was pressed, the download must leave no file
        // behind.
        tasks.remove(0).run();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/SNCloudsyncphoneclient.apk").exists());
    }

    @Test
    public void updateSaysWhenTheVersionIsTheSame() throws Exception {
        // Publishing 1.0, the app's own version, makes the check answer with the new_version
        // toast.
        UpdateFeedback.release(server, "1.0", File.createTempFile("same", ".apk"), false);
        tap(3);
        TestServer.waitForToast(app.getString(R.string.new_version));
    }

    @Test
    public void cancellingAForcedUpdateEndsTheApp() throws Exception {
        // true marks the update forced: the dialog says the update is required, and cancelling it
        // must end the app, which AppExit.ends reports.
        UpdateFeedback.release(server, "9.9", File.createTempFile("new", ".apk"), true);
        tap(3);
        Dialog dialog = updateDialog();
        assertEquals(app.getString(R.string.need_force_select_update),
                ((TextView) dialog.findViewById(R.id.select_update_id)).getText().toString());
        assertTrue(AppExit.ends(() -> dialog.findViewById(R.id.button_cancel_dialog).performClick()));
    }

    @Test
    public void historyListsTheSyncsDoneAndClears() throws Exception {
        TestServer.register(PHONE, "abc12345");
        // The record saved last is listed first: the newest row, from "1001*5", shows
        // calllog_all_restore and a total of 5 items.
        MHistorySharedPreference.setRecordHistory(app, "2000*3");
        MHistorySharedPreference.setRecordHistory(app, "1001*5");
        tap(4);
        HistoryActivity history = next(HistoryActivity.class);
        assertEquals(2, history.historyList.getAdapter().getCount());
        View newest = history.historyList.getAdapter().getView(0, null, history.historyList);
        assertEquals(app.getString(R.string.calllog_all_restore),
                ((TextView) newest.findViewById(R.id.history_tx4)).getText().toString());
        assertEquals("共5项", ((TextView) newest.findViewById(R.id.history_tx3)).getText().toString());

        // Clearing asks for confirmation; after OK the adapter is removed, the clear button is
        // disabled and the stored index is back to "1".
        history.clearButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_history_ok_dialog).performClick();
        assertNull(history.historyList.getAdapter());
        assertFalse(history.clearButton.isEnabled());
        assertEquals("1", MHistorySharedPreference.getPreferencesStringValue(app, "index"));
    }

    @Test
    public void helpReopensTheGuideWhichBackJustCloses() {
        tap(5);
        // Opened from help, the guide has useHelp set and hides guide_button.
        SwitchActivity guide = next(SwitchActivity.class);
        assertTrue(guide.useHelp);
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.guide_button).getVisibility());
        // Back is sent as a full down and up press; the app must keep running while the guide
        // itself finishes.
        assertFalse(AppExit.ends(() -> {
            guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void questionsExpandToTheirAnswers() {
        tap(6);
        ExpandableListView questions = (ExpandableListView) next(CommonQuestionActivity.class).findViewById(R.id.elist);
        // Clicking group 0's header expands it; the answer is read from the adapter's child view,
        // so the list need not be laid out again.
        questions.performItemClick(questions.getChildAt(0), 0, 0);
        assertTrue(questions.isGroupExpanded(0));
        View answer = questions.getExpandableListAdapter().getChildView(0, 0, true, null, questions);
        assertEquals(app.getString(R.string.common_answer_1),
                ((TextView) answer.findViewById(R.id.answer_text)).getText().toString());
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        tap(7);
        FeedBackActivity feedback = next(FeedBackActivity.class);
        // The checks run in order: with no content the feedback_content toast appears, then 401
        // characters are too long, then "abc" is not an accepted contact; none of these attempts
        // reaches the server.
        feedback.contactInput.setText("12345");
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.feedback_content), ShadowToast.getTextOfLatestToast());
        feedback.contentInput.setText("a".repeat(401));
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.feedback_too_long), ShadowToast.getTextOfLatestToast());
        feedback.contentInput.setText("备份很好用");
        feedback.contactInput.setText("abc");
        feedback.submitButton.performClick();
        assertEquals(app.getString(R.string.is_not_email_or_qq), ShadowToast.getTextOfLatestToast());
        assertTrue(UpdateFeedback.received(server).isEmpty());

        // A digits-only contact is accepted and sent with a mail domain appended, type=1 and the
        // content; the screen finishes once it is sent.
        feedback.contactInput.setText("12345");
        feedback.submitButton.performClick();
        TestServer.waitFor(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        String received = UpdateFeedback.received(server).get(0);
        assertTrue(received, received.startsWith("type=1 from=12345@qq.com ") && received.endsWith(" content=备份很好用"));
    }

    @Test
    public void aboutShowsTheVersion() {
        tap(8);
        // The shown line must match the app's 1.0 version text exactly.
        AboutUsActivity about = next(AboutUsActivity.class);
        assertEquals("云同步Android版 V1.0（正式版）",
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void exitEndsTheApp() {
        // Row 9 asks for confirmation; OK ends the app and finishes the settings screen.
        Setting_Activity settings = tap(9);
        assertTrue(AppExit.ends(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button_history_ok_dialog).performClick()));
        assertTrue(settings.isFinishing());
    }
}
