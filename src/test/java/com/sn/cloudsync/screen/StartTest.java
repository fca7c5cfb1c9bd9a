/*
 * Checks where the launcher leads. start() runs StartActivity, advances the main looper 3 s for
 * its delayed step, and builds the activity it started from that intent after checking its class.
 * State saved in one step of a test decides the next start within that test: refusing the
 * disclaimer brings the guide back, and accepting it or completing an auto-login sign-in leads to
 * MainActivity. disclaimer() walks the guide to its last page and taps through it.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sn.cloudsync.AppExit;
import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

/** The launcher: guide and disclaimer on first use, the main screen after, auto sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app from its launcher screen and returns the screen it opens. */
    private <T extends Activity> T start(Class<T> expected) {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Advances the main looper 3 s so StartActivity's delayed step runs and starts the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(expected);
    }

    private <T extends Activity> T next(Class<T> expected) {
        // Fails unless the started activity is of the expected class. The screen is then built
        // from that intent so its extras reach it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private OtherActivity disclaimer() {
        SwitchActivity guide = start(SwitchActivity.class);
        // The third dot moves the guide to its last page. A down-then-up touch at (100, 100) on
        // switchLayout must then end the guide.
        guide.pageDots[2].performClick();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            guide.switchLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
        }
        assertTrue(guide.isFinishing());
        return next(OtherActivity.class);
    }

    @Test
    public void firstStartShowsGuideThenDisclaimer() {
        OtherActivity disclaimer = disclaimer();
        assertTrue(((TextView) disclaimer.findViewById(R.id.service_items_id)).getText().toString()
                .startsWith("云同步用户服务协议"));
    }

    @Test
    public void refusingEndsTheAppAndTheGuideComesAgain() {
        OtherActivity disclaimer = disclaimer();
        // The refuse click must satisfy AppExit.ends, and the disclaimer must finish.
        assertTrue(AppExit.ends(() -> disclaimer.findViewById(R.id.refuse_button).performClick()));
        assertTrue(disclaimer.isFinishing());
        // The next start opens the guide again, so refusing left first use unfinished.
        start(SwitchActivity.class);
    }

    @Test
    public void acceptingOpensTheMainScreenWhereTheNextStartGoes() {
        OtherActivity disclaimer = disclaimer();
        disclaimer.findViewById(R.id.accept_button).performClick();
        assertTrue(disclaimer.isFinishing());
        next(MainActivity.class);
        // After acceptance, a fresh start goes straight to MainActivity.
        start(MainActivity.class);
    }

    @Test
    public void nextStartSignsInByItselfAfterAutoLogin() throws Exception {
        // Only this test needs the server; it is stopped in finally even when an assertion fails.
        CloudServer server = TestServer.start(app);
        SyncSettings.setLoggedIn(false);
        try {
            TestServer.register("13800000002", "abc12345");
            Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
            login.mailboxEdit.setText("13800000002");
            login.passwordEdit.setText("abc12345");
            login.autoLoginCheckBox.setChecked(true);
            login.findViewById(R.id.login).performClick();
            // Login finishes only after the server accepts the account registered above.
            TestServer.waitFor(login::isFinishing);
            SyncSettings.setLoggedIn(false); // the app ends
            // Marks first use as done so the launcher opens MainActivity rather than the guide.
            app.getSharedPreferences("global", 0).edit().putBoolean("isfirstlogin", false).commit();

            MainActivity main = start(MainActivity.class);
            TextView user = (TextView) main.findViewById(R.id.suning_username);
            // The account name appears only after the app has signed in on its own from the saved
            // auto-login.
            TestServer.waitFor(() -> "13800000002".equals(user.getText().toString()));
            assertTrue(SyncSettings.isLoggedIn());
        } finally {
            server.stop();
        }
    }
}
