/*
 * Exercises registration, sign-in, password reset and sign-out against a local server, through
 * Login_Activity, Register_Activity, ForgetPassword_Activity and the LoginTool and
 * AccountRequester classes they use. Each test starts a server, clears the logged-in flag and sets
 * up a fresh login screen; register() creates the account and clears the flag again, so the test
 * then plays a later start of the app with the account already on the server. Results are read
 * from SyncSettings, shared preferences, toasts and message codes posted to a main-looper handler,
 * with TestServer.waitFor polling because requests complete on background threads. tearDown stops
 * the server.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.mivaro.account.LoginActivity;
import com.mivaro.accountmanager.AccountRequester;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.util.HttpClientUtils;
import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

/** Sign-in from Login_Activity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "abc12345";

    private Application app;
    private CloudServer server;
    /**
     * The login screen set up for each test; several TestServer helpers are given it as the screen
     * to start from.
     */
    private Login_Activity login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        SyncSettings.setLoggedIn(false);
        login = Robolectric.buildActivity(Login_Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Registers PHONE with the printed code; registering signs in, then a new start is played. */
    private void register() throws Exception {
        TestServer.register(login, PHONE, PASSWORD);
        // Clearing the flag after registering leaves an account the server knows but no session on
        // the phone.
        SyncSettings.setLoggedIn(false);
    }

    @Test
    public void registerWithPrintedCodeSignsIn() throws Exception {
        // sendCode fills the registration form and asks for a code; the server prints it, and
        // printedCode reads it back by phone number.
        Register_Activity register = TestServer.sendCode(login, PHONE, PASSWORD);
        TestServer.enterCode(register, TestServer.printedCode(PHONE));
        TestServer.waitFor(register::isFinishing);
        assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        assertTrue(SyncSettings.isLoggedIn());
        // The saved encrypt_user value must map to the same user the server holds, because the
        // sync requests send it.
        assertEquals(server.accounts.userId(PHONE), SyncSettings.getUserId());
        // the credential the sync header sends: a new user can back up at once
        assertEquals(server.accounts.userId(PHONE), server.accounts.userOfCredential(
                ModifySharedPreference.getPreferencesStringValue(app, "global", "encrypt_user")));
        // Success closes the login screen as well as the registration screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void resendingTheCodeWaitsForTheNewCode() throws Exception {
        Register_Activity register = TestServer.sendCode(login, PHONE, PASSWORD);
        String first = TestServer.printedCode(PHONE);
        TestServer.pass(121000);
        // The toast record is reset so the checks below only see toasts shown after the second
        // code was requested.
        ShadowToast.reset();
        register.findViewById(R.id.register_obtain_verification_code).performClick();
        // Waits until the server has printed a different code and no AsyncTask is still active, so
        // the resend has fully finished before anything is checked.
        TestServer.waitFor(() -> !first.equals(TestServer.printedCode(PHONE))
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // A further 100 ms gives any late result a chance to show; neither a success toast nor
        // finishing may happen before the new code is entered.
        TestServer.pass(100);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.register_success)));
        assertFalse(register.isFinishing());
        TestServer.enterCode(register, TestServer.printedCode(PHONE));
        TestServer.waitFor(register::isFinishing);
        assertTrue(SyncSettings.isLoggedIn());
    }

    /** A handler on the main looper that keeps the codes an account request posts. */
    private static Handler codes(List<Integer> codes) {
        // Bound to the main looper, so codes are added on that thread in the order they were
        // posted, while the test polls the same list.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
    }

    @Test
    public void accountRequestsReportALogOutAndADroppedReply() throws Exception {
        register();
        // the phone has no account service to bind to
        shadowOf(app).declareActionUnbindable("com.mivaro.account.services.AccountManager");
        // One list collects the codes of both requests below, so each wait looks for its own code.
        List<Integer> codes = new ArrayList<>();
        new AccountRequester(app, 2, false, false).startRequestWithCookies(null, URI.create("http://"
                + server.address() + "/cloud-api/user/synclogout?userId=" + server.accounts.userId(PHONE)),
                codes(codes), null, false, true);
        TestServer.waitFor(() -> codes.contains(4194312));

        // a server that closes the connection in the middle of a reply
        try (ServerSocket socket = new ServerSocket(0)) {
            // The thread reads one request, then declares a 100-byte body but sends only 12 bytes
            // of it before closing, so the reply ends early.
            new Thread(() -> {
                try (Socket s = socket.accept()) {
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"errorCode\"".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            // The port was picked by the system when the socket was opened with 0, and is read
            // back here.
            new AccountRequester(app, 2, false, false).startRequest(null,
                    URI.create("http://localhost:" + socket.getLocalPort() + "/"), codes(codes));
            // The try block keeps the listening socket open until 4194305 has arrived.
            TestServer.waitFor(() -> codes.contains(4194305));
        }
    }

    @Test
    public void logInThenLogOut() throws Exception {
        register();
        // logIn goes through the login form with the registered password; the toast and flag are
        // checked after it returns.
        TestServer.logIn(PHONE, PASSWORD);
        assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(SyncSettings.isLoggedIn());

        // the settings screen's logout row
        new LoginTool(app).startLogin(false, false, "http://" + server.address()
                + "/cloud-api/user/synclogout?userId=" + SyncSettings.getUserId());
        // Sign-out has finished once account_status turns false; the true defaults make a missing
        // key fail, as with is_auto_login below.
        TestServer.waitFor(() -> !app.getSharedPreferences("account_status_info", 0).getBoolean("account_status", true));
        assertEquals(null, SyncSettings.getUserId());
        assertFalse(app.getSharedPreferences("global", 0).getBoolean("is_auto_login", true));
    }

    @Test
    public void wrongCodeAndWrongPasswordShowTheAppsErrors() throws Exception {
        Register_Activity register = TestServer.sendCode(login, PHONE, PASSWORD);
        String code = TestServer.printedCode(PHONE);
        // Chooses a code certain to differ from the printed one, so the wrong-code toast must
        // appear; the right code then completes registration.
        TestServer.enterCode(register, code.equals("123456") ? "654321" : "123456");
        TestServer.waitForToast("手机验证码错误！");
        TestServer.enterCode(register, code);
        TestServer.waitFor(register::isFinishing);
        SyncSettings.setLoggedIn(false);

        // A wrong password shows login_password_error and leaves the screen open and signed out.
        Login_Activity screen = TestServer.tapLogIn(PHONE, "wrong123");
        TestServer.waitForToast(app.getString(R.string.login_password_error));
        assertFalse(SyncSettings.isLoggedIn());
        assertFalse(screen.isFinishing());

        // auto log-in with a saved password that no longer holds
        ShadowToast.reset();
        // Stores wrong123 for the phone, so the automatic login that follows has only that
        // password to use.
        GlobalTool.compareAuthority(app, null, PHONE, "wrong123");
        new LoginTool(screen).startLogin(true, true, null);
        TestServer.waitForToast(app.getString(R.string.login_password_error));
        assertFalse(SyncSettings.isLoggedIn());
    }

    @Test
    public void autoLoginUsesSavedCredentials() throws Exception {
        register();
        List<Integer> messages = new ArrayList<>();
        LoginTool tool = new LoginTool(login);
        // The tool posts its messages to this handler; the test waits for 49 among them before
        // checking the session.
        tool.setHandler(codes(messages));
        tool.startLogin(true, true, null);
        TestServer.waitFor(() -> messages.contains(49));
        assertTrue(SyncSettings.isLoggedIn());
        assertEquals(server.accounts.userId(PHONE), SyncSettings.getUserId());
    }

    @Test
    public void forgottenPasswordIsResetWithItsCode() throws Exception {
        register();
        // A new login screen is built after registering; its forget_password link starts
        // ForgetPassword_Activity, which is then built from that intent.
        login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        ForgetPassword_Activity forget = Robolectric
                .buildActivity(ForgetPassword_Activity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) forget.findViewById(R.id.forget_account)).setText(PHONE);
        forget.findViewById(R.id.forget_obtain_code).performClick();
        // The printed code is read only after the sent toast, so it is the reset code.
        TestServer.waitForToast("验证码已发送，请查收短信！");
        ((EditText) forget.findViewById(R.id.forget_active_code)).setText(TestServer.printedCode(PHONE));
        ((EditText) forget.findViewById(R.id.forget_new_password)).setText("new+12345");
        ((EditText) forget.findViewById(R.id.forget_password_verify)).setText("new+12345");
        forget.findViewById(R.id.forget_submit).performClick();
        TestServer.waitFor(forget::isFinishing);

        // Logging in with the new password shows the reset took effect on the server.
        TestServer.logIn(PHONE, "new+12345");
        assertTrue(SyncSettings.isLoggedIn());
    }

    @Test
    public void signInGoesThroughTheAccountApp() throws Exception {
        register();
        // With the account app installed and knowing the credentials, canUseAccountLogin is true
        // and startActivityForLogin sends the request to it.
        TestServer.installAccountApp(app, PHONE, PASSWORD);
        assertTrue(AccountUtils.canUseAccountLogin(app));
        LoginTool.startActivityForLogin(login);
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        // Built from the request intent, the account app signs in and finishes with a result
        // intent, which is read next.
        LoginActivity accountApp = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        TestServer.waitFor(accountApp::isFinishing);
        Intent answer = shadowOf(accountApp).getResultIntent();
        assertTrue(answer.getBooleanExtra("isLoginSuccess", false));

        // what the screens that asked for it do with the answer (Setting_Activity.onActivityResult)
        LoginTool.doLogin(app, "0", answer.getStringExtra("request_result"), answer.getBooleanExtra("isAutoLogin", true), null);
        // doLogin stores the session from request_result, and the cookies carried in the answer
        // are stored separately; the checks below need both.
        SyncSettings.setCookieStore(HttpClientUtils.getCookieStore(answer));
        assertTrue(SyncSettings.isLoggedIn());
        assertEquals(server.accounts.userId(PHONE), SyncSettings.getUserId());
        assertFalse(SyncSettings.getCookieStore().getCookies().isEmpty());
    }
}
