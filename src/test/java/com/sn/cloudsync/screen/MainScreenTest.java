/*
 * Drives the main screen in Robolectric through one fully set-up MainActivity per test, then
 * checks the results in the shadow application, the "global" shared preferences and the shadow
 * dialogs. The tile test clicks each tile in turn and advances the main looper before reading the
 * started activity. The address test edits the address through the title's dialog and then
 * rebuilds the screen. The Back test walks the quit dialog twice: first cancel, then OK, with the
 * OK click wrapped in AppExit.ends.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sn.cloudsync.AppExit;
import com.sn.cloudsync.activity.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: its tiles, the server-address dialog and Back's quit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly set-up
     * activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void eachTileOpensItsScreen() {
        // Each row holds a tile's view id, the activity that tile must start, and the label
        // expected beside it.
        Object[][] tiles = { { R.id.lefttop, ContactActivity.class, "联系人" },
                { R.id.righttop, CallLogActivity.class, "通话记录" }, { R.id.leftdown, SmsActivity.class, "短信" },
                { R.id.rightdown, PictureActivity.class, "照片" } };
        for (Object[] tile : tiles) {
            // the word on the tile
            ViewGroup frame = (ViewGroup) main.findViewById((Integer) tile[0]).getParent();
            // The label is read as the second child (index 1) of the tile's parent frame, so
            // changing that layout's child order breaks this check.
            assertEquals(tile[2], ((TextView) frame.getChildAt(1)).getText().toString());
            main.findViewById((Integer) tile[0]).performClick();
            // The start does not happen at click time, so a second of simulated time is run on the
            // main looper first; without it getNextStartedActivity would find nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // getNextStartedActivity consumes the recorded intent, so each loop pass sees only the
            // activity started by its own tile.
            assertEquals(((Class<?>) tile[1]).getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void titleOpensTheServerAddressDialogWhichSavesIt() {
        // Setup alone must already have stored an address under "address", before the dialog is
        // ever opened.
        assertEquals("sync-server.example", app.getSharedPreferences("global", 0).getString("address", null));
        main.findViewById(R.id.main_tx0).performClick();
        EditText address = (EditText) main.ipDialog.findViewById(R.id.ip_edit);
        assertEquals("sync-server.example", address.getText().toString());
        address.setText("cloud.example:8080");
        // The dialog's button both saves the edited text and closes the dialog, as the next two
        // checks show.
        main.ipDialog.findViewById(R.id.ip_btn).performClick();
        assertFalse(main.ipDialog.isShowing());
        assertEquals("cloud.example:8080", app.getSharedPreferences("global", 0).getString("address", null));

        // a new start keeps the saved address
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second activity's setup must not overwrite an address that is already saved.
        assertEquals("cloud.example:8080", app.getSharedPreferences("global", 0).getString("address", null));
    }

    @Test
    public void backAsksBeforeQuitting() {
        // A full down and up pair is sent, and the screen must stay open with a dialog shown
        // instead.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        Dialog quit = ShadowDialog.getLatestDialog();
        quit.findViewById(R.id.button_history_cancel_dialog).performClick();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        // Only a down event is sent this time; the OK click below goes to whichever dialog is
        // latest.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // AppExit.ends must return true for the OK click, and the activity must then be finishing.
        assertTrue(AppExit.ends(
                () -> ShadowDialog.getLatestDialog().findViewById(R.id.button_history_ok_dialog).performClick()));
        assertTrue(main.isFinishing());
    }
}
