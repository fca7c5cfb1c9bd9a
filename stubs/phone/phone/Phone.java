/*
 * Plays the phone for the app: the start command of README.md. Not a test (surefire runs it only
 * when named: -Dtest=Phone). It starts the cloud server stand-in on this machine, registers the
 * phone-provider stand-ins, launches the app from its launcher entry (StartActivity) and does what
 * Android would: launches the activities and services the app starts, hands results back, runs the
 * main looper (which delivers broadcasts). After each step it prints the screen's visible text and
 * new toasts, and saves a PNG of the screen.
 *
 * -Dsteps="a; b; ...", each one of:
 *   tap:<view id or text>   a touch on the view (in the top dialog, else the screen)
 *   type:<view id>=<text>   sets the field's text
 *   back                    the Back key
 *   wait:<seconds>          lets the app run
 *   start                   the launcher icon again (after the app has ended)
 * and the phone's own, what its user does outside the app (the run begins with those that open the
 * list, then the launcher starts the app):
 *   contact:<name>/<number>[/<number>...]   a contact in the phone's contacts
 *   sms:<address>/<type>/<body>             a message (type 1 received, 2 sent), dated now
 *   call:<number>/<type>/<seconds>          a call (type 1 in, 2 out, 3 missed), dated now
 *   photo:<file>                            a copy of that image in the camera folder
 *   delete:contacts|sms|calls|photos        deletes all of that kind on the phone
 *   list:contacts|sms|calls|photos          prints what the phone holds of that kind
 *   accountapp:<phone>/<password>           installs the account app, holding that account
 * tap:<what>#<n> taps the n-th match (1 the first).
 * {server} in a step is the stand-in's host:port, {sms} the code in the last SMS it sent. Other options: -Dport (0: a free one),
 * -Dstate (server folder, target/cloudserver), -Dscreens (PNG folder, target/screens), -Dlog=true.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sn.cloudsync.PhoneProviders;
import com.sn.cloudsync.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import cloudserver.CloudServer;

/**
 * Each step goes through play: step acts on the app or on the providers, and settle runs the
 * looper and draws frames. Along the way, sweep turns the activities and services the app asked
 * for into controllers on the stack and in services, and show prints and pictures the top window.
 * These share the stack, the request codes and the services. An AppEnded anywhere among a step's
 * causes tears them all down instead of failing the run, and steps before the first app step go to
 * the phone before start is played once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** What System.exit becomes here: the app has ended. */
    static final class AppEnded extends SecurityException {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities, top first, with the request code each was started with. */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private File screens;
    private int shots;
    private int toastsShown;
    private int startId;
    private final StringBuilder printed = new StringBuilder();
    /** The steps that are the phone user's own, not touches on the app. */
    private static final Pattern PHONE_STEP = Pattern.compile("(contact|sms|call|photo|delete|list|accountapp):");

    @Test
    public void run() throws Exception {
        ShadowLog.stream = Boolean.getBoolean("log") ? System.out : null;
        PrintStream console = System.out;
        System.setOut(new PrintStream(console, true) {
            @Override
            public void println(String line) {
                console.println(line);
                synchronized (printed) {
                    printed.append(line).append('\n');
                }
            }
        });
        File state = new File(System.getProperty("state", "target/cloudserver"));
        CloudServer server = CloudServer.start(Integer.getInteger("port", 0), state);
        System.out.println("Server stand-in on " + server.address() + ", state in " + state);
        ShadowView.setUseRealViewAnimations(true); // they run as the frames are drawn
        screens = new File(System.getProperty("screens", "target/screens"));
        screens.mkdirs();
        for (File old : screens.listFiles((dir, name) -> name.matches("\\d+-\\w+\\.png"))) {
            old.delete(); // the last run's pictures
        }
        PhoneProviders.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 8 GB of storage, half of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
        // The graphics library's first file decode is made here, on the main thread: made first on one
        // of the app's threads, it aborts the process ("JniConstants: Class not found: java/nio/FloatBuffer").
        File warm = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(warm.getPath());
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit here only ends the app's steps by throwing AppEnded, while on
                // Android it kills the process.
                throw new AppEnded();
            }
        });
        try {
            boolean started = false;
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!started && !PHONE_STEP.matcher(step.trim()).lookingAt()) {
                    play("start");
                    started = true;
                }
                if (!step.isBlank()) {
                    play(step.trim().replace("{server}", server.address()).replace("{sms}", lastSms()));
                }
            }
            if (!started) {
                play("start");
            }
        } finally {
            System.setSecurityManager(null);
            System.setOut(console);
            server.stop();
        }
    }

    private void play(String step) throws Exception {
        System.out.println("\n> " + step);
        try {
            step(step);
            settle(step.startsWith("wait:") ? (long) (Double.parseDouble(step.substring(5)) * 1000) : 1000);
        } catch (RuntimeException e) {
            if (!ended(e)) {
                throw e;
            }
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
            sweep();
            for (ServiceController<? extends Service> c : services.values()) {
                c.destroy();
            }
            services.clear();
            System.out.println("== the app has ended ==");
            return;
        }
        show(step);
    }

    /** The phone receives the SMS the stand-in prints ("SMS to <phone>: ... <code>"). */
    private String lastSms() {
        String code = "";
        synchronized (printed) {
            Matcher m = Pattern.compile("SMS to \\S+: \\D*(\\d+)").matcher(printed);
            while (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }

    private static boolean ended(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof AppEnded) {
                return true;
            }
        }
        return false;
    }

    private void step(String step) throws Exception {
        if (step.equals("start")) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        } else if (step.equals("back")) {
            Dialog dialog = topDialog();
            for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null) {
                    dialog.dispatchKeyEvent(key);
                } else {
                    top().dispatchKeyEvent(key);
                }
            }
        } else if (step.startsWith("tap:")) {
            tap(find(step.substring(4)));
        } else if (step.startsWith("type:")) {
            String[] field = step.substring(5).split("=", 2);
            ((EditText) find(field[0])).setText(field[1]);
        } else if (PHONE_STEP.matcher(step).lookingAt()) {
            phoneStep(step.substring(0, step.indexOf(':')), step.substring(step.indexOf(':') + 1).split("/"));
        } else if (!step.startsWith("wait:")) {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private static final Uri SMS = Uri.parse("content://sms");

    private File camera() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /** What the phone's user does outside the app, through the phone's providers and files. */
    private void phoneStep(String kind, String[] args) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        switch (kind) {
            case "contact":
                long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
                for (int i = 0; i < args.length; i++) {
                    values.put(Data.RAW_CONTACT_ID, id);
                    values.put(Data.MIMETYPE,
                            i == 0 ? StructuredName.CONTENT_ITEM_TYPE : CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(i == 0 ? StructuredName.DISPLAY_NAME : CommonDataKinds.Phone.NUMBER, args[i]);
                    resolver.insert(Data.CONTENT_URI, values);
                    values.clear();
                }
                break;
            case "sms":
                values.put("address", args[0]);
                values.put("type", Integer.parseInt(args[1]));
                values.put("body", args[2]);
                values.put("date", System.currentTimeMillis());
                resolver.insert(SMS, values);
                break;
            case "call":
                values.put(Calls.NUMBER, args[0]);
                values.put(Calls.TYPE, Integer.parseInt(args[1]));
                values.put(Calls.DURATION, Integer.parseInt(args[2]));
                values.put(Calls.DATE, System.currentTimeMillis());
                resolver.insert(Calls.CONTENT_URI, values);
                break;
            case "photo":
                File from = new File(String.join("/", args));
                camera().mkdirs();
                Files.copy(from.toPath(), new File(camera(), from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                break;
            case "accountapp":
                TestServer.installAccountApp(app, args[0], args[1]);
                break;
            default:
                boolean delete = kind.equals("delete");
                String what = args[0];
                if (what.equals("photos")) {
                    File[] files = camera().listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (delete) {
                            file.delete();
                        } else {
                            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
                            System.out.println("  photo " + file.getName() + " " + file.length() + " bytes, SHA-1 "
                                    + HexFormat.of().formatHex(sha1));
                        }
                    }
                    break;
                }
                Uri uri = what.equals("contacts") ? Data.CONTENT_URI : what.equals("sms") ? SMS : Calls.CONTENT_URI;
                if (delete) {
                    resolver.delete(what.equals("contacts") ? RawContacts.CONTENT_URI : uri, null, null);
                    break;
                }
                String[] columns = what.equals("contacts") ? new String[] { Data.DISPLAY_NAME, Data.DATA1 }
                        : what.equals("sms") ? new String[] { "address", "type", "body" }
                        : new String[] { Calls.NUMBER, Calls.TYPE, Calls.DURATION };
                try (Cursor rows = resolver.query(uri, columns, what.equals("contacts") ? Data.MIMETYPE + " = ?" : null,
                        what.equals("contacts") ? new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE } : null, null)) {
                    while (rows.moveToNext()) {
                        StringBuilder line = new StringBuilder("  " + what);
                        for (int i = 0; i < columns.length; i++) {
                            line.append(' ').append(rows.getString(i));
                        }
                        System.out.println(line);
                    }
                }
        }
    }

    private Activity top() {
        return stack.getFirst().get();
    }

    /** The top activity's showing dialogs, top first. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !dialogs.contains(d) && !stack.isEmpty() && owner(d) == top()) {
                dialogs.add(d);
            }
        }
        return dialogs;
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private Dialog topDialog() {
        return dialogs().isEmpty() ? null : dialogs().get(0);
    }

    /** The windows on the screen, top first: showing dialogs, then the activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) {
            roots.add(d.getWindow().getDecorView());
        }
        if (!stack.isEmpty()) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * A view of the top window by id name or by its text, "#n" after it the n-th such view; list rows
     * out of sight are scrolled to.
     */
    private View find(String what) {
        Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(what);
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        what = nth.matches() ? nth.group(1) : what;
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        View root = windows().get(0);
        List<View> found = new ArrayList<>();
        find(root, id, what, found);
        if (found.size() < n && scrollTo(root, what)) {
            found.clear();
            find(root, id, what, found);
        }
        if (found.size() < n) {
            throw new IllegalArgumentException("nothing on the screen is " + what + (n > 1 ? " #" + n : ""));
        }
        return found.get(n - 1);
    }

    /** Adds the views on screen that are this id or show this text, in the order they are drawn. */
    private void find(View view, int id, String what, List<View> found) {
        if (!onScreen(view)) {
            return;
        }
        if (id != 0 ? view.getId() == id : what.equals(text(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), id, what, found);
            }
        }
    }

    private boolean scrollTo(View view, String what) {
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (texts(list.getAdapter().getView(i, null, list), false).contains(what)) {
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), what)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean onScreen(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    /** A finger's touch: down and up at the middle of the view's visible part. */
    private void tap(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(now, now, action, r.exactCenterX(), r.exactCenterY(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with this one, draws the frames (scrollers move
     * on draw) and does what Android does with what the app asked for; for at least the given time
     * and until no AsyncTask is running.
     */
    private void settle(long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            sweep();
            for (View root : windows()) {
                // a frame at the looper's time, as the phone's display draws it
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                        Bitmap.Config.ARGB_8888)));
            }
        } while (last < end + 60000 && (last < end
                || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0));
    }

    private void sweep() {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult started = stack.isEmpty() ? null
                    : shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                launch(started.intent, started.requestCode);
                changed = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    finished(c);
                    changed = true;
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                stopService(service.getComponent().getClassName());
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    stopService(c.get().getClass().getName());
                }
            }
        }
    }

    private void launch(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("(the app asks the phone for " + intent.toUri(0) + "; nothing here handles it)");
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            System.out.println("(the phone opens " + component.getClassName() + ")");
        }
        if (!stack.isEmpty()) {
            stack.getFirst().pause().stop();
        }
        // Every launch pushes a new instance on the stack, with intent flags and launch modes such
        // as singleTop or CLEAR_TOP left unread, unlike Android, which honours them. An activity
        // of another package is built in this process like the app's own.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(load(component.getClassName(), Activity.class), intent);
        stack.addFirst(c);
        requestCodes.put(c.get(), requestCode);
        c.setup();
    }

    /** A finished activity leaves; the one under it gets its result and comes back. */
    private void finished(ActivityController<? extends Activity> c) {
        boolean wasTop = stack.getFirst() == c;
        stack.remove(c);
        if (wasTop) {
            c.pause().stop();
        }
        c.destroy();
        Integer requestCode = requestCodes.remove(c.get());
        if (wasTop && !stack.isEmpty()) {
            if (requestCode != null && requestCode >= 0) {
                ShadowActivity finished = shadowOf(c.get());
                shadowOf(top()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            if (!top().isFinishing()) {
                stack.getFirst().restart().resume();
            }
        }
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls = load(intent.getComponent().getClassName(), Service.class);
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        // One start id counts across all services, while Android numbers the starts of each
        // service from 1 on its own.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(String name) {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(name)) {
                services.remove(cls).destroy();
            }
        }
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's visible text and the new toasts, and saves a picture of it. */
    private void show(String step) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== no screen ==");
            return;
        }
        List<View> roots = windows();
        View screen = roots.get(roots.size() - 1);
        System.out.println("== " + top().getClass().getSimpleName() + (roots.size() > 1 ? " (with a dialog)" : "") + " ==");
        for (int i = roots.size() - 1; i >= 0; i--) {
            for (String line : texts(roots.get(i), true)) {
                System.out.println((i < roots.size() - 1 ? "  | " : "  ") + line);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("  toast: " + (text != null ? text : texts(toast.getView(), false)));
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (int i = roots.size() - 2; i >= 0; i--) {
            View dialog = roots.get(i);
            canvas.drawColor(0x99000000);
            canvas.save();
            // Each dialog is centred on the screen whatever its window's gravity, unlike Android,
            // which places a dialog by its window's layout parameters.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        File png = new File(screens, String.format("%02d-%s.png", ++shots, top().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + png + ")");
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    /** The text of the views (only those on screen), one line each; fields show [text] or [(hint)]. */
    private static List<String> texts(View view, boolean onScreen) {
        List<String> lines = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE || (onScreen && !onScreen(view))) {
            return lines;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.add(field.length() > 0 ? "[" + field.getText() + "]" : "[(" + field.getHint() + ")]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lines.addAll(texts(((ViewGroup) view).getChildAt(i), onScreen));
            }
        }
        return lines;
    }
}
