/*
 * Exercises the file browser activity against a real folder under the app's files directory. setUp
 * writes one small file named one.jpg, builds the activity and lists the folder by typing its path
 * and tapping go. The helpers find a row by file name, long-press it and pick an action from the
 * item dialog, then type into the shared input field and confirm by tapping the positive button
 * and idling the main looper. Each test then checks the disk, the saved settings, or the result
 * intent of a tapped row.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.sn.cloudsync.activity.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The local file browser, started by an intent as nothing in the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFileBrowserTest {
    /**
     * Only the bytes' equality after a copy or move is checked, so a few bytes are enough.
     */
    private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };

    private File dir;
    private PhotoFileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // The folder sits inside the app's files directory, which Robolectric gives each test on
        // its own.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "browse");
        dir.mkdirs();
        Files.write(new File(dir, "one.jpg").toPath(), PHOTO);
        browser = Robolectric.buildActivity(PhotoFileBrowserActivity.class).setup().get();
        // The list must show the folder's entries before any test can look up a row.
        go(dir);
    }

    /** Types a path and taps the go button. */
    private void go(File folder) {
        browser.pathEdit.setText(folder.getPath());
        browser.findViewById(R.id.qry_button).performClick();
    }

    private int row(String name) {
        ListView list = browser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are path strings, and rows are matched by file name alone, so the
            // first row with that name wins.
            if (new File((String) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        // Throwing here turns a missing entry into a test failure, which lets a bare row(...) call
        // serve as an assertion.
        throw new AssertionError(name + " not listed");
    }

    /** Long-presses a row and picks copy (0), move (1), rename (2) or delete (3). */
    private void longPress(String name, int action) {
        ListView list = browser.getListView();
        // populateItems lays out the list's child views; without it getChildAt(row) would return
        // null.
        shadowOf(list).populateItems();
        int row = row(name);
        // The listener is called directly, with the row index passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // The action is picked by its index in the long-press dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Taps OK on the dialog on top. */
    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the next dialog or the refreshed list is in
        // place for the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the dialog's field, taps OK and confirms. */
    private void answer(String text) {
        browser.inputEdit.setText(text);
        // The first OK accepts the typed text and the second answers the confirmation that follows
        // it.
        ok();
        ok();
    }

    @Test
    public void createsCopiesRenamesMovesAndDeletes() throws Exception {
        File sub = new File(dir, "sub");
        // Menu.FIRST opens the new-item dialog, where the radio group chooses between a folder and
        // a file.
        shadowOf(browser).clickMenuItem(Menu.FIRST);
        browser.newRadioGroup.check(browser.newDirRadio.getId());
        answer("sub");
        assertTrue(sub.isDirectory());
        shadowOf(browser).clickMenuItem(Menu.FIRST);
        browser.newRadioGroup.check(browser.newFileRadio.getId());
        answer("note.txt");
        assertTrue(new File(dir, "note.txt").isFile());

        longPress("one.jpg", 0);
        // The copy's target folder is typed into the same input field that new names use.
        answer(sub.getPath());
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(sub, "one.jpg").toPath()));
        // the list now shows the folder copied to
        assertEquals(sub.getPath(), browser.pathEdit.getText().toString());
        // After a copy the browser lists the target folder, so one.jpg must be found there.
        row("one.jpg");

        // The list now shows sub, so the test goes back to dir before it long-presses entries
        // listed there.
        go(dir);
        longPress("note.txt", 2);
        answer("notes.txt");
        assertTrue(new File(dir, "notes.txt").isFile());
        longPress("notes.txt", 1);
        answer(sub.getPath());
        assertFalse(new File(dir, "notes.txt").exists());
        assertTrue(new File(sub, "notes.txt").isFile());

        go(dir);
        longPress("sub", 3);
        // Delete needs only a single confirmation, unlike the actions that take a typed answer.
        ok();
        assertFalse(sub.exists());
        // Deleting sub, with the copy inside it, must leave the original one.jpg in place.
        assertTrue(new File(dir, "one.jpg").isFile());
    }

    @Test
    public void aFolderWhoseCopyFailsIsNotMovedAway() throws Exception {
        File box = new File(dir, "box");
        box.mkdirs();
        Files.write(new File(box, "two.jpg").toPath(), PHOTO);
        go(dir);
        // a file is no folder to move into, so the child's copy fails
        longPress("box", 1);
        // The target is an existing file, so copying box's child into it cannot succeed.
        answer(new File(dir, "one.jpg").getPath());
        // The folder's content must still be where it was, with its bytes unchanged.
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(box, "two.jpg").toPath()));
    }

    @Test
    public void keepsItsTwoSettings() {
        // Menu.FIRST + 1 opens the settings dialog with its two check boxes.
        shadowOf(browser).clickMenuItem(Menu.FIRST + 1);
        browser.zoomCheck.setChecked(true);
        browser.openCheck.setChecked(true);
        ok();
        ok();
        // A newly built activity must read both boxes back as flags set to 1.
        PhotoFileBrowserActivity again = Robolectric.buildActivity(PhotoFileBrowserActivity.class).setup().get();
        assertEquals(1, again.zoomFlag);
        assertEquals(1, again.openFlag);
    }

    @Test
    public void returnsATappedImageAsFname() {
        ListView list = browser.getListView();
        shadowOf(list).populateItems();
        int row = row("one.jpg");
        // A plain tap, not a long-press, picks the file: the activity finishes with RESULT_OK and
        // returns the path under "fname".
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(new File(dir, "one.jpg").getPath(), shadowOf(browser).getResultIntent().getStringExtra("fname"));
    }
}
