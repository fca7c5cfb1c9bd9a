package com.sn.cloudsync;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivaro.account.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloudserver.CloudServer;

/**
 * Test setup: starts the server stand-in in-process on a free port, points the app's server-address
 * setting at it and keeps what it prints.
 */
public final class TestServer {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private TestServer() {
    }

    public static CloudServer start(Context context) throws IOException {
        synchronized (printed) {
            if (printed.size() == 0) {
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
        CloudServer server = CloudServer.start(0, Files.createTempDirectory("cloudserver").toFile());
        context.getSharedPreferences("global", Context.MODE_PRIVATE).edit()
                .putString("address", server.address()).commit();
        return server;
    }

    /** The last code the server printed for this phone number ("SMS to <phone>: ... <code>"). */
    public static String printedCode(String phone) {
        String code = null;
        synchronized (printed) {
            Matcher m = Pattern.compile("SMS to " + phone + ": \\D*(\\d+)").matcher(printed.toString());
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Installs the account-app stand-in in the package manager, holding one account. */
    public static void installAccountApp(Context context, String name, String password) {
        ComponentName app = new ComponentName("com.mivaro.account", LoginActivity.class.getName());
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(LoginActivity.ACTION_LOGIN));
        LoginActivity.addAccount(context, name, password);
    }
}
