/*
 * Shared steps for the app's screen tests, run on Robolectric's main looper. start launches an
 * in-process CloudServer with its own temporary directory and writes its address into the app's
 * preferences. It also tees System.out into a buffer, from which printedCode later takes
 * verification codes. The sign-in helpers drive the real Login_Activity and Register_Activity:
 * Robolectric only records the intents the screens start, so each next screen is built from them.
 * Requests finish off the main thread, so every wait turns the main looper in rounds until a
 * condition holds or 500 rounds pass.
 */
package com.sn.cloudsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaro.account.LoginActivity;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.screen.DoingServiceActivity;
import com.sn.cloudsync.screen.Login_Activity;
import com.sn.cloudsync.screen.Register_Activity;
import com.sn.cloudsync.service.SyncService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

/**
 * Test setup: starts the server stand-in in-process on a free port, points the app's server-address
 * setting at it and keeps what it prints. Also the steps the tests share: a fresh start of the app,
 * registering and logging in through the app's screens, and waiting on the main looper.
 */
public final class TestServer {
    /**
     * Everything printed to System.out since the first start, kept for the whole JVM run and never
     * reset. Server threads write into it, so every read and write holds its monitor.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private TestServer() {
    }

    public static CloudServer start(Context context) throws IOException {
        synchronized (printed) {
            // The tee is installed only once. The marker line printed right after goes through it,
            // so the buffer is never empty again and later starts skip this block instead of
            // wrapping the wrapper.
            if (printed.size() == 0) {
                // The current stream is captured so each byte still reaches the console as well as
                // the buffer.
                PrintStream out = System.out;
                System.setOut(new PrintStream(new OutputStream() {
                    @Override
                    public void write(int b) {
                        out.write(b);
                        synchronized (printed) {
                            printed.write(b);
                        }
                    }
                }, true));
                System.out.println("server stand-in output follows");
            }
        }
        // Each start gets a new temporary directory, so one test's server never reads files an
        // earlier one wrote there.
        CloudServer server = CloudServer.start(0, Files.createTempDirectory("cloudserver").toFile());
        // commit writes synchronously, so the address is in place before any screen or service
        // reads it.
        context.getSharedPreferences("global", Context.MODE_PRIVATE).edit()
                .putString("address", server.address()).commit();
        return server;
    }

    /** The last code the server printed for this phone number ("SMS to <phone>: ... <code>"). */
    public static String printedCode(String phone) {
        String code = null;
        synchronized (printed) {
            // \\D* skips the words between the colon and the first run of digits, which is
            // captured; the phone is put into the pattern as given.
            Matcher m = Pattern.compile("SMS to " + phone + ": \\D*(\\d+)").matcher(printed.toString());
            // Every match is walked and the last one kept, so a later code wins: "SMS to 5: code
            // 11" followed by "SMS to 5: code 22" yields "22". With no match the result stays
            // null.
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // idle runs only tasks already due and leaves the looper clock where it is, so delayed
        // posts stay pending.
        waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    public static void waitForAsTimePasses(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the clock 100 ms, so the full 500 rounds cover about 50 seconds of
        // looper time.
        waitFor(condition, () -> pass(100));
    }

    private static void waitFor(BooleanSupplier condition, Runnable turn) throws InterruptedException {
        // Up to 500 rounds, each a 20 ms sleep so background threads can post, then one turn of
        // the looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            turn.run();
        }
        // Checked again after the loop, so a condition met on the very last turn still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets the given time pass on the main looper (the app's change observers wait 3 seconds). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the latest toast to say this. */
    public static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of a view in the dialog on top. */
    public static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the dialog lacks the view; the cast assumes the id
        // names a TextView.
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** As a fresh start of the app: signed out, no task under way. */
    public static void freshStart() {
        // Both are static settings that can outlive a test in the same JVM, so tests reset them
        // here. Running set to true is also the state the tests check after a job ends.
        SyncSettings.setLoggedIn(false);
        DoingServiceActivity.getInstance().setRunning(true);
    }

    /** Starts SyncService, which tracks the phone's changes, as the phone does at launch and at boot. */
    public static void startSyncService(Context context) {
        Robolectric.buildService(SyncService.class, new Intent(context, SyncService.class)).create().startCommand(0, 1);
    }

    /**
     * Registers the number and logs in with it through the app's screens, a new start of the app
     * between the two; the app keeps the user id and sync credential.
     */
    public static void signIn(String phone, String password) throws InterruptedException {
        register(phone, password);
        // register leaves the app signed in; clearing the flag makes the login screen run as it
        // would after a restart.
        SyncSettings.setLoggedIn(false);
        logIn(phone, password);
    }

    /** Registers the number from a new login screen, with the code the server printed; registering signs it in. */
    public static void register(String phone, String password) throws InterruptedException {
        register(Robolectric.buildActivity(Login_Activity.class).setup().get(), phone, password);
    }

    /** Registers the number from this login screen with the code the server printed; registering signs it in. */
    public static void register(Login_Activity login, String phone, String password) throws InterruptedException {
        Register_Activity register = sendCode(login, phone, password);
        // The code is read only after sendCode's wait, once the app has moved on to the code step.
        enterCode(register, printedCode(phone));
        waitFor(register::isFinishing);
    }

    /**
     * Opens the register screen from the login screen and asks the server for a code; returns the
     * register screen once it asks for the code.
     */
    public static Register_Activity sendCode(Login_Activity login, String phone, String password)
            throws InterruptedException {
        login.findViewById(R.id.register).performClick();
        // The tap only records the intent. Building the register screen from it also takes it off
        // the queue of started activities.
        Register_Activity register = Robolectric.buildActivity(Register_Activity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        type(register, R.id.input_cellphone_number, phone);
        type(register, R.id.input_origial_password, password);
        type(register, R.id.input_new_password, password);
        register.findViewById(R.id.activity_register).performClick();
        // Waits until the code field can be found; the wait turns the main looper, so the server's
        // answer can reach the screen.
        waitFor(() -> register.findViewById(R.id.register_message_verification_code) != null);
        return register;
    }

    /** Enters the code on the register screen and completes the registration. */
    public static void enterCode(Register_Activity register, String code) {
        type(register, R.id.register_message_verification_code, code);
        register.findViewById(R.id.activity_complete_regist).performClick();
    }

    /** Logs in from a new login screen and waits for it to close. */
    public static void logIn(String phone, String password) throws InterruptedException {
        Login_Activity login = tapLogIn(phone, password);
        waitFor(login::isFinishing);
    }

    /** Fills in a new login screen and taps log in; returns the screen without waiting for the answer. */
    public static Login_Activity tapLogIn(String phone, String password) {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        type(login, R.id.mailbox_cellnumber, phone);
        type(login, R.id.input_password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Installs the account-app stand-in in the package manager, holding one account. */
    public static void installAccountApp(Context context, String name, String password) {
        ComponentName app = new ComponentName("com.mivaro.account", LoginActivity.class.getName());
        // addActivityIfNotPresent keeps repeated installs from adding the activity twice; the
        // filter lets an intent with ACTION_LOGIN resolve to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(LoginActivity.ACTION_LOGIN));
        LoginActivity.addAccount(context, name, password);
    }
}
