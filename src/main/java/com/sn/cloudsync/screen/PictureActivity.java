/*
 * Shows the photo backup and restore screen: a two-row action list, a line of photo counts, and
 * the last sync time for the signed-in account. onCreate registers a refresh receiver, builds the
 * list and starts PhotosSyncService. Each onResume refreshes the login-dependent text, scans one
 * storage's DCIM/Camera folder into the static PhotoFileList state, and posts a message to the
 * handler. Server photo lists are parsed into PhotoFileList.parsedPhotoDownloadList, with paging
 * values stored in SyncSettings. startDownload and startPhotoSync each show a blocking progress
 * dialog before starting a worker thread, and onDestroy dismisses that dialog.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.service.PhotosSyncService;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoAsyncFileUtil;
import com.sn.cloudsync.tools.PhotoFileList;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends Activity {
	String userId;
	private BroadcastReceiver mPhotoSyncReceiver;
	private ListView listView;
	private MoreAdapter adapter;
	private List dataList;
	TextView pictureText = null;
	private TextView syncTimeText;
	/**
	 * Rebuilt on every parse; it holds the thumbnail URIs in the same order as the entries added
	 * to the shared download list.
	 */
	private List thumbnailUrls;
	/**
	 * When logged out, onResume puts this value into both of the first two placeholders of the
	 * count text.
	 */
	int syncCount = 0;
	ProgressDialog progressDialog;
	boolean hasPendingSync = false;
	boolean isLoggedIn;
	/**
	 * Receives message 2 after the camera scan in onResume, or message 5 when no external storage
	 * is mounted.
	 */
	Handler handler = new PictureHandler(this);

	/**
	 * Expects a response shaped like
	 * {"data":{"pic":[...],"totalPageCount","picCount","isLastPage"}} and turns each pic object
	 * into a map. Returns the shared static list rather than a new one, so callers and other
	 * screens see the same entries. On a JSON error it returns null, and the shared list keeps
	 * whatever entries were added before the failure.
	 */
	List parsePhotoList(String response){
		// A fresh list, so URLs from a previous page never mix with this one.
		thumbnailUrls=new ArrayList();
		if(PhotoFileList.parsedPhotoDownloadList!=null){
			// Clearing before parsing makes the shared list hold only this response's photos.
			PhotoFileList.parsedPhotoDownloadList.clear();
			}
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONObject data = jsonObject.getJSONObject("data");
			JSONArray pic = data.getJSONArray("pic");
			String totalPageCount = data.getString("totalPageCount");
			String picCount = data.getString("picCount");
			String isLastPage = null;
			// isLastPage is read only when there are photos. For example, picCount "0" stores
			// "false" without the key having to be present.
			if(Integer.parseInt(picCount) > 0) {
				isLastPage = data.getString("isLastPage");
			} else {
				isLastPage = "false";
			}
			// The three paging values are stored as strings, exactly as received.
			SyncSettings.setPhotoPageTotal(totalPageCount);
			SyncSettings.setLastPhotoPage(isLastPage);
            SyncSettings.setPhotoListCount(picCount);

			for(int i = 0; i < pic.length(); i++){
				Map ls = new HashMap();
				JSONObject newsObject = pic.getJSONObject(i);
			    String fileId = newsObject.getString("id");
			    String fileName = newsObject.getString("trueName");
			    String sourceUri = newsObject.getString("sourceUri");
			    String thumbnailUri = newsObject.getString("thumbnailUri");
			    if (!thumbnailUri.isEmpty()) {
			    	// Substitutes a fixed size into the URI template: ".../${imgSize}/a.jpg"
			    	// becomes ".../120x90/a.jpg".
			    	thumbnailUri = thumbnailUri.replace("${imgSize}", "120x90");
			    }

			    String clientPath = newsObject.getString("clientPath");
			    ls.put("id", fileId);
				ls.put("sourceUri", sourceUri);
				ls.put("thumbnailUri", thumbnailUri);
			    ls.put("clientPath", clientPath);
			    // Despite the key name, this is a full download URL made from the scheme prefix,
			    // the stored "address" preference, the id and the name. For example, fileId 7 and
			    // trueName a.jpg give
			    // prefix+address+"/cloud-api/files/downloadSal?fileId=7&fileName=a.jpg&applicationType=2".
			    ls.put("thumbnailUrl", GlobalTool.getPreHTTP(this) + ModifySharedPreference.getPreferencesStringValue(this, "global", "address") + "/cloud-api/files/downloadSal?fileId=" + fileId + "&fileName=" + fileName + "&applicationType=2");
			    PhotoFileList.parsedPhotoDownloadList.add(ls);
			    thumbnailUrls.add(thumbnailUri);
			} 

			}catch (JSONException e) {		
				// Frame [0] is getStackTrace and frame [1] is this method, so index 2 logs the
				// file and line of whoever called parsePhotoList.
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName()); 
				GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				return null;
			}
		return PhotoFileList.parsedPhotoDownloadList;
	}
	/**
	 * Status 0 builds the backup prompt; any other value builds the restore prompt. Both use the
	 * same layout, message and button texts, but each wires its own cancel, dismiss and confirm
	 * listeners.
	 */
	void showConfirmDialog(int status) {
		Dialog dialog = null;
		RelativeLayout alertview = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.dialog_contact_merge_success, null);
		TextView title = (TextView) alertview
				.findViewById(R.id.merge_contact_recover_title);
		TextView content = (TextView) alertview
				.findViewById(R.id.merge_contact_success_content);
		Button confirmBtn = (Button) alertview
				.findViewById(R.id.merge_contact_recover_confirm_btn);
		Button cancelBtn = (Button) alertview
				.findViewById(R.id.merge_contact_recover_cancel_btn);
		switch (status) {
		case 0:
			dialog = DialogUtils.createCenteredDialog(this, alertview);
			title.setText(R.string.picture_backup_dialog_title);
			content.setText(R.string.picture_dialog_message);
			confirmBtn.setText(R.string.picture_dialog_confirm_btn);
			cancelBtn.setText(R.string.picture_dialog_cancel_btn);
			dialog.show();
			// Tapping outside cancels the dialog, which triggers the cancel listener rather than
			// the cancel button's listener.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new PictureCancelListener(this));
			cancelBtn.setOnClickListener(new PictureDialogDismissListener(this, dialog));
			confirmBtn.setOnClickListener(
					new PictureDialogConfirmListener(this, dialog));
			break;
		default:
			dialog = DialogUtils.createCenteredDialog(this, alertview);
			title.setText(R.string.picture_recevor_dialog_title);
			content.setText(R.string.picture_dialog_message);
			confirmBtn.setText(R.string.picture_dialog_confirm_btn);
			cancelBtn.setText(R.string.picture_dialog_cancel_btn);
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new PictureDialogCancelListener(this));
			cancelBtn.setOnClickListener(new PictureRestoreDismissListener(this, dialog));
			confirmBtn.setOnClickListener(
					new PictureNetworkRetryListener(this, dialog));
			break;
		}
	}

	/**
	 * The progress dialog is indeterminate and cannot be cancelled. It is kept in a field so later
	 * code and onDestroy can dismiss it. backUpOrQuery is passed unchanged to the scan thread.
	 */
	void startDownload(int backUpOrQuery) {
		progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍后...", true, false);
		// On tablets the dialog's decor view is handed to MainPhotoRestoreActivity.setDialogText
		// before the thread starts.
		if (GlobalTool.isPad(this)) {
			MainPhotoRestoreActivity.setDialogText(progressDialog.getWindow().getDecorView());
		}
		new PictureFolderScanThread(this, backUpOrQuery).start();
	}

	/**
	 * Parses only a non-empty response that does not contain "Please wait". The parse result is
	 * discarded, because its effect lands in the shared PhotoFileList list. A null or empty
	 * response shows a connection-error toast.
	 */
	private void handleServerData(String serverData) {
		Boolean isReceiveTimeoutException = false;
		Log.e("jordan","login serverData == " + serverData);
		if (!TextUtils.isEmpty(serverData)) {
			if (!serverData.contains("Please wait") && !isReceiveTimeoutException) {//成功
				parsePhotoList(serverData);
			}
		} else {
			GlobalTool.printLog("logintool serverData is null");
			MyToast.makeText(
					getApplicationContext(),
					R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void registerBackupReceiver(){
		// The receiver is kept in a field so onDestroy can unregister it. It reacts only to
		// broadcasts with the action below.
		mPhotoSyncReceiver = new PictureRefreshReceiver(this);
		IntentFilter filter = new IntentFilter("com.sn.cloudsync.screen.Backup.fish");
		this.registerReceiver(mPhotoSyncReceiver, filter);
	}
	
	/**
	 * Same dialog setup as startDownload. When logged out, userId and PhotoAsyncFileUtil.userId
	 * keep their previous values, which is null if never set.
	 */
	final void startPhotoSync() {
		progressDialog = ProgressDialog.show(this, null, "数据加载中，请稍后...", true, false);
		if (GlobalTool.isPad(this)) {
			MainPhotoRestoreActivity.setDialogText(progressDialog.getWindow().getDecorView());
		}
		if(SyncSettings.isLoggedIn()) {
		userId =SyncSettings.getUserId();
		PhotoAsyncFileUtil.userId=userId;
		}
		new PictureQueryThread(this).start();
	}

	private void startSyncService() {
		Intent intent = new Intent();
		// Started from every onCreate; if the service is already running, this only delivers
		// another start request.
		intent.setClass(this, PhotosSyncService.class);
		startService(intent);
	}
	/**
	 * Builds the upload and download rows from three index-aligned arrays, so adding a row means
	 * extending all three. The count text starts as 0, 0 and the stored cloud photo count.
	 */
	public void initViews() {
		dataList = new ArrayList();
		listView = (ListView) findViewById(R.id.lv_picture);
		pictureText = (TextView) findViewById(R.id.text_picture);
		syncTimeText = (TextView) findViewById(R.id.photo_synchronization_time);
		String prefix = getResources().getString(R.string.activity_data_tx3);
		String text = String.format(prefix, 0, 0, SyncSettings.getCloudPhotoCount());
		pictureText.setText(text);
		Drawable[] drawable = { getResources().getDrawable( R.drawable.icon_list_upload), getResources().getDrawable( R.drawable.icon_list_download) };
		String[] titleName = { getString(R.string.activity_picture_tx11), getString(R.string.activity_picture_tx21) };
		String[] contentName = { getString( R.string.activity_picture_tx12), getString( R.string.activity_picture_tx22) };
		for (int i = 0; i < titleName.length; i++) {
			Map ls = new HashMap();
			ls.put("item1_imageivew", drawable[i]);
			ls.put("item1_bigtv", titleName[i]);
			ls.put("item1_smalltv", contentName[i]);
			dataList.add(ls);
		}
		// The map keys must match the from-array, in order, and the from-array matches the view
		// ids one to one.
		adapter = new MoreAdapter(this, dataList, R.layout.item, new String[] { "item1_imageivew", "item1_bigtv", "item1_smalltv" }, new int[] { R.id.iv, R.id.bigtv, R.id.smalltv }, "yellow");
		listView.setAdapter(adapter);	
		addListener(listView);	
	}

	public void addListener(View input) {
		// Attaches the item listener only when given this activity's list view; other views are
		// ignored.
		if (input == listView) {
			listView.setOnItemClickListener(new PictureItemClickListener(this));
		}
	}

	/**
	 * Returns null unless external storage is MEDIA_MOUNTED, and onResume relies on that null to
	 * choose message 5.
	 */
	public String getExternalStoragePath() {
		File sdDir = null;
		String path = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		if (sdDir != null) {
			path = sdDir.toString();
		}
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a login result with RESULT_OK and non-null data is handled. isLoginSuccess defaults
		// to false, and isAutoLogin defaults to true when the extra is absent.
		if (LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode && RESULT_OK == resultCode && null != data) {
			boolean isLoginSuccess = data.getBooleanExtra("isLoginSuccess", false);
			if (isLoginSuccess) {
				String result = data.getStringExtra("request_result");
				boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
				LoginTool.doLogin(getApplicationContext(), "0", result, isAutoLogin, null);
				CookieStore cookieStore = HttpClientUtils.getCookieStore(data);	
				// 只记录是否取得 Cookie，不输出内容
				GlobalTool.printLog("cookieStore == " + (cookieStore != null));
				// Stored even when null, replacing any earlier cookie store in SyncSettings.
				SyncSettings.setCookieStore(cookieStore);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the views exist and the service starts last, so a
		// broadcast arriving very early reaches a screen whose views are not built yet.
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.layout_picture);
		registerBackupReceiver();
		initViews();
		startSyncService();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	    if (null != mPhotoSyncReceiver) {
	    	unregisterReceiver(mPhotoSyncReceiver);
	    }
		// The static scan results are cleared so the next screen instance starts from an empty
		// map.
		PhotoFileList.lsmap.clear();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String prefix = getResources().getString(R.string.activity_data_tx3);
		
		isLoggedIn  = SyncSettings.isLoggedIn();
		if (isLoggedIn) {
			// Logged in: the local backup counter is reset to 0. Logged out: the cloud count is
			// zeroed first, so the text shows syncCount twice and then 0.
			if (PhotoFileList.localBackupPhotos > 0) {
				PhotoFileList.localBackupPhotos = 0;
			}
		} else {
			SyncSettings.setCloudPhotoCount(0);
			
			String text = String.format(prefix, syncCount, syncCount, SyncSettings.getCloudPhotoCount());
			pictureText.setText(text);
		}

		if (isLoggedIn) {
			SharedPreferences preferences = getSharedPreferences("global",
					MODE_PRIVATE);
			String userName = "";
			// The account manager's name is preferred, with GlobalTool's stored name as the
			// fallback. The sync-time key appends "photo_Recent_sy_time", so user "u1" reads
			// "u1photo_Recent_sy_time".
			if (AccountUtils.getAccountName(this) != null) {
				userName = AccountUtils.getAccountName(this);
			} else {
				userName = GlobalTool.getUseName(this);
			}

			if (preferences.contains(userName + "photo_Recent_sy_time")) {
				String syTimeText = ModifySharedPreference
						.getPreferencesStringValue(this, "global", userName
								+ "photo_Recent_sy_time");
				syncTimeText.setText(syTimeText);
			} else {
				syncTimeText.setText(getString(R.string.main_content));
			}

		} else {
			syncTimeText.setText("");
		}
		// 在各存储的相机目录中查找照片
		if (getExternalStoragePath() != null) {
			// Storage roots are tried in order. The first DCIM/Camera folder holding at least one
			// regular file is scanned, message 2 is sent, and the method returns, so later roots
			// are never scanned.
			String[] sdPaths = PhotoFileList.getSDPath(getApplicationContext());
			if (PhotoFileList.lsmap != null) {
				// Cleared before scanning so results from an earlier resume do not accumulate.
				PhotoFileList.lsmap.clear();
			}
			for (String sdPath : sdPaths) {
				String cameraPath = sdPath + "/DCIM/Camera";

				File cameraDir = new File(cameraPath);
				if (cameraDir.exists()) {
					File fileArr[] = cameraDir.listFiles();
					boolean hasFiles = false;
					// listFiles returns null on an I/O error or for a non-directory; that case is
					// treated as an empty folder.
					for (File file : fileArr != null ? fileArr : new File[0]) {
						if (file.exists() && file.isFile()) {
							hasFiles = true;
							break;
						}
					}
					if (hasFiles) {
						PhotoFileList.findFile(cameraPath);
						handler.sendEmptyMessage(2);
						return;
					}
				}
			}
			// Reached when no camera folder has files; message 2 is still sent, with an empty scan
			// map.
			handler.sendEmptyMessage(2);
		} else {
			handler.sendEmptyMessage(5);
		}
	}
}
