/*
 * Runs the photo restore screen: a vertical grid of downloadable photos, a horizontal strip of
 * chosen items below it, and the dialogs around a download handled by PhotoDownloadService.
 * onCreate finds the views, sizes them for the display, attaches adapters and listener objects,
 * and seeds the strip with four placeholder entries; onResume then pads photoList with placeholder
 * maps and gives each new position a false selection flag. Placeholders are maps whose
 * thumbnailUrl holds "photo_filling_item" plus an index, and they are matched by that text when
 * removed. Once showAlertProgressDialog registers this activity with the service, progress arrives
 * through getProgress. A value of 100 or -1 ends the download and opens a result dialog, and
 * onDestroy clears the static maps and lists shared with the adapters.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.LayoutConstants;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.service.PhotoDownloadService;
import com.sn.cloudsync.service.PhotoDownloadService.TransportProgressProcess;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.MHistorySharedPreference;
import com.sn.cloudsync.tools.PhotoAsyncDownload;
import com.sn.cloudsync.tools.PhotoAsyncFileUtil;
import com.sn.cloudsync.tools.PhotoDownloadAdapter;
import com.sn.cloudsync.tools.PhotoFileList;
import com.sn.cloudsync.tools.PhotoRestoreMovieAdapter;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * 照片恢复的类
 * 
 */
public class MainPhotoRestoreActivity extends Activity implements
		TransportProgressProcess {

	/** 照片恢复view */
	private GridView photoGridView;

	/** 开始恢复button */
	private Button restoreButton;

	/** 全选checkbox */
	CheckBox selectAllCheckBox;

	/** 适配器 */
	PhotoDownloadAdapter photoDownloadAdapter;

	/**
	 * Backs horizontalGridView with displayItems; updateFillerItems calls notifyDataSetChanged on
	 * it after each change to that list.
	 */
	PhotoRestoreMovieAdapter restoreMovieAdapter;

	/** 用户要下载恢复的照片list */
	List<Map<String, String>> photoList;

	private List pendingList = new ArrayList();

	private LinearLayout toolbarLayout = null;

	private LinearLayout bottomLayout = null;

	GridView horizontalGridView;

	/**
	 * Entries in the horizontal strip, real items mixed with placeholder maps; every entry needs a
	 * non-null thumbnailUrl, because updateFillerItems calls contains on it.
	 */
	ArrayList<Map<String, String>> displayItems = new ArrayList<Map<String, String>>();

	/**
	 * Set back to false by cancelDownload and dismissProgressDialog.
	 */
	Boolean isDownloading = false;

	/**
	 * cancelDownload acts only when this is non-null; getProgress declares a local Intent of the
	 * same name, so it never sets this field.
	 */
	Intent serviceIntent = null;

	/**
	 * Both views are created in showAlertProgressDialog and stay null until then, which is why
	 * getProgress checks them before use.
	 */
	ProgressBar progressBar;
	private TextView progressPercentText;

	/** 恢复过程进度条显示 */
	Dialog progressDialog;

	/**
	 * Holds whichever result dialog was shown last, from showSuccessDialog or
	 * showPhotoSuccessDialog.
	 */
	Dialog successDialog;

	private View alertDialogView;

	Button confirmButton;

	private TextView messageText;

	private Button dialogCancelButton;
	/** 加载时的进度条 */
	ProgressDialog loadingDialog;

	/** 显示恢复的电影过程的栏目 */
	ViewGroup.LayoutParams gridLayoutParams;

	/**
	 * Pixel width per strip item; the strip is sized as item count times this plus 10. onCreate
	 * sets it first, and adjustLayoutForScreen may replace it.
	 */
	int itemWidth;

	/**
	 * Rounds half away from zero: at density 1.5, 75dp gives 112.5 + 0.5 = 113, and -3dp gives
	 * -4.5 - 0.5 = -5.
	 */
	public static int dpToPx(Context c, int dp) {
		return (int) (dp * c.getResources().getDisplayMetrics().density
				+ (dp >= 0 ? 0.5F : -0.5F));
	}

	/**
	 * Matches exact display heights in pixels, so any other height keeps the XML sizes. The pad
	 * check runs last and overrides the item width and column width set by a height branch. It
	 * needs horizontalGridView already found, so it must run after findViewById in onCreate.
	 */
	private void adjustLayoutForScreen() {
		if (getWindowManager().getDefaultDisplay().getHeight() == 480) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 155);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}

			// LayoutConstants fields are static, so these sizes stay in effect for any later code
			// reading them, including the next onCreate of this activity.
			LayoutConstants.SIZE_LARGE = 75;
			LayoutConstants.SIZE_MEDIUM = 45;
			// At density 1.0 this gives itemWidth 75 + 2 = 77 pixels.
			itemWidth = dpToPx(this, LayoutConstants.SIZE_LARGE) + 2;
			horizontalGridView.setColumnWidth(75);
			horizontalGridView.setPadding(5, 0, 0, 0);

		}

		if (getWindowManager().getDefaultDisplay().getHeight() == 960) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 400);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}

			LayoutConstants.SIZE_LARGE = 85;
			LayoutConstants.SIZE_MEDIUM = 64;
			itemWidth = dpToPx(this, LayoutConstants.SIZE_LARGE) + 4;
			horizontalGridView.setColumnWidth(128);
		}

		// The 854 and 800 branches only change the photo grid height; itemWidth and the strip
		// column width keep their earlier values.
		if (getWindowManager().getDefaultDisplay().getHeight() == 854) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 460);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}
		}
		if (getWindowManager().getDefaultDisplay().getHeight() == 800) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 400);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}
		}
		if (getWindowManager().getDefaultDisplay().getHeight() == 1184) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 545);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}
			LayoutConstants.SIZE_LARGE = 88;
			LayoutConstants.SIZE_MEDIUM = 70;
			itemWidth = dpToPx(this, LayoutConstants.SIZE_LARGE) + 2;
			horizontalGridView.setColumnWidth(170);
		}

		if (getWindowManager().getDefaultDisplay().getHeight() == 1280) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 670);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}

			LayoutConstants.SIZE_LARGE = 90;
			LayoutConstants.SIZE_MEDIUM = 72;

			// Only the 1280 branch also fixes the bottom bar height, at 215 pixels.
			LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 215);
			if (bottomLayout != null) {
				bottomLayout.setLayoutParams(bottomParams);
			}
			itemWidth = dpToPx(this, LayoutConstants.SIZE_LARGE) + 2;
			horizontalGridView.setColumnWidth(170);
		}

		// Runs after the height checks, so on a pad the 750-pixel grid and 200-wide columns win
		// whatever height matched.
		if (GlobalTool.isPad(this)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 750);

			if (photoGridView != null) {
				photoGridView.setLayoutParams(params);
			}

			itemWidth = dpToPx(this, 200) + 2;
			// 设置item的宽度
			horizontalGridView.setColumnWidth(200);
		}
	}

	/**
	 * The handler and listeners are built during field initialization, before onCreate runs, and
	 * each holds a reference to this activity.
	 */
	Handler uiHandler = new PhotoRestoreHandler(this);

	private AdapterView.OnItemClickListener gridItemClickListener = new PhotoRestoreItemClickListener(
			this);

	private AdapterView.OnItemClickListener horizontalItemClickListener = new PhotoRestoreRemoveItemListener(
			this);

	private View.OnClickListener selectAllListener = new SelectAllClickListener(
			this);

	private View.OnClickListener restoreListener = new StartRestoreClickListener(
			this);

	/**
	 * Count of entries in photoList at onCreate, taken before onResume appends placeholders.
	 */
	int totalPhotoCount;

	/**
	 * type 0 pads the strip up to four entries without removing existing placeholders. Type 1
	 * removes placeholders, then pads back to four. Type 2 removes them and appends fillerTarget
	 * new ones. Type 3 only removes them. Types 0 and 1 run only while fillerTarget is not
	 * negative, and any other type only resizes. Example, type 1 with one real item and two
	 * placeholders: both are removed and three are added (indexes 0 to 2), giving four columns and
	 * a width of 4 * itemWidth + 10.
	 */
	final void updateFillerItems(int type) {
		if ((type == 0) && (this.fillerTarget >= 0)) {
			int gridSize = this.displayItems.size();
			for (int i = 0; i < 4 - gridSize; ++i) {
				HashMap item = new HashMap();
				item.put("thumbnailUrl", "photo_filling_item" + i);
				this.displayItems.add(item);
			}
		}
		if ((type == 1) && (this.fillerTarget >= 0)) {
			int listsize = this.displayItems.size();
			ArrayList fillerItems = new ArrayList();
			// Placeholders are collected first and removed in a second loop, so the list is not
			// changed while it is being indexed.
			for (int j = 0; j < listsize; ++j) {
				Map entry = this.displayItems.get(j);
				if (((String) entry.get("thumbnailUrl"))
						.contains("photo_filling_item")) {
					fillerItems.add(entry);
				}

			}

			for (int k = 0; k < fillerItems.size(); ++k) {
				Map filler = (Map) fillerItems.get(k);
				this.displayItems.remove(filler);
			}

			// Entries whose thumbnailUrl happens to contain the marker text are removed here as
			// well, because only the text is compared.
			if (this.displayItems.size() < 4) {
				int remaining = this.displayItems.size();
				for (int i = 0; i < 4 - remaining; ++i) {
					HashMap item = new HashMap();
					item.put("thumbnailUrl", "photo_filling_item" + i);
					this.displayItems.add(item);
				}
			}

		}

		if (type == 2) {
			int gridSize = this.displayItems.size();
			ArrayList fillerItems = new ArrayList();
			for (int k = 0; k < gridSize; ++k) {
				Map entry = this.displayItems.get(k);
				if (((String) entry.get("thumbnailUrl"))
						.contains("photo_filling_item")) {
					fillerItems.add(entry);
				}

			}

			for (int k = 0; k < fillerItems.size(); ++k) {
				Map filler = (Map) fillerItems.get(k);
				this.displayItems.remove(filler);
			}
			if (this.fillerTarget > 0) {
				for (int k = 0; k < this.fillerTarget; ++k) {
					HashMap item = new HashMap();
					item.put("thumbnailUrl", "photo_filling_item" + k);
					this.displayItems.add(item);
				}
			}
		}

		if (type == 3) {
			int gridSize = this.displayItems.size();
			ArrayList fillerItems = new ArrayList();
			for (int l = 0; l < gridSize; ++l) {
				Map entry = this.displayItems.get(l);
				if (((String) entry.get("thumbnailUrl"))
						.contains("photo_filling_item")) {
					fillerItems.add(entry);
				}

			}

			for (int l = 0; l < fillerItems.size(); ++l) {
				Map filler = (Map) fillerItems.get(l);
				this.displayItems.remove(filler);
			}
		}

		// Because the grid uses NO_STRETCH, the strip shows exactly one fixed-width column per
		// entry, and its width must be recomputed after every change to the count.
		this.gridLayoutParams.width = (this.displayItems.size() * this.itemWidth + 10);
		this.horizontalGridView.setNumColumns(this.displayItems.size());
		this.horizontalGridView.setLayoutParams(this.gridLayoutParams);
		this.restoreMovieAdapter.notifyDataSetChanged();
	}

	AbsListView.OnScrollListener scrollListener = new PhotoListScrollListener(this);

	/**
	 * fillerCount records how many placeholders fillPageWithPlaceholders last appended to
	 * photoList. fillerTarget is the count appended by updateFillerItems type 2 and the gate for
	 * types 0 and 1.
	 */
	int fillerCount = 0;
	int fillerTarget = 4;

	/**
	 * Shows a non-cancelable, indeterminate dialog and keeps it in loadingDialog so onDestroy can
	 * dismiss it, then starts SelectAllThread.
	 */
	final void showLoadingDialog() {
		String loadPhoto = getResources().getString(R.string.date_please_wait);
		loadingDialog = ProgressDialog.show(this, null, loadPhoto, true, false);
		if (GlobalTool.isPad(this)) {
			setDialogText(loadingDialog.getWindow().getDecorView());
		}

		new SelectAllThread(this).start();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the current static SIZE_LARGE, which an earlier instance's adjustLayoutForScreen
		// may already have changed.
		itemWidth = dpToPx(this, LayoutConstants.SIZE_LARGE) + 4;
		this.setContentView(R.layout.photos_restore_main);
		restoreButton = (Button) findViewById(R.id.photorestore_button);
		photoGridView = (GridView) findViewById(R.id.photorestore_gridview);
		photoGridView.setOnItemClickListener(gridItemClickListener);

		horizontalGridView = (GridView) findViewById(R.id.horizontalgrid);
		bottomLayout = (LinearLayout)findViewById(R.id.linearLayout346);
		// Kept and changed in place by updateFillerItems; the cast assumes the strip's parent is a
		// LinearLayout.
		gridLayoutParams = (LinearLayout.LayoutParams) horizontalGridView
				.getLayoutParams();
		if (GlobalTool.isPad(this)) {
			// 设置item的宽度
			horizontalGridView.setColumnWidth(200);
		} else {
			horizontalGridView.setColumnWidth(dpToPx(getApplicationContext(),
					LayoutConstants.SIZE_LARGE));
		}
		// NO_STRETCH keeps columns at the set width, so the strip width is controlled only by
		// updateFillerItems.
		horizontalGridView.setStretchMode(GridView.NO_STRETCH);
		horizontalGridView.setOnItemClickListener(horizontalItemClickListener);

		selectAllCheckBox = (CheckBox) findViewById(R.id.checkBox_selectAll);
		selectAllCheckBox.setOnClickListener(selectAllListener);
		photoGridView.setOnScrollListener(scrollListener);
		restoreButton.setOnClickListener(restoreListener);
		// photoList aliases the shared static PhotoFileList.parsedPhotoDownloadList, so
		// placeholders added in fillPageWithPlaceholders go into that shared list, and onDestroy
		// empties it for everyone holding it.
		photoList = PhotoFileList.parsedPhotoDownloadList;
		totalPhotoCount = photoList.size();
		photoGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		horizontalGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Must follow the findViewById calls above, since it uses horizontalGridView and
		// bottomLayout.
		adjustLayoutForScreen();
		photoDownloadAdapter = new PhotoDownloadAdapter(photoList.size(), this,
				photoList);
		photoGridView.setAdapter(photoDownloadAdapter);

		restoreMovieAdapter = new PhotoRestoreMovieAdapter(
				MainPhotoRestoreActivity.this, displayItems);
		horizontalGridView.setAdapter(restoreMovieAdapter);
		// displayItems is still empty here, so this adds four placeholders and sets the strip
		// width to 4 * itemWidth + 10.
		updateFillerItems(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These are static and shared, so clearing them here lets the next instance start with no
		// selections, cached flags or listed photos.
		PhotoDownloadAdapter.asyncItem.clear();
		PhotoDownloadAdapter.isSelected.clear();
		if (PhotoFileList.parsedPhotoDownloadList != null) {
			PhotoFileList.parsedPhotoDownloadList.clear();
		}
		if (PhotoAsyncDownload.mCacheBitmapForRestoreMovie != null) {
			PhotoAsyncDownload.mCacheBitmapForRestoreMovie.clear();
		}
		photoDownloadAdapter.stopLoader();
		restoreMovieAdapter.stopLoader();
		
		// Dismisses a loading dialog that is still open so it does not outlive the activity
		// window.
		if (loadingDialog!=null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Repeated resumes add no more entries: with 5 photos and a page of 12, the first call
		// makes 12 entries, and on the next call 12 <= 12 adds 0.
		fillPageWithPlaceholders(0);

	}

	private int pageSize = 0;

	/**
	 * Page size is 12 on displays up to 600 pixels high or exactly 1184, otherwise 16. Short lists
	 * are padded to one full page; longer ones are padded to a multiple of 4. Example at height
	 * 800: 5 photos get 11 placeholders (16 in all); 18 photos get 18 % 4 = 2, making 20.
	 */
	final void fillPageWithPlaceholders(int mode) {
		if (getWindowManager().getDefaultDisplay().getHeight() > 600) {
			if (getWindowManager().getDefaultDisplay().getHeight() == 1184) {
				pageSize = 12;
			} else {
				pageSize = 16;
			}
		} else {
			pageSize = 12;
		}

		if (photoList.size() <= pageSize) {
			int startSize = photoList.size();

			fillerCount = pageSize - startSize;
			for (int i = 0; i < pageSize - startSize; ++i) {
				HashMap item = new HashMap();
				item.put("thumbnailUrl", "photo_filling_item" + i);

				photoList.add(item);
			}
		} else if (photoList.size() > pageSize) {
			int startSize = photoList.size();

			int filledNum = startSize % 4;

			if (filledNum != 0) {

				fillerCount = 4 - filledNum;
				for (int i = 0; i < 4 - filledNum; ++i) {
					HashMap item = new HashMap();
					item.put("thumbnailUrl", "photo_filling_item" + i);

					photoList.add(item);
				}
			}
		}

		for (int i = 0; i < photoList.size(); ++i) {
			// Only positions with no entry yet are seeded, so selections made earlier survive a
			// resume. Placeholder URLs repeat across calls and share one asyncItem key.
			if (PhotoDownloadAdapter.isSelected.get(i) == null) {
				PhotoDownloadAdapter.isSelected.put(i, false);

				PhotoDownloadAdapter.asyncItem
						.put(((String) ((Map) photoList.get(i))
								.get("thumbnailUrl")), false);
			}
		}

	}

	/**
	 * Builds the download dialog at 0 percent, then registers this activity with the service so
	 * later getProgress calls update this bar and text.
	 */
	final void showAlertProgressDialog() {
		alertDialogView = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
		messageText = ((TextView) alertDialogView.findViewById(R.id.message));
		progressPercentText = ((TextView)alertDialogView.findViewById(R.id.progress_percent));
        progressBar = ((ProgressBar)alertDialogView.findViewById(R.id.progress));
        progressBar.setMax(100);
        progressBar.setProgress(0);
        dialogCancelButton = ((Button)alertDialogView.findViewById(R.id.dialog_cancel));
        dialogCancelButton.setOnClickListener(new RestoreConfirmClickListener(this));
        messageText.setText(R.string.activity_picture_tx21);
        String percentText = String.format(getResources().getString(R.string.contact_dialog), 0);
        progressPercentText.setText(percentText);
        progressDialog = DialogUtils.createCenteredDialog(this, alertDialogView);
        progressDialog.show();
        PhotoDownloadService.setTransportProgressProcessListener(this);
	}

	String userId;

	/**
	 * Sets isLoading and starts PageLoadThread with the given direction. The user id is copied to
	 * PhotoAsyncFileUtil only when logged in and non-empty, otherwise its previous value stays.
	 */
	final void loadPhotoList(int forward) {
		loadingDialog = ProgressDialog.show(this, null, "数据加载中，请稍后...", true,
				false);
		if (GlobalTool.isPad(this)) {
			setDialogText(loadingDialog.getWindow().getDecorView());
		}
		isLoading = true;

		if (SyncSettings.isLoggedIn()) {
			userId = SyncSettings.getUserId();
			if (!TextUtils.isEmpty(userId)) {
				PhotoAsyncFileUtil.userId = userId;
			}
		}
		new PageLoadThread(this, forward).start();
	}

	boolean isLoading = false;

	/**
	 * Sets the shared cancel flag before stopping the service; dismissProgressDialog later sets
	 * that flag back to false.
	 */
	final void cancelDownload() {
		if (serviceIntent != null) {
			// 下载恢复照片停止服务
			isDownloading = false;

			PhotoFileList.isCancelDownload = true;

			Intent intent = new Intent(MainPhotoRestoreActivity.this,
					PhotoDownloadService.class);
			stopService(intent);

		}
	}

	/**
	 * A ViewGroup returns after visiting its children, so only leaf views reach the TextView
	 * branch. Button is a TextView subclass, so buttons also get the 15sp size.
	 */
	public static void setDialogText(View view) {
		if ((view instanceof ViewGroup)) {
			ViewGroup group = (ViewGroup) view;
			int i = 0;
			int j = group.getChildCount();
			while (true) {
				if (i >= j) {
					return;
				}
				setDialogText(group.getChildAt(i));
				i++;
			}
		}
		if ((view instanceof TextView)) {
			((TextView) view).setTextSize(15);
		}
	}

	/**
	 * Records the history entry "4001*" plus the restored count before building the dialog. The
	 * dialog is skipped while the activity is finishing, since showing it then would use a closing
	 * window.
	 */
	public void showSuccessDialog() {
		View localView = this.getLayoutInflater().inflate(
				R.layout.success_dialog, null);
		TextView titleTx = (TextView) localView.findViewById(R.id.success_title);
		TextView contentTx = (TextView) localView.findViewById(R.id.success_content);
		final Button dialogSuccess = (Button) localView.findViewById(R.id.dialog_success);
		dialogSuccess.setBackgroundResource(R.drawable.dialog_btn_normal);
		String content;
		GlobalTool.printLog("2013PhotoFileList.photoRestoreCounts == "+ PhotoFileList.photoRestoreCounts);
		
		MHistorySharedPreference.setRecordHistory(getApplicationContext(), "4001*" + PhotoFileList.photoRestoreCounts);
		
		// With a count of 0, the generic success title is also used as the body text; otherwise
		// the count fills the formatted message.
		if (PhotoFileList.photoRestoreCounts == 0) {
			content = this.getResources().getString(R.string.success_recevory_title);
		}else {
			content = this.getResources().getString(R.string.recovery_photo_successful, 
					PhotoFileList.photoRestoreCounts);
		}
		
		titleTx.setText(this.getResources().getString(R.string.success_recevory_title));
		contentTx.setText(content);
		dialogSuccess.setOnClickListener(new PhotoRestoreCloseListener(this));
		
		if (!isFinishing()) {
			successDialog = DialogUtils.createCenteredDialog(
					MainPhotoRestoreActivity.this, localView);
			successDialog.show();
		}
	}

	public void showPhotoSuccessDialog(final int result) {
		View localView = this.getLayoutInflater().inflate(
				R.layout.photo_success_dialog, null);
		TextView titleTx = (TextView) localView.findViewById(R.id.photo_success_title);
		final Button dialogSuccess = (Button) localView.findViewById(R.id.photo_dialog_success);
		dialogSuccess.setBackgroundResource(R.drawable.dialog_btn_normal);
		titleTx.setTextSize(20);
		// 0 shows the success title; any other value, including the -1 from getProgress, shows the
		// retry text.
		if (result == 0) {
			titleTx.setText(this.getResources().getString(R.string.success_recevory_title));
		}else {
			titleTx.setText(this.getResources().getString(R.string.retry_recevory_content));
		}
		
		dialogSuccess.setOnClickListener(new PhotoRestoreDismissListener(this));
		if (!isFinishing()) {
			successDialog = DialogUtils.createCenteredDialog(
					MainPhotoRestoreActivity.this, localView);
			successDialog.show();
		}
	}

	@Override
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			this.progressDialog.dismiss();
		}
		isDownloading = false;
		PhotoFileList.isCancelDownload = false;
	}

	@Override
	public void getProgress(int progress) {
		if (progress == -1) {
			this.showPhotoSuccessDialog(-1);
			// 下载恢复照片停止服务
			Intent serviceIntent = new Intent(MainPhotoRestoreActivity.this, PhotoDownloadService.class);
			stopService(serviceIntent);
			return;
		}
		if (this.progressBar != null) {
			this.progressBar.setProgress(progress);
		}
		if (this.progressPercentText != null) {
			String percentText = String.format(getResources().getString(R.string.contact_dialog), 
					progress);
			progressPercentText.setText(percentText);
		}
		if (progress == 100) {
			// 下载恢复照片停止服务
			Intent serviceIntent = new Intent(MainPhotoRestoreActivity.this, PhotoDownloadService.class);
			stopService(serviceIntent);
			dismissProgressDialog();
			showSuccessDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only a login result that is RESULT_OK, carries data, and has isLoginSuccess
		// true; every other result is ignored.
		if ((LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode)
				&& (RESULT_OK == resultCode) && (data != null) 
				&& (data.getBooleanExtra("isLoginSuccess", false))) {
			
			String userInfo = data.getStringExtra("request_result");
			// Auto-login defaults to true when the extra is missing.
			boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
			LoginTool.doLogin(getApplicationContext(), "0", userInfo, isAutoLogin, null);
			CookieStore cookieStore = HttpClientUtils.getCookieStore(data);
			GlobalTool.printLog("cookieStore == " + (cookieStore != null));
			// The store is saved even when it is null, which replaces any earlier one.
			SyncSettings.setCookieStore(cookieStore);
			
		}
	}

}
