/*
 * Lets the user pick local photos from a folder and start a backup, then shows the backup's
 * progress and result in dialogs. On first show it uses the first storage root whose DCIM/Camera
 * folder holds a file. It lists that folder's photos in a grid and pads the list with
 * "photo_filling_item" entries to fill rows. Selection lives in the static ImageAdapter maps
 * isSelected (by grid position) and asyncItem (by fname), and selected photo maps go into
 * selectedItems for the horizontal strip. onResume rescans the folder unless a folder was just
 * chosen through onActivityResult. Both upload services report steps back through getProgress and
 * getPhotoProgess once showProgressDialog has bound the listeners.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.LayoutConstants;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.service.PhotoFileUploadService;
import com.sn.cloudsync.service.PhotosSyncService;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.ImageAdapter;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoAsyncFileUtil;
import com.sn.cloudsync.tools.PhotoFileList;
import com.sn.cloudsync.tools.PhotoLocalImageLoader;
import com.sn.cloudsync.tools.PhotoMovieAdapter;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both services' progress interfaces so one activity receives steps from the sync
 * service and the upload service.
 */
public class MainPhotoBackupActivity extends Activity implements PhotoFileUploadService.TransportProgressProcess, PhotosSyncService.TransportProgressProcess {
    private TextView photoLocationText;
    private HorizontalListView galleryView;
    /**
     * Rebuilt on every parse with the thumbnail URIs of the parsed page, in server order.
     */
    private List thumbnailUrls;
    private Button backupButton;
    private LinearLayout bottomLayout = null;
    private GridView photoGridView;
    private ImageButton selectIcon;
    private ProgressBar progressBar;
    private TextView progressPercentText;
    /**
     * Backs movieAdapter directly, so it holds real photo maps plus placeholder maps; every entry
     * needs an "fname" value because the filler checks cast and search it.
     */
    ArrayList<Map<String, String>> selectedItems = new ArrayList<Map<String, String>>();
    PhotoMovieAdapter movieAdapter;
    ProgressDialog progressDialog;
    CheckBox selectAllBox;
    private int initialPhotoCount = 0;
    private PhotosSyncService syncService;
    List<Map<String, String>> photoList;
    ImageAdapter imageAdapter;
    String userId;
    /**
     * Static so other classes can read the folder being shown; it outlives this activity until
     * onDestroy resets it.
     */
    public static String currentFolder = null;
    /**
     * Set when a folder comes back from the chooser so the next onResume keeps that list instead
     * of rescanning currentFolder; onResume clears it again.
     */
    private boolean skipReload = false;
    /**
     * Cells on the first screen of the grid, chosen from the display height in onResume; lists
     * this short or shorter are padded up to it.
     */
    private int gridCapacity = 0;
    int selectedCount = 0;
    /**
     * Placeholder entries appended to photoList, subtracted from its size when deciding whether
     * every real photo is selected.
     */
    int fillerCount = 0;
    /**
     * Only read by updateFillerItems: mode 2 appends this many fillers, and modes 0 and 1 run only
     * while it is not negative.
     */
    int columnCount = 4;
    Dialog resultDialog;
    Dialog progressAlertDialog;
    /**
     * These helpers take this activity so their callbacks can reach its fields and methods.
     */
    private View.OnClickListener selectClickListener = new PhotoBackupClickListener(this);
    private View.OnClickListener backupClickListener = new PhotoBackupButtonListener(this);
    Handler messageHandler = new PhotoBackupHandler(this);
    AbsListView.OnScrollListener scrollListener = new PhotoGridScrollListener(this);
    /**
     * Registered in onResume and released in onPause or onDestroy; it is nulled on release so it
     * is never registered twice.
     */
    private PhotoBackupTimeoutReceiver broadcastReceiver;

    // Placeholder entries ("photo_filling_item") pad the selected strip; the mode decides how they are added or removed.
    void updateFillerItems(int mode) {
        Map filterMap;
        // Mode 0 only tops the strip up to 4 entries and removes nothing; with 1 selected photo it
        // adds photo_filling_item0 to photo_filling_item2, and with 4 or more it adds none.
        if (mode == 0 && columnCount >= 0) {
            int selectedLength = selectedItems.size();
            for (int i = 0; i < 4 - selectedLength; i++) {
                Map data = new HashMap();
                data.put("fname", "photo_filling_item" + i);
                selectedItems.add(data);
            }
        }

        // Mode 1 first drops every existing filler and then pads back to 4, so after a photo is
        // added or removed the strip still shows at least 4 cells.
        if (mode == 1 && columnCount >= 0) {
            int selectedLength = selectedItems.size();
            List emptyItems = new ArrayList();
            for (int i = 0; i < selectedLength; i++) {
                filterMap = selectedItems.get(i);
                // Fillers are found by the substring in fname, so any entry whose fname contains
                // it counts as a filler.
                if (((String) filterMap.get("fname")).contains("photo_filling_item")) {
                    emptyItems.add(filterMap);
                }
            }
            // Matches are gathered first and removed afterwards, because removing inside the index
            // loop above would shift later entries past the loop.
            for (int i = 0; i < emptyItems.size(); i++) {
                filterMap = (Map) emptyItems.get(i);
                selectedItems.remove(filterMap);
            }
            if (selectedItems.size() < 4) {
                int remainingLength = selectedItems.size();
                for (int i = 0; i < 4 - remainingLength; i++) {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("fname", "photo_filling_item" + i);
                    selectedItems.add(data);
                }
            }
        }
        // Mode 2 drops the fillers and then appends columnCount new ones whatever the real count
        // is; with 6 photos and columnCount 4 the strip ends with 10 entries.
        if (mode == 2) {
            int selectedLength = selectedItems.size();
            List emptyItems = new ArrayList();
            for (int i = 0; i < selectedLength; i++) {
                filterMap = selectedItems.get(i);
                if (((String) filterMap.get("fname")).contains("photo_filling_item")) {
                    emptyItems.add(filterMap);
                }
            }
            for (int i = 0; i < emptyItems.size(); i++) {
                filterMap = (Map) emptyItems.get(i);
                selectedItems.remove(filterMap);
            }
            if (columnCount > 0) {
                for (int i = 0; i < columnCount; i++) {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("fname", "photo_filling_item" + i);
                    selectedItems.add(data);
                }
            }
        }
        // Mode 3 only strips the fillers and leaves the real photos.
        if (mode == 3) {
            int selectedLength = selectedItems.size();
            List emptyItems = new ArrayList();
            for (int i = 0; i < selectedLength; i++) {
                filterMap = selectedItems.get(i);
                if (((String) filterMap.get("fname")).contains("photo_filling_item")) {
                    emptyItems.add(filterMap);
                }
            }
            for (int i = 0; i < emptyItems.size(); i++) {
                filterMap = (Map) emptyItems.get(i);
                selectedItems.remove(filterMap);
            }
        }
        // Every mode ends here, so the strip redraws even when nothing changed.
        movieAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the server reply to the cloud photo query: an empty or null reply shows the
     * connection error, and a reply containing "Please wait" is dropped without parsing.
     */
    void resolveResponseResult(String result) {
        Boolean isHandled = false;
        Log.e("photobackup", "login serverData == " + result);
        if (!TextUtils.isEmpty(result)) {
            if (!result.contains("Please wait") && !isHandled) {
                // The parsed list is not used here; parseDownloadList leaves its result in
                // PhotoFileList.parsedPhotoDownloadList.
                parseDownloadList(result);
            }
        } else {
            GlobalTool.printLog("logintool serverData is null");
            MyToast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses one page of cloud photos into PhotoFileList.parsedPhotoDownloadList and returns that
     * same shared list, or null on malformed JSON.
     */
    private List parseDownloadList(String jsonDecodeResult) {
        thumbnailUrls = new ArrayList();
        if (PhotoFileList.parsedPhotoDownloadList != null) {
            PhotoFileList.parsedPhotoDownloadList.clear();
        }
        try {
            // Expects {"data":{"pic":[...],"totalPageCount","picCount","isLastPage"}}; a missing
            // key throws JSONException.
            JSONObject dataAll = new JSONObject(jsonDecodeResult).getJSONObject("data");
            JSONArray fileArray = dataAll.getJSONArray("pic");
            String totalPage = dataAll.getString("totalPageCount");
            String totalCount = dataAll.getString("picCount");
            // isLastPage is only read when picCount is above zero; an empty album keeps "false".
            String isLast = "false";
            if (Integer.parseInt(totalCount) > 0) {
                isLast = dataAll.getString("isLastPage");
            }
            SyncSettings.setCloudPhotoCount(Integer.valueOf(totalCount).intValue());
            SyncSettings.setPhotoPageTotal(totalPage);
            SyncSettings.setLastPhotoPage(isLast);
            SyncSettings.setPhotoListCount(totalCount);
            // The broadcast goes out after the counts are stored in SyncSettings but before the
            // file entries are added to the list.
            sendBroadcast(new Intent("com.sn.cloudsync.screen.Backup.fish"));
            for (int i = 0; i < fileArray.length(); i++) {
                String fileName;
                Map data = new HashMap();
                JSONObject json = fileArray.getJSONObject(i);
                String fid = json.getString("id");
                fileName = json.getString("trueName");
                String sourceUri = json.getString("sourceUri");
                String thumbnailUri = json.getString("thumbnailUri");
                String clientPath = json.getString("clientPath");
                String imgSize = "";
                // The URI carries a ${imgSize} placeholder; "a/${imgSize}/b.jpg" becomes
                // "a/120x90/b.jpg", while an empty URI stays empty.
                if (!thumbnailUri.isEmpty()) {
                    imgSize = "120x90";
                    thumbnailUri = thumbnailUri.replace("${imgSize}", imgSize);
                }
                data.put("id", fid);
                data.put("sourceUri", sourceUri);
                data.put("thumbnailUri", thumbnailUri);
                data.put("clientPath", clientPath);
                // The download URL joins the stored scheme prefix, the saved "address" preference
                // and the file id and true name as query values.
                data.put("thumbnailUrl", GlobalTool.getPreHTTP(this) + ModifySharedPreference.getPreferencesStringValue(this, "global", "address") + "/cloud-api/files/downloadSal?fileId=" + fid + "&fileName=" + fileName + "&applicationType=2");
                PhotoFileList.parsedPhotoDownloadList.add(data);
                thumbnailUrls.add(thumbnailUri);
            }
            return PhotoFileList.parsedPhotoDownloadList;
        } catch (JSONException e) {
            // Frame 2 of the current stack is the method that called parseDownloadList, so the log
            // names the caller's file and line.
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
            return null;
        }
    }

    /**
     * Tunes sizes for a few exact pixel heights; each branch matches one height, and other heights
     * only get MAX_WIDTH set and the strip padded.
     */
    private void initScreenLayout() {
        GlobalTool.printLogE("diffScreenInit width == " + getWindowManager().getDefaultDisplay().getWidth() + ", height == " + getWindowManager().getDefaultDisplay().getHeight());
        LinearLayout.LayoutParams params;
        // Height 480 gets a 155-pixel grid and smaller global icon sizes in LayoutConstants.
        if (getWindowManager().getDefaultDisplay().getHeight() == 480) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 155);
            if (photoGridView != null) {
                photoGridView.setLayoutParams(params);
            }
            LayoutConstants.SIZE_LARGE = 75;
            LayoutConstants.SIZE_MEDIUM = 45;
        }
        if (getWindowManager().getDefaultDisplay().getHeight() == 960) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 480);
            if (photoGridView != null) {
                photoGridView.setLayoutParams(params);
            }
            LayoutConstants.SIZE_LARGE = 85;
            LayoutConstants.SIZE_MEDIUM = 64;
        }
        if (getWindowManager().getDefaultDisplay().getHeight() == 854) {
            LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 450);
            if (photoGridView != null) {
                photoGridView.setLayoutParams(containerLayout);
            }
            int needfill;
            // Only the 854 height pads photoList here, with a 16-cell first screen: 10 photos gain
            // 6 fillers, and 18 photos gain 2 (18 % 4 = 2, 4 - 2 = 2).
            gridCapacity = 16;
            if (photoList.size() <= gridCapacity) {
                needfill = photoList.size();
                fillerCount = gridCapacity - needfill;
                for (int i = 0; i < gridCapacity - needfill; i++) {
                    Map data = new HashMap();
                    data.put("fname", "photo_filling_item" + i);
                    photoList.add(data);
                }
            } else if (photoList.size() > gridCapacity) {
                // Past the first screen only the last row is filled; a count that is a multiple of
                // 4 gets no fillers.
                needfill = photoList.size() % 4;
                fillerCount = 4 - needfill;
                if (0 != needfill) {
                    for (int i = 0; i < 4 - needfill; i++) {
                        Map data = new HashMap();
                        data.put("fname", "photo_filling_item" + i);
                        photoList.add(data);
                    }
                }
            }
        }
        if (getWindowManager().getDefaultDisplay().getHeight() == 800) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400);
            if (photoGridView != null) {
                photoGridView.setLayoutParams(params);
            }
        }
        if (getWindowManager().getDefaultDisplay().getHeight() == 1184) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 545);
            if (photoGridView != null) {
                photoGridView.setLayoutParams(params);
            }
            LayoutConstants.SIZE_LARGE = 88;
            LayoutConstants.SIZE_MEDIUM = 70;
        }
        if (getWindowManager().getDefaultDisplay().getHeight() == 1280) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 670);
            if (photoGridView != null) {
                photoGridView.setLayoutParams(params);
            }
            LayoutConstants.SIZE_LARGE = 90;
            LayoutConstants.SIZE_MEDIUM = 72;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 165);
            if (bottomLayout != null) {
                bottomLayout.setLayoutParams(layoutParams);
            }
        }
        // Two thirds of the display width, e.g. 720 gives 480, written to the shared
        // LayoutConstants.
        LayoutConstants.MAX_WIDTH = (getWindowManager().getDefaultDisplay().getWidth() * 2) / 3;
        // Runs last so the strip is padded to 4 cells; movieAdapter must exist by now because
        // updateFillerItems redraws it.
        updateFillerItems(0);
    }

    /**
     * Shows a modal, non-cancelable loading dialog and starts PhotoSelectAllThread; the dialog
     * stays in progressDialog so onDestroy can dismiss it.
     */
    final void showLoadingDialog() {
        progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍后...", true, false);
        if (GlobalTool.isPad(this)) {
            View view = progressDialog.getWindow().getDecorView();
            // On pads the dialog text is restyled through MainPhotoRestoreActivity.
            MainPhotoRestoreActivity.setDialogText(view);
        }
        new PhotoSelectAllThread(this).start();
    }

    /**
     * Starts the sync service with sync_command 5001 and then stops the upload service.
     */
    final void startSyncService() {
        Intent intent = new Intent();
        intent.setClass(this, PhotosSyncService.class);
        intent.putExtra("sync_command", 5001);
        startService(intent);
        stopService(new Intent(this, PhotoFileUploadService.class));
    }

    /**
     * The sync service instance can be null when it is not running; then only the upload service
     * gets this activity as listener.
     */
    private void bindSyncService() {
        syncService = PhotosSyncService.getServiceInstance();
        if (syncService != null) {
            syncService.setTransportProgressProcessListener(this);
        }
        PhotoFileUploadService.setTransportProgressProcessListener(this);
    }

    /**
     * Starts the cloud page query behind the same loading dialog that showLoadingDialog uses.
     */
    private void startBackup() {
        progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍后...", true, false);
        if (GlobalTool.isPad(this)) {
            View view = progressDialog.getWindow().getDecorView();
            MainPhotoRestoreActivity.setDialogText(view);
        }
        // The user id is copied into PhotoAsyncFileUtil only when logged in; otherwise the old
        // values stay.
        if (SyncSettings.isLoggedIn()) {
            userId = SyncSettings.getUserId();
            PhotoAsyncFileUtil.userId = userId;
        }
        // PhotoPageQueryThread receives this activity, so it can reach the fields set above.
        new PhotoPageQueryThread(this).start();
    }

    /**
     * Builds the progress dialog and only then binds the listeners, so the bar and percent text
     * exist before the first step arrives.
     */
    public void showProgressDialog() {
        View dialog = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.activity_picture_tx11));
        this.progressPercentText = (TextView) dialog.findViewById(R.id.progress_percent);
        this.progressBar = (ProgressBar) dialog.findViewById(R.id.progress);
        // The max of 100 matches the increments in getProgress: 10 + 20 + 20 + 30 + 20 = 100.
        this.progressBar.setMax(100);
        ((Button) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new PhotoConfirmDismissListener(this));
        // The cancel button is wired before the dialog is created and shown, so it works from the
        // first frame.
        this.progressAlertDialog = DialogUtils.createCenteredDialog(this, dialog);
        this.progressAlertDialog.show();
        // Binding after the views are set matters: getProgress ignores steps while progressBar is
        // still null.
        bindSyncService();
    }

    /**
     * Shows the result after step 4 of the sync service.
     */
    public void showSuccessDialog() {
        String str;
        View view = getLayoutInflater().inflate(R.layout.success_dialog, null);
        TextView successTitle = (TextView) view.findViewById(R.id.success_title);
        TextView successContent = (TextView) view.findViewById(R.id.success_content);
        Button dialogSuccess = (Button) view.findViewById(R.id.dialog_success);
        dialogSuccess.setBackgroundResource(R.drawable.dialog_btn_normal);
        // With 0 local photos backed up the retry text is shown; with 12, sync_photo_successful is
        // formatted with 12.
        if (PhotoFileList.localBackupPhotos == 0) {
            str = getResources().getString(R.string.retyr_backup_success);
        } else {
            str = getResources().getString(R.string.sync_photo_successful, PhotoFileList.localBackupPhotos);
        }
        successTitle.setText(getResources().getString(R.string.success_backup_title));
        successContent.setText(str);
        dialogSuccess.setOnClickListener(new PhotoBackupCloseListener(this));
        // Skipped while the activity is finishing, because its window may already be going away.
        if (!isFinishing()) {
            resultDialog = DialogUtils.createCenteredDialog(this, view);
            resultDialog.show();
        }
    }

    /**
     * Same pattern as showSuccessDialog with a failure title; both write resultDialog, so only the
     * latest result dialog is kept there.
     */
    public void showFailureDialog() {
        View view = getLayoutInflater().inflate(R.layout.photo_success_dialog, null);
        TextView successTitle = (TextView) view.findViewById(R.id.photo_success_title);
        Button dialogSuccess = (Button) view.findViewById(R.id.photo_dialog_success);
        dialogSuccess.setBackgroundResource(R.drawable.dialog_btn_normal);
        successTitle.setText(getResources().getString(R.string.backup_failure));
        dialogSuccess.setOnClickListener(new PhotoBackupDismissListener(this));
        // Same finishing check as the success dialog.
        if (!isFinishing()) {
            resultDialog = DialogUtils.createCenteredDialog(this, view);
            resultDialog.show();
        }
    }

    /**
     * Upload service callback: only step 4 is handled, adding the last 20 and closing the progress
     * dialog without a success dialog. It uses progressBar directly, so showProgressDialog must
     * have run first.
     */
    @Override
    public void getPhotoProgess(int i) {
        if (4 == i) {
            String dialog = String.format(getResources().getString(R.string.contact_dialog), 100);
            progressBar.incrementProgressBy(20);
            progressPercentText.setText(dialog);
            if (progressAlertDialog != null && progressAlertDialog.isShowing()) {
                progressAlertDialog.dismiss();
            }
            DoingServiceActivity.getInstance().setRunning(true);
        }
    }

    /**
     * Sync service callback: steps 0 to 4 show 10, 30, 50, 80 and 100 percent, and -1 reports
     * failure. Increments are relative, so a repeated step adds its share again.
     */
    @Override
    public void getProgress(int percent) {
        String progress = getResources().getString(R.string.contact_dialog);
        if (progressBar != null) {
            // The percent text is the running total for each step, not the increment added to the
            // bar.
            if (percent == 0) {
                String dialog1 = String.format(progress, 10);
                progressBar.incrementProgressBy(10);
                progressPercentText.setText(dialog1);
            } else if (1 == percent) {
                String dialog2 = String.format(progress, 30);
                progressBar.incrementProgressBy(20);
                progressPercentText.setText(dialog2);
            } else if (2 == percent) {
                String dialog3 = String.format(progress, 50);
                progressBar.incrementProgressBy(20);
                progressPercentText.setText(dialog3);
            } else if (3 == percent) {
                String dialog4 = String.format(progress, 80);
                progressBar.incrementProgressBy(30);
                progressPercentText.setText(dialog4);
            } else if (4 == percent) {
                String dialog5 = String.format(progress, 100);
                progressBar.incrementProgressBy(20);
                progressPercentText.setText(dialog5);
                if (progressAlertDialog != null && progressAlertDialog.isShowing()) {
                    progressAlertDialog.dismiss();
                }
                // Step 4 closes the progress dialog and shows the success dialog, whose count
                // comes from PhotoFileList.localBackupPhotos.
                showSuccessDialog();
                DoingServiceActivity.getInstance().setRunning(true);
            } else if (-1 == percent && progressAlertDialog != null && progressAlertDialog.isShowing()) {
                progressAlertDialog.dismiss();
                showFailureDialog();
                DoingServiceActivity.getInstance().setRunning(true);
            }
        }
    }

    /**
     * Two results arrive here: the account login, and any other request code, which is read as the
     * folder chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode) {
            // Login is applied only for RESULT_OK with data and isLoginSuccess true; the
            // auto-login flag defaults to true when absent.
            if (RESULT_OK == resultCode && data != null) {
                boolean loginSuccess = data.getBooleanExtra("isLoginSuccess", false);
                if (loginSuccess) {
                    String mResponse = data.getStringExtra("request_result");
                    boolean mAutoLogin = data.getBooleanExtra("isAutoLogin", true);
                    LoginTool.doLogin(getApplicationContext(), "0", mResponse, mAutoLogin, null);
                    // The cookie store from the login result is saved after doLogin has handled
                    // the response.
                    SyncSettings.setCookieStore(HttpClientUtils.getCookieStore(data));
                }
            }
        } else {
            Map emptyPhoto;
            switch (resultCode) {
                case RESULT_OK:
                    // The chooser result must carry extras; a null "photoFolder" keeps the current
                    // photoList but still runs the padding and selection steps below.
                    String chosenFolder = data.getExtras().getString("photoFolder");
                    if (chosenFolder != null) {
                        PhotoFileList.lsmap.clear();
                        currentFolder = chosenFolder;
                        photoLocationText.setText(currentFolder);
                        // skipReload keeps the onResume that follows this result from clearing
                        // lsmap and rescanning the old folder.
                        skipReload = true;
                        PhotoFileList.findCurrentDir(currentFolder);
                        photoList = PhotoFileList.lsmap;
                    }
                    if (photoList.size() > 0) {
                        selectAllBox.setVisibility(View.VISIBLE);
                    }
                    int i;
                    // Padding uses the gridCapacity from the last onResume: with 12 cells, 7
                    // photos gain 5 fillers; 14 photos gain 2; 16 photos gain none and fillerCount
                    // becomes 0.
                    if (photoList.size() <= gridCapacity) {
                        i = photoList.size();
                        fillerCount = gridCapacity - i;
                        for (int j = 0; j < gridCapacity - i; j++) {
                            emptyPhoto = new HashMap();
                            emptyPhoto.put("fname", "photo_filling_item" + j);
                            photoList.add(emptyPhoto);
                        }
                    } else if (photoList.size() > gridCapacity) {
                        i = photoList.size() % 4;
                        if (0 != i) {
                            fillerCount = 4 - i;
                            for (int k = 0; k < 4 - i; k++) {
                                emptyPhoto = new HashMap();
                                emptyPhoto.put("fname", "photo_filling_item" + k);
                                photoList.add(emptyPhoto);
                            }
                        } else {
                            fillerCount = 0;
                        }
                    }
                    // The selection maps are rebuilt from scratch for the new list, because
                    // positions from the old folder no longer match.
                    selectedCount = 0;
                    for (int m = 0; m < photoList.size(); m++) {
                        if (((String) ((Map) photoList.get(m)).get("fname")).contains("photo_filling_item")) {
                            ImageAdapter.isSelected.put(m, false);
                            ImageAdapter.asyncItem.put((String) ((Map) photoList.get(m)).get("fname"), false);
                        } else if (selectedItems.contains(photoList.get(m))) {
                            ImageAdapter.isSelected.put(m, true);
                            ImageAdapter.asyncItem.put((String) ((Map) photoList.get(m)).get("fname"), true);
                            ++selectedCount;
                        } else {
                            ImageAdapter.isSelected.put(m, false);
                            ImageAdapter.asyncItem.put((String) ((Map) photoList.get(m)).get("fname"), false);
                        }
                    }
                    // 14 photos plus 2 fillers with all 14 selected gives 16 - 2 = 14, so
                    // select-all is checked; one unselected photo clears it.
                    if (selectedCount == photoList.size() - fillerCount) {
                        selectAllBox.setChecked(true);
                    } else {
                        selectAllBox.setChecked(false);
                    }
                    imageAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The cloud query starts before super.onBackPressed finishes the activity.
     */
    @Override
    public void onBackPressed() {
        startBackup();
        super.onBackPressed();
    }

    /**
     * Builds the screen; initScreenLayout must run after the grid, bottom layout and movieAdapter
     * are set, and before imageAdapter takes photoList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_backup_main);
        this.backupButton = (Button) findViewById(R.id.backup);
        this.backupButton.setOnClickListener(this.backupClickListener);
        this.photoLocationText = (TextView) findViewById(R.id.photoLocation_textview);
        this.bottomLayout = (LinearLayout) findViewById(R.id.linearLayout346);
        String cameraPathName = null;
        boolean isFound = false;
        // If no storage root has a file in its camera folder, the label shows the last root's
        // camera path; with no roots at all it stays null.
        String[] paths = PhotoFileList.getSDPath(this);
        // Use the first storage whose camera folder holds at least one file.
        for (String sdRoot : paths) {
            cameraPathName = String.valueOf(sdRoot) + "/DCIM/Camera";
            File file = new File(cameraPathName);
            if (file.exists()) {
                File[] lsFiles = file.listFiles();
                if (lsFiles != null) {
                    for (File lsFile : lsFiles) {
                        if (lsFile.exists() && lsFile.isFile()) {
                            isFound = true;
                            break;
                        }
                    }
                }
                if (isFound) {
                    break;
                }
            }
        }
        this.photoLocationText.setText(cameraPathName);
        // currentFolder is read back from the label, so it holds the same path that was chosen
        // above.
        currentFolder = (String) this.photoLocationText.getText();
        this.selectIcon = (ImageButton) findViewById(R.id.photo_select_icon);
        this.selectIcon.setOnClickListener(this.selectClickListener);
        this.selectAllBox = (CheckBox) findViewById(R.id.checkBox_selectAll);
        this.selectAllBox.setOnClickListener(this.selectClickListener);
        // The strip adapter shares selectedItems, so changes made by updateFillerItems show after
        // its notifyDataSetChanged.
        this.movieAdapter = new PhotoMovieAdapter(this, (ArrayList) this.selectedItems);
        if (this.photoList == null) {
            this.photoList = new ArrayList();
        }
        // photoList shares PhotoFileList.lsmap, so later padding and clears act on that static
        // list too.
        this.photoList = PhotoFileList.lsmap;
        if (this.photoList != null) {
            this.initialPhotoCount = this.photoList.size();
        }
        // Select-all is hidden for an empty folder; onResume or a folder result shows it again.
        if (this.photoList != null && this.photoList.size() < 1) {
            this.selectAllBox.setVisibility(View.GONE);
        }
        this.galleryView = (HorizontalListView) findViewById(R.id.galleryid);
        this.galleryView.attachAdapter(this.movieAdapter);
        this.galleryView.setOnItemClickListener(new PhotoItemRemoveListener(this));
        this.photoGridView = (GridView) findViewById(R.id.photo_gridView);
        this.photoGridView.setOnScrollListener(this.scrollListener);
        initScreenLayout();
        this.imageAdapter = new ImageAdapter(this, this.photoList);
        this.photoGridView.setAdapter(this.imageAdapter);
        // A transparent selector keeps the grid's default press highlight from covering the
        // thumbnails.
        this.photoGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.photoGridView.setOnItemClickListener(new PhotoItemToggleListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back starts the cloud query with its loading dialog as the screen finishes.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // The shared bitmap cache for the strip is cleared only when it exists.
        if (PhotoLocalImageLoader.mCacheBitmapForMovie != null) {
            PhotoLocalImageLoader.mCacheBitmapForMovie.clear();
        }
        // The receiver may already be gone after onPause, hence the null check.
        if (this.broadcastReceiver != null) {
            unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }
        this.selectedItems.clear();
        // selectedItems and the static folder are reset so they do not carry into a later
        // instance.
        currentFolder = null;
    }

    /**
     * Unregisters while hidden; onResume registers a new receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.broadcastReceiver != null) {
            unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }
    }

    /**
     * Registers for "TIMEOUT_CATION" and then rescans the folder unless a folder result just
     * arrived.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.broadcastReceiver == null) {
            this.broadcastReceiver = new PhotoBackupTimeoutReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("TIMEOUT_CATION");
            registerReceiver(this.broadcastReceiver, filter);
        }
        if (!this.skipReload) {
            // With no storage path found, message 5 goes to messageHandler and the list is left
            // unchanged.
            if (PhotoFileList.getSDPath() != null) {
                if (PhotoFileList.lsmap != null) {
                    PhotoFileList.lsmap.clear();
                }
                this.photoList = PhotoFileList.findFile(currentFolder);
                // First-screen cells by display height: above 600 it is 16, except 1184 which gets
                // 12; exactly 480 gets 8; other heights up to 600 get 12.
                if (getWindowManager().getDefaultDisplay().getHeight() > 600) {
                    if (getWindowManager().getDefaultDisplay().getHeight() == 1184) {
                        this.gridCapacity = 12;
                    } else {
                        this.gridCapacity = 16;
                    }
                } else if (getWindowManager().getDefaultDisplay().getHeight() == 480) {
                    this.gridCapacity = 8;
                } else {
                    this.gridCapacity = 12;
                }
                int i;
                Map data;
                // Same padding rule as in onActivityResult: a short list is filled to
                // gridCapacity, and a longer one only has its last row completed.
                if (this.photoList.size() <= this.gridCapacity) {
                    i = this.photoList.size();
                    this.fillerCount = this.gridCapacity - i;
                    for (int j = 0; j < this.gridCapacity - i; j++) {
                        data = new HashMap();
                        data.put("fname", "photo_filling_item" + j);
                        this.photoList.add(data);
                    }
                } else if (this.photoList.size() > this.gridCapacity) {
                    i = this.photoList.size() % 4;
                    if (0 != i) {
                        this.fillerCount = 4 - i;
                        for (int k = 0; k < 4 - i; k++) {
                            data = new HashMap();
                            data.put("fname", "photo_filling_item" + k);
                            this.photoList.add(data);
                        }
                    } else {
                        this.fillerCount = 0;
                    }
                }
                // Selection is kept by file name through asyncItem, because positions can shift
                // after a rescan.
                for (i = 0; i < this.photoList.size(); i++) {
                    Boolean isSelectedTemp = ImageAdapter.isSelected.get(i);
                    Boolean asyncItemTemp = ImageAdapter.asyncItem.get(((Map) this.photoList.get(i)).get("fname"));
                    GlobalTool.printLog("fname:" + ((Map) this.photoList.get(i)).get("fname") + " isSelectedTemp:" + isSelectedTemp + " asyncItemTemp:" + asyncItemTemp);
                    // A name marked true re-selects whatever position it now occupies.
                    if (asyncItemTemp != null && asyncItemTemp.booleanValue()) {
                        ImageAdapter.isSelected.put(i, true);
                    }
                    // An entry missing from either map is reset to unselected in both; this runs
                    // after the check above, so it also undoes that check when only the position
                    // entry was missing.
                    if (isSelectedTemp == null || asyncItemTemp == null) {
                        ImageAdapter.isSelected.put(i, false);
                        ImageAdapter.asyncItem.put((String) ((Map) this.photoList.get(i)).get("fname"), false);
                    }
                }
                this.imageAdapter.notifyDataSetChanged();
            } else {
                this.messageHandler.sendEmptyMessage(5);
            }
        } else {
            // The folder result already filled the list, so this resume skips the rescan once and
            // later resumes scan again.
            this.skipReload = false;
        }
        // photoList here includes placeholder entries, so its size counts filled cells as well as
        // photos.
        if (this.photoList.size() > 0) {
            this.selectAllBox.setVisibility(View.VISIBLE);
        }
    }
}
