/*
 * Runs photo backup and restore end to end in Robolectric against a CloudServer that TestServer
 * starts with a fresh, registered and signed-in account. setUp writes three random-noise PNGs into
 * the camera folder on external storage, opens the picture screen through the main screen's tile,
 * and starts PhotosSyncService once with no command. Robolectric only records service starts, so
 * after every step that starts a service the test builds that service from the recorded intent
 * (passed through a Parcel) and delivers its start command itself. Work that talks to the server
 * runs on the app's threads, so the tests poll with TestServer.waitFor. The server is stopped
 * after every test.
 */
package com.sn.cloudsync.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.common.UploadPart;
import com.sn.cloudsync.service.PhotoDownloadService;
import com.sn.cloudsync.service.PhotoFileUploadService;
import com.sn.cloudsync.service.PhotosSyncService;
import com.sn.cloudsync.tools.HttpClientImage;
import com.sn.cloudsync.tools.HttpDownloadImage;
import com.sn.cloudsync.tools.PhotoAsyncDownload;
import com.sn.cloudsync.tools.PhotoAsyncFileUtil;
import com.sn.cloudsync.tools.PhotoFileList;
import com.sn.cloudsync.tools.PhotoLocalImageLoader;
import com.sn.cloudsync.tools.PhotoMovieAdapter;
import com.sn.cloudsync.tools.PhotoRestoreMovieAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;

/** Photo backup and restore from the picture screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * These credentials are registered and then used to sign in before each test.
     */
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "abc12345";

    private Application app;
    private CloudServer server;
    private File camera;
    /** the photos' bytes as they were put in the camera folder */
    private final Map<String, byte[]> photos = new HashMap<>();
    /**
     * The picture screen's controller is kept so tests can stop it while another screen covers it
     * and restart it afterwards.
     */
    private ActivityController<PictureActivity> picturesScreen;
    private PictureActivity pictures;
    /**
     * Later start commands go to this same service instance, so the service keeps what earlier
     * commands gave it.
     */
    private ServiceController<PhotosSyncService> photosSync;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.freshStart();
        TestServer.register(PHONE, PASSWORD);
        TestServer.logIn(PHONE, PASSWORD);
        // External storage must report itself mounted for the app to use the camera folder; one
        // restore test later switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // A fixed seed makes the photo bytes the same on every run.
        Random random = new Random(9);
        for (String name : new String[] { "a.png", "b.png", "c.png" }) {
            // noise, so each photo weighs some hundred KB
            BufferedImage image = new BufferedImage(400 + photos.size() * 40, 300, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, random.nextInt());
                }
            }
            ImageIO.write(image, "png", new File(camera, name));
            // The bytes are read back from disk, so later comparisons use exactly the file the app
            // will read.
            photos.put(name, Files.readAllBytes(new File(camera, name).toPath()));
        }
        // the main screen's picture tile opens the picture screen once its animation ends
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.rightBottomImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picturesScreen = screen(main, PictureActivity.class);
        pictures = picturesScreen.get();
        // the picture screen starts the photo sync service without a command
        photosSync = Robolectric.buildService(PhotosSyncService.class, started(PhotosSyncService.class)).create()
                .startCommand(0, 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The next service the app started of this class (others started before it are passed over), as
     * the phone hands it over: through a Parcel, so its extras are copies.
     */
    private Intent started(Class<? extends Service> service) {
        Intent intent;
        do {
            // Every intent read here is consumed, so a service of another class skipped by this
            // loop is no longer there for a later call.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        // Null means no service of this class was started; the cancel test depends on this to show
        // that no upload began.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; without it createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Waits for from to start this screen and plays it. */
    private <T extends Activity> ActivityController<T> screen(Activity from, Class<T> screen) throws Exception {
        // The next screen may be started from a callback after the server answers, so the test
        // waits for it to appear.
        TestServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A wrong screen fails here, with its class name shown.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        return screen(from, screen).get();
    }

    private static void tap(AdapterView<?> list, int position) {
        // getChildAt counts only visible children, so the first visible position is subtracted:
        // position 5 with position 3 at the top is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Taps a row of the picture screen and confirms its dialog. */
    private void pictureRow(int row) {
        tap((ListView) pictures.findViewById(R.id.lv_picture), row);
        // Every picture row asks for confirmation before it acts.
        ShadowDialog.getLatestDialog().findViewById(R.id.merge_contact_recover_confirm_btn).performClick();
    }

    private MainPhotoBackupActivity openBackup() throws Exception {
        // Row 0 leads to backup and row 1 leads to restore.
        pictureRow(0);
        MainPhotoBackupActivity backup = open(pictures, MainPhotoBackupActivity.class);
        // The picture screen is paused and stopped as if covered, so that leave can later replay
        // its return through restart, start and resume.
        picturesScreen.pause().stop();
        return backup;
    }

    private void choose(MainPhotoBackupActivity backup, String name) {
        for (int i = 0; i < backup.photoList.size(); i++) {
            // Names are matched with a leading slash so that a.png does not also match a file such
            // as ba.png; every match is tapped, which toggles it.
            if (backup.photoList.get(i).get("fname").endsWith("/" + name)) {
                tap((GridView) backup.findViewById(R.id.photo_gridView), i);
            }
        }
    }

    /** Taps backup and plays the sync service; returns once the server has answered the hashes. */
    private void startBackup(MainPhotoBackupActivity backup) throws Exception {
        backup.findViewById(R.id.backup).performClick();
        // The backup tap records a new start of the sync service, which goes to the same instance
        // with start id 2.
        photosSync.withIntent(started(PhotosSyncService.class)).startCommand(0, 2);
    }

    /** Backs up what is chosen, and plays the upload it leads to. */
    private void backUp(MainPhotoBackupActivity backup) throws Exception {
        startBackup(backup);
        // The result dialog appears once the server has answered the hashes, and by then the
        // upload service's start is recorded.
        TestServer.waitFor(() -> backup.resultDialog != null);
        // Old toasts are cleared so the wait below cannot be met by one shown before this upload.
        ShadowToast.reset();
        Robolectric.buildService(PhotoFileUploadService.class, started(PhotoFileUploadService.class)).create()
                .startCommand(0, 1);
        TestServer.waitFor(() -> "文件备份完成".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Leaves the backup screen for the picture screen, whose counts are then brought up to date. */
    private void leave(MainPhotoBackupActivity backup, int cloudCount) throws Exception {
        backup.onBackPressed();
        // Restart, start and resume replay the picture screen's return to the front, which is what
        // makes it recount.
        picturesScreen.restart().start().resume();
        // The whole formatted text is compared, so the local values (3 and 3) and the cloud count
        // must all match.
        String counts = app.getString(R.string.activity_data_tx3, 3, 3, cloudCount);
        // the list the backup screen's query fills is the one the restore screen reads
        TestServer.waitFor(() -> counts.equals(pictures.pictureText.getText().toString())
                && PhotoFileList.parsedPhotoDownloadList.size() == cloudCount);
    }

    private void backUpAll() throws Exception {
        MainPhotoBackupActivity backup = openBackup();
        // Select all also includes photos already backed up, and backUpAll still expects a cloud
        // count of 3.
        backup.selectAllBox.performClick();
        backUp(backup);
        leave(backup, 3);
    }

    /** Opens the restore screen from the picture screen's second row. */
    private MainPhotoRestoreActivity openRestore() throws Exception {
        pictureRow(1);
        return open(pictures, MainPhotoRestoreActivity.class);
    }

    @Test
    public void backUpTwoChosenPhotos() throws Exception {
        MainPhotoBackupActivity backup = openBackup();
        choose(backup, "a.png");
        choose(backup, "b.png");
        backUp(backup);
        // The success dialog must report exactly the two chosen photos.
        assertEquals(app.getString(R.string.sync_photo_successful, 2),
                ((TextView) backup.resultDialog.findViewById(R.id.success_content)).getText().toString());
        leave(backup, 2);
    }

    @Test
    public void compressedUploadStoresAJpegOfThePhoto() throws Exception {
        // the phone has free space (the compressed copy is written to its storage first)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
        Setting_Activity settings = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        ((ListView) settings.findViewById(R.id.lv_more)).getChildAt(1).findViewById(R.id.iv_more).performClick();
        MainPhotoBackupActivity backup = openBackup();
        choose(backup, "a.png");
        backUp(backup);
        // The server keeps each account's photos in one folder under photos, next to .properties
        // files, which are filtered out so that only the photo is counted.
        File[] stored = new File(server.dir, "photos").listFiles()[0].listFiles((dir, name) -> !name.endsWith(".properties"));
        assertEquals(1, stored.length);
        byte[] bytes = Files.readAllBytes(stored[0].toPath());
        assertEquals("a JPEG", 0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        // The stored image keeps a.png's 400-pixel width, so this upload re-encodes the photo
        // without scaling it.
        assertEquals(400, ImageIO.read(stored[0]).getWidth());
        assertNotEquals(photos.get("a.png").length, bytes.length);
    }

    @Test
    public void selectAllBacksUpTheRest() throws Exception {
        MainPhotoBackupActivity backup = openBackup();
        choose(backup, "a.png");
        backUp(backup);
        leave(backup, 1);
        // The cloud count after this step is 3, not 4, so a.png, which was already stored, is not
        // stored a second time.
        backUpAll();
    }

    @Test
    public void restoreListsThePhotosAndBringsTheirBytesBack() throws Exception {
        backUpAll();
        for (String name : photos.keySet()) {
            // The local copies are removed so that restore has to write them back.
            assertTrue(new File(camera, name).delete());
        }
        MainPhotoRestoreActivity restore = openRestore();
        // the grid shows the three with the server's 120x90 thumbnails, then its placeholders
        TestServer.waitFor(() -> PhotoAsyncDownload.mCacheBitmapForRestoreMovie.size() == 3);
        for (int i = 0; i < 3; i++) {
            Map<String, String> photo = restore.photoList.get(i);
            assertTrue(photos.containsKey(new File(photo.get("clientPath")).getName()));
            // Thumbnails are cached under each entry's thumbnailUri.
            Bitmap thumbnail = (Bitmap) PhotoAsyncDownload.mCacheBitmapForRestoreMovie.get(photo.get("thumbnailUri"));
            assertEquals(120, thumbnail.getWidth());
        }
        // Dialogs are counted before select all, to show that it opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        restore.selectAllCheckBox.performClick();
        // the strip shows the three and one placeholder, and no loading dialog opens
        assertEquals(4, restore.displayItems.size());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        restore.findViewById(R.id.photorestore_button).performClick();
        // The restore tap recorded a start of the download service, which the test now plays.
        Robolectric.buildService(PhotoDownloadService.class, started(PhotoDownloadService.class)).create()
                .startCommand(0, 1);
        TestServer.waitFor(() -> restore.successDialog != null);
        assertEquals(app.getString(R.string.recovery_photo_successful, 3),
                ((TextView) restore.successDialog.findViewById(R.id.success_content)).getText().toString());
        for (Map.Entry<String, byte[]> photo : photos.entrySet()) {
            // Every restored file must be byte-identical to the original photo.
            assertArrayEquals(photo.getValue(), Files.readAllBytes(new File(camera, photo.getKey()).toPath()));
        }
    }

    @Test
    public void cancelStopsTheBackup() throws Exception {
        MainPhotoBackupActivity backup = openBackup();
        choose(backup, "a.png");
        backup.findViewById(R.id.backup).performClick();
        backup.progressAlertDialog.findViewById(R.id.dialog_cancel).performClick();
        // Cancel closes the progress dialog at once, before any service has run.
        assertFalse(backup.progressAlertDialog.isShowing());
        // the phone takes the backup and the cancel that followed it before the server answers
        photosSync.get().onStartCommand(started(PhotosSyncService.class), 0, 2);
        // The backup command gets start id 2 and the cancel gets start id 3, both delivered
        // directly to the same service instance.
        photosSync.get().onStartCommand(started(PhotosSyncService.class), 0, 3);
        // About one second of real time, 50 rounds of 20 ms each, lets background replies arrive
        // and their posted work run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No upload service was ever started after the cancel.
        assertEquals(null, started(PhotoFileUploadService.class));
        assertTrue(DoingServiceActivity.getInstance().getRunning());
        // Leaving with a cloud count of 0 shows that nothing reached the server.
        leave(backup, 0);
    }

    @Test
    public void aFailedUploadIsNotReportedAsDone() throws Exception {
        MainPhotoBackupActivity backup = openBackup();
        choose(backup, "a.png");
        startBackup(backup);
        TestServer.waitFor(() -> backup.resultDialog != null);
        // the server is gone once it has answered the hashes
        server.stop();
        ServiceController<PhotoFileUploadService> upload = Robolectric.buildService(PhotoFileUploadService.class,
                started(PhotoFileUploadService.class)).create().startCommand(0, 1);
        // The service stops itself after the failure, and the latest toast must then be the
        // failure text, not the completion one.
        TestServer.waitFor(() -> shadowOf(upload.get()).isStoppedBySelf());
        assertEquals("传输失败请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadStartsWithoutPhotosUploadNothing() throws Exception {
        // The service is first created from an intent that carries a sync_command.
        ServiceController<PhotoFileUploadService> upload = Robolectric.buildService(PhotoFileUploadService.class,
                new Intent().putExtra("sync_command", 5001)).create();
        // the phone restarts the sticky service without an intent
        upload.get().onStartCommand(null, 0, 1);
        ShadowToast.reset();
        // Start id 2 follows the null start; with no photos handed over there must be nothing to
        // upload and no toast at all.
        upload.startCommand(0, 2);
        // 300 ms of real time, then an idle, give any background work the chance to show a toast.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aStalledUploadServerTimesOut() throws Exception {
        File file = File.createTempFile("part", ".png");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // the server takes the connection but never answers
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            UploadPart[] parts = { new UploadPart("part.png", file, "file", null) };
            FutureTask<Boolean> upload = new FutureTask<>(() -> HttpClientImage.post(
                    "http://127.0.0.1:" + stalled.getLocalPort() + "/up", new HashMap<String, String>(), parts, 0));
            new Thread(upload).start();
            // The 30-second bound on the wait means the client's own timeout must fire first, and
            // it arrives as the cause of the ExecutionException.
            Throwable failed = assertThrows(ExecutionException.class, () -> upload.get(30, TimeUnit.SECONDS));
            assertTrue(failed.getCause() instanceof SocketTimeoutException);
        }
    }

    @Test
    public void aRestoreWithTheStorageGoneEndsWithOneRetryDialog() throws Exception {
        backUpAll();
        MainPhotoRestoreActivity restore = openRestore();
        restore.selectAllCheckBox.performClick();
        restore.findViewById(R.id.photorestore_button).performClick();
        // Dialogs are counted after the restore tap, so exactly one more dialog may appear from
        // here on.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Storage disappears after the restore has started but before the download service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Robolectric.buildService(PhotoDownloadService.class, started(PhotoDownloadService.class)).create()
                .startCommand(0, 1);
        TestServer.waitForToast(app.getString(R.string.external_storage_error));
        TestServer.waitFor(() -> !restore.progressDialog.isShowing());
        // After the error toast and the progress dialog closing, exactly one new dialog has been
        // shown: the retry dialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPhotoWhoseCameraFolderIsGoneComesBackToTheDownloadFolder() throws Exception {
        backUpAll();
        for (String name : photos.keySet()) {
            assertTrue(new File(camera, name).delete());
        }
        // The camera folder itself is deleted too, so the download has no folder to go back to.
        assertTrue(camera.delete());
        // This is the first entry of the list that backUpAll's query filled.
        Map<?, ?> photo = (Map<?, ?>) PhotoFileList.parsedPhotoDownloadList.get(0);
        String path = (String) photo.get("clientPath");
        // The download is called directly with the entry's thumbnailUrl and clientPath, and its
        // result is compared with 300.
        assertEquals(300, HttpDownloadImage.httpClientDownload((String) photo.get("thumbnailUrl"), path));
        String name = new File(path).getName();
        File restored = new File(Environment.getExternalStorageDirectory(), "cloudSyncDownload/" + name);
        // With the camera folder gone, the file lands in cloudSyncDownload under the same name and
        // holds the full photo's bytes.
        assertArrayEquals(photos.get(name), Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void theDownloadBinderShowsItsProgressInANotification() throws Exception {
        // The binder is obtained by binding with no intent, and it drives the download itself.
        PhotoDownloadService.DownloadBinder binder = (PhotoDownloadService.DownloadBinder) Robolectric
                .buildService(PhotoDownloadService.class).create().get().onBind(null);
        binder.start();
        // Once progress has reached 10, exactly one notification must be shown.
        TestServer.waitFor(() -> binder.getProgress() >= 10);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Cancel ends the download before the test returns.
        binder.cancel();
    }

    @Test
    public void cancelStopsTheRestore() throws Exception {
        backUpAll();
        for (String name : photos.keySet()) {
            assertTrue(new File(camera, name).delete());
        }
        MainPhotoRestoreActivity restore = openRestore();
        restore.selectAllCheckBox.performClick();
        restore.findViewById(R.id.photorestore_button).performClick();
        // Cancel is tapped before the download service is even created, so the service only meets
        // the cancel when it runs.
        restore.progressDialog.findViewById(R.id.dialog_cancel).performClick();
        // the download service, started before the cancel, meets it at its first photo
        Robolectric.buildService(PhotoDownloadService.class, started(PhotoDownloadService.class)).create()
                .startCommand(0, 1);
        // The cancel flag goes back to false once the service has handled it; by then the dialog
        // must be closed and no photo written.
        TestServer.waitFor(() -> !PhotoFileList.isCancelDownload);
        assertFalse(restore.progressDialog.isShowing());
        assertEquals(0, camera.list().length);
    }

    @Test
    public void backLeavesNoLoadingDialogUp() throws Exception {
        pictureRow(0);
        // The controller is kept so the backup screen can be destroyed after it has been left.
        ActivityController<MainPhotoBackupActivity> backup = screen(pictures, MainPhotoBackupActivity.class);
        picturesScreen.pause().stop();
        leave(backup.get(), 0);
        backup.pause().stop().destroy();
        // After destroy, the loading dialog must not still be showing.
        assertFalse(backup.get().progressDialog.isShowing());
    }

    @Test
    public void aCameraFolderThatCannotBeListedHoldsNoPhotos() throws Exception {
        for (String name : photos.keySet()) {
            assertTrue(new File(camera, name).delete());
        }
        // a file where the folder was: it is there, but lists nothing
        assertTrue(camera.delete() && camera.createNewFile());
        // Pause then resume makes the screen recount its photos, and the idle runs the update that
        // this posts.
        picturesScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Both local values must be 0, while the cloud value is whatever SyncSettings currently
        // holds.
        assertEquals(app.getString(R.string.activity_data_tx3, 0, 0, SyncSettings.getCloudPhotoCount()),
                pictures.pictureText.getText().toString());
    }

    private static long loaderThreads() {
        // Counts the live threads that have any stack frame in PhotoAsyncDownload or in a nested
        // class of it, since the match is on the class name prefix.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(PhotoAsyncDownload.class.getName()))).count();
    }

    @Test
    public void theRestoreScreenEndsItsLoaderThreads() throws Exception {
        // A baseline is taken first, because threads from earlier tests may still be alive.
        long before = loaderThreads();
        pictureRow(1);
        screen(pictures, MainPhotoRestoreActivity.class).pause().stop().destroy();
        // Once the restore screen is destroyed, the count must fall back to the baseline.
        TestServer.waitFor(() -> loaderThreads() == before);
    }

    private interface Shows {
        void show(ImageView view, String path, Bitmap placeholder);
    }

    /** The bitmap a view shows, or its layers (ImageView reuses its BitmapDrawable). */
    private static Object shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A BitmapDrawable is compared by its bitmap, because ImageView reuses the drawable; any
        // other drawable is compared as itself.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : drawable;
    }

    /** A recycled view: shows path, then is asked for another photo and for path again. */
    private void keepsTheNewerImage(Shows shows, String path) throws Exception {
        ImageView view = new ImageView(app);
        Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        shows.show(view, path, placeholder);
        Object first = shown(view);
        // The first thing shown is replaced once the load finishes, and the test waits for that
        // before it reuses the view.
        TestServer.waitFor(() -> shown(view) != first);
        // The view is reused for another path and then asked for the first path again, so the
        // ".old" load may finish after the newer request.
        shows.show(view, path + ".old", placeholder);
        shows.show(view, path, placeholder);
        Object newer = shown(view);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After about one second of idling, a late result for the older request must not have
        // replaced what the newer request showed.
        assertSame(newer, shown(view));
    }

    @Test
    public void aLateCloudThumbnailLeavesTheNewerOneShown() throws Exception {
        // Cache files for the keys "a" and "b" are filled with PNG bytes, so the loads below read
        // the cache instead of the server.
        Files.write(PhotoAsyncFileUtil.getCacheFile("a").toPath(), photos.get("a.png"));
        Files.write(PhotoAsyncFileUtil.getCacheFile("b").toPath(), photos.get("b.png"));
        new PhotoRestoreMovieAdapter(app, null);
        PhotoAsyncDownload loader = new PhotoAsyncDownload();
        keepsTheNewerImage(loader::showImageAsyn, "a");
        keepsTheNewerImage(loader::showHorizontalImageAsyn, "b");
    }

    @Test
    public void aLateLocalThumbnailLeavesTheNewerOneShown() throws Exception {
        new PhotoRestoreMovieAdapter(app, null);
        new PhotoMovieAdapter(app, null);
        PhotoLocalImageLoader loader = new PhotoLocalImageLoader();
        keepsTheNewerImage(loader::showImageAsyn, new File(camera, "a.png").getPath());
        keepsTheNewerImage(loader::showHorizontalImageAsyn, new File(camera, "b.png").getPath());
    }

    @Test
    public void scrolledThroughLocalThumbnailsArePurged() {
        PhotoLocalImageLoader loader = new PhotoLocalImageLoader();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Fills the cache with 51 entries, photo0 through photo50.
        for (int i = 0; i <= 50; i++) {
            loader.addImage2Cache("photo" + i, bitmap);
        }
        TestServer.pass(10000);
        // After TestServer.pass(10000), every entry is purged, not only the oldest ones.
        assertEquals(0, PhotoLocalImageLoader.mCacheBitmapForMovie.size());
    }

    @Test
    public void theQuotaScreenAddsUpTheStoredPhotos() throws Exception {
        Setting_Activity settings = Robolectric.buildActivity(Setting_Activity.class).setup().get();
        // The settings list's third row opens the quota screen.
        tap((ListView) settings.findViewById(R.id.lv_more), 2);
        CloudStorageActivity quota = open(settings, CloudStorageActivity.class);
        TextView total = quota.findViewById(R.id.total_storage);
        TextView used = quota.findViewById(R.id.used_storage);
        TestServer.waitFor(() -> "5GB".equals(total.getText().toString()));
        // Before any upload, the server reports 5GB in total and 0GB used.
        assertEquals("0GB", used.getText().toString());

        MainPhotoBackupActivity backup = openBackup();
        choose(backup, "a.png");
        choose(backup, "b.png");
        backUp(backup);
        // the upload's broadcast has the screen ask again
        float megabytes = (photos.get("a.png").length + photos.get("b.png").length) / 1048576f;
        // The value is rounded to two decimals: 0.8765 MB gives round(87.65) = 88, then 0.88,
        // shown as "0.88MB".
        String sum = Math.round(megabytes * 100) / 100f + "MB";
        TestServer.waitFor(() -> sum.equals(used.getText().toString()));
        // A few megabytes used leaves the unused total at 5.0GB when shown to one decimal.
        assertEquals("5.0GB", ((TextView) quota.findViewById(R.id.unused_storage)).getText().toString());
    }

    @Test
    public void signedOutRanOutOrServerGoneShowSignInOrFailure() throws Exception {
        // the server forgot the session (a new server): the restore row asks to sign in again
        server.stop();
        // A new server knows no sessions, so the restore row opens the sign-in screen with
        // loginOutOfTime set.
        server = TestServer.start(app);
        pictureRow(1);
        assertTrue(open(pictures, Login_Activity.class).getIntent().getBooleanExtra("loginOutOfTime", false));
        // the server cannot be reached
        server.stop();
        pictureRow(1);
        // With no server reachable, the same row ends in a failure toast.
        TestServer.waitForToast(app.getString(R.string.server_response_failure));
        // signed out, the rows go to the sign-in screen
        SyncSettings.setLoggedIn(false);
        // Once signed out, the backup row goes straight to the sign-in screen.
        tap((ListView) pictures.findViewById(R.id.lv_picture), 0);
        open(pictures, Login_Activity.class);
    }
}
