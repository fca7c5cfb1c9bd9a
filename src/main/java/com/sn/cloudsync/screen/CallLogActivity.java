/*
 * Screen for backing up and restoring the device's call log. On create it starts
 * CallLogSyncService and builds a two-row list whose clicks go to a listener class. When a
 * progress dialog opens, it registers itself with the service instance and then receives stage
 * codes through getProgress and a record count through getCount. Those callbacks drive the
 * progress bar, the result, retry and restore dialogs and the count line, taking the last entry of
 * operationList as the current operation (1 backup, 2 restore). A timeout receiver is registered
 * from onCreate to onDestroy.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.common.DialogUtils;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.dedup.CallLogDao;
import com.sn.cloudsync.service.CallLogSyncService;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.mivaro.accountmanager.AccountUtils;
import com.mivaro.accountmanager.util.HttpClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class CallLogActivity extends Activity implements CallLogSyncService.TransportProgressProcess {

	private ListView listView;

	TextView callLogText;
	private List dataList;
	/**
	 * getCount and the -1 progress path read entry size()-1, so an operation type must be added
	 * before the service reports back.
	 */
	List operationList;
	private MoreAdapter adapter;
	Dialog progressDialog;
	Dialog retryDialog;
	Dialog recoverDialog;
	// 当前的下载的百分比
	private TextView progressPercentText;
	private ProgressBar progressBar;
	private Button cancelButton;
	boolean isLoggedIn;
	// 上次同步时间
	private TextView syncTimeText;
	/**
	 * -1 means no count has been reported yet; getCount sets it, and both success dialogs read it.
	 */
	private int resultCount = -1;
	private CallLogTimeoutReceiver timeoutReceiver;
	private CallLogSyncService syncService;

	/**
	 * Works only if the service has already created its static instance; otherwise no listener is
	 * set and this screen gets no progress or count callbacks for that run.
	 */
	private void bindSyncService() {
		syncService = CallLogSyncService.getServiceInstance();
		if (syncService != null) {
			syncService.setTransportProgressProcessListener(this);
		}
	}

	/**
	 * Sends the cancel command 5001 to the service. startService creates the service first if it is not
	 * running.
	 */
	final void cancelSync() {
		Intent service = new Intent();
		service.setClass(CallLogActivity.this, CallLogSyncService.class);
		service.putExtra("sync_command", 5001);
		startService(service);
	}

	/**
	 * Counts the rows from CallLogDao's query. A null cursor, an empty one or any exception gives
	 * 0, and the cursor is closed in every case. Each call runs a full query, and each refresh of
	 * the count line calls it twice.
	 */
	final int getCallLogCount() {
		CallLogDao callLogSync = new CallLogDao(this);
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = callLogSync.queryAllCallLogs();
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;

	}

	private void startCallLogService() {
		Intent intent = new Intent();
		intent.setClass(this, CallLogSyncService.class);
		startService(intent);
	}

	/**
	 * 恢复通话记录成功。
	 */
	private void showRecoverSuccessDialog() {
		View layout = getLayoutInflater().inflate(R.layout.dialog_recover_success_calllog, null);
		Button checkButton = (Button) layout.findViewById(R.id.dialog_recover_check_btn);// 查看
		TextView messageTv = (TextView) layout.findViewById(R.id.dialog_recover_calllog_txtview);// 对话框提示消息
		// A resultCount of 0 or -1 shows the generic restore text; a count such as 25 is filled
		// into sync_calllog_successful.
		String tip = resultCount <= 0 ? getResources().getString(R.string.recovery_calllog_dialog_text) : getResources().getString(R.string.sync_calllog_successful, new Object[] { resultCount });
		messageTv.setText(tip);
		Button confirmButton = (Button) layout.findViewById(R.id.dialog_recover_confirm_btn);// 确认

		checkButton.setOnClickListener(new CallLogRecoverCheckClickListener(this));
		confirmButton.setOnClickListener(new CallLogCountClickListener(this));
		// The dialog is created once and then reused by swapping in the new content view.
		if (null == recoverDialog) {
			recoverDialog = DialogUtils.createCenteredDialog(this, layout);
		} else {
			recoverDialog.setContentView(layout);
		}
		if (null != recoverDialog && !recoverDialog.isShowing()) {
			recoverDialog.show();
		}
	}

	public void initViews() {
		dataList = new ArrayList();
		operationList = new ArrayList();
		listView = (ListView) findViewById(R.id.lv_calllog);
		callLogText = (TextView) findViewById(R.id.calllog_tx);
		syncTimeText = (TextView) findViewById(R.id.synchronization_time);
		// activity_data_tx2 takes three values: the local count twice, then the server total.
		// getProgress and onResume format the same string, so keep them in step.
		String countText = String.format(getResources().getString(R.string.activity_data_tx2), new Object[] { getCallLogCount(), getCallLogCount(), SyncSettings.getTotalCount() });
		callLogText.setText(countText);
		Drawable img[] = new Drawable[2];
		img[0] = getResources().getDrawable(R.drawable.icon_list_upload);
		img[1] = getResources().getDrawable(R.drawable.icon_list_download);

		String title[] = new String[2];
		title[0] = getString(R.string.activity_calllog_tx11);
		title[1] = getString(R.string.activity_calllog_tx21);
		String content[] = new String[2];
		content[0] = getString(R.string.activity_calllog_tx12);
		content[1] = getString(R.string.activity_calllog_tx22);

		for (int i = 0; i < title.length; i++) {
			Map map = new HashMap();
			map.put("item1_imageivew", img[i]);
			map.put("item1_bigtv", title[i]);
			map.put("item1_smalltv", content[i]);
			dataList.add(map);
		}
		adapter = new MoreAdapter(this, dataList, R.layout.item, new String[] { "item1_imageivew", "item1_bigtv", "item1_smalltv" }, new int[] { R.id.iv, R.id.bigtv, R.id.smalltv }, "green");
		listView.setAdapter(adapter);
		addListener(listView);

	}

	/**
	 * Type 1 retries a backup and type 2 a restore. Any other value keeps the layout's own texts
	 * and leaves the confirm button without a listener. Every call creates a new dialog and
	 * overwrites the retryDialog reference.
	 */
	public void showRetryDialog(int operationType) {

		View layout = getLayoutInflater().inflate(R.layout.layout_retry_dialog, null);
		TextView retryTitleTv = (TextView) layout.findViewById(R.id.retry_title);// 对话框标题
		TextView retryContentTv = (TextView) layout.findViewById(R.id.retry_content);// 对话框提示消息
		Button retryConfirmButton = (Button) layout.findViewById(R.id.dialog_retry);// 重试
		Button retryCancelButton = (Button) layout.findViewById(R.id.dialog_retry_cancel);// 取消
		if (operationType == 1) {
			retryTitleTv.setText(getResources().getString(R.string.retry_backup));
			retryContentTv.setText(getResources().getString(R.string.retry_backup_content));
			retryConfirmButton.setOnClickListener(new CallLogSyncClickListener(this));
		}
		if (operationType == 2) {
			retryTitleTv.setText(getResources().getString(R.string.retry_recevory));
			retryContentTv.setText(getResources().getString(R.string.retry_recevory_content));
			retryConfirmButton.setOnClickListener(new CallLogRestoreRetryClickListener(this));
		}
		retryCancelButton.setOnClickListener(new CallLogDismissListener(this));
		if (!isFinishing()) {
			retryDialog = DialogUtils.createCenteredDialog(this, layout);
			retryDialog.show();
		}
	}

	public void addListener(View v) {
		if (v == listView) {
			listView.setOnItemClickListener(new CallLogItemClickListener(this));
		}
	}

	/**
	 * Type 0 titles the dialog as a backup and 1 as a restore, which differs from the 1/2 codes
	 * kept in operationList. The progress views are rebound to this new layout so that later
	 * getProgress calls update it, and the service listener is attached last.
	 */
	public void showProgressDialog(int type) {

		View layout = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
		TextView title = (TextView) layout.findViewById(R.id.message);
		if (type == 0) {
			title.setText("备份通话记录");
		}
		if (type == 1) {
			title.setText("恢复通话记录");
		}

		progressPercentText = (TextView) layout.findViewById(R.id.progress_percent);
		progressBar = (ProgressBar) layout.findViewById(R.id.progress);
		progressBar.setProgress(0);
		progressBar.setMax(100);

		cancelButton = (Button) layout.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new CallLogCancelClickListener(this));
		if (!isFinishing()) {
			progressDialog = DialogUtils.createCenteredDialog(this, layout);
			progressDialog.show();
		}

		bindSyncService();

	}

	/**
	 * The backup result reuses progressDialog, replacing its content with the success layout, so
	 * the same dialog shows the progress and then the result. resultCount values of -1 and 0 both
	 * show back_successful; any other value is formatted into sync_calllog_successful.
	 */
	public void showResultDialog(int resultType) {
		if (resultType == 1) {
			View layout = getLayoutInflater().inflate(R.layout.dialog_contact_successful, null);
			TextView titleTv = (TextView) layout.findViewById(R.id.dialog_contact_title);// 对话框标题
			TextView messageTv = (TextView) layout.findViewById(R.id.dialog_contact_message_txtview);
			Button dialogSubmit = (Button) layout.findViewById(R.id.dialog_contact_confirm_btn);

			String str = resultCount == -1 ? getResources().getString(R.string.back_successful) : getResources().getString(R.string.sync_calllog_successful, new Object[] { resultCount });
			titleTv.setText(getResources().getString(R.string.success_backup_title));
			if (resultCount == 0) {
				messageTv.setText(R.string.back_successful);
			} else {
				messageTv.setText(str);
			}
			dialogSubmit.setOnClickListener(new CallLogDismissClickListener(this));
			dialogSubmit.setEnabled(true);
			if (null == progressDialog) {
				progressDialog = DialogUtils.createCenteredDialog(this, layout);
			} else {
				progressDialog.setContentView(layout);
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		if (resultType == 2) {
			showRecoverSuccessDialog();
		}
	}

	@Override
	public void getCount(int result) {
		resultCount = result;
		if (result != -1) {
			if (!isFinishing()) {
				int op = ((Integer) operationList.get(operationList.size() - 1)).intValue();
				showResultDialog(op);
			}
		}
	}

	@Override
	public void getProgress(int result) {
		String progressFormat = getResources().getString(R.string.contact_dialog);
		String dialogTxt;
		if (progressBar == null) {
			return;
		}
		if (result == 0) {
			dialogTxt = String.format(progressFormat, 10);
			progressBar.setProgress(10);
			progressPercentText.setText(dialogTxt);
		} else if (1 == result) {
			dialogTxt = String.format(progressFormat, 30);
			progressBar.setProgress(30);
			progressPercentText.setText(dialogTxt);
		} else if (2 == result) {
			dialogTxt = String.format(progressFormat, 80);
			progressBar.setProgress(80);
			// From stage 2 on, the cancel button is disabled, so a run past 80% can no longer be
			// cancelled from the dialog.
			cancelButton.setEnabled(false);
			progressPercentText.setText(dialogTxt);
		} else if (3 == result) {
			dialogTxt = String.format(progressFormat, 99);
			progressBar.setProgress(99);
			progressPercentText.setText(dialogTxt);
			// 更新通话记录数
			String countText = String.format(getResources().getString(R.string.activity_data_tx2), new Object[] { getCallLogCount(), getCallLogCount(), SyncSettings.getTotalCount() });
			callLogText.setText(countText);
			DebugLog.debug("---------------GlobalVariables.getCallCount()----------------" + SyncSettings.getTotalCount());

			//  更新上次同步时间
			String time = GlobalTool.getSynchronizationTime(this, "calllog_Recent_sy_time");
			syncTimeText.setText(time);

			DoingServiceActivity.getInstance().setRunning(true);

		} else if (-1 == result) {

			// -1 is a failure: the progress dialog is closed and replaced by a retry dialog for
			// the last operation. If the dialog was not showing, no retry dialog appears.
			if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				DoingServiceActivity.getInstance().setRunning(true);
				int operaType = ((Integer) operationList.get(operationList.size() - 1)).intValue();
				showRetryDialog(operaType);
			}
			DoingServiceActivity.getInstance().setRunning(true);
		} else if (4 == result) {
			String countText = String.format(getResources().getString(R.string.activity_data_tx2), new Object[] { getCallLogCount(), getCallLogCount(), SyncSettings.getTotalCount() });
			callLogText.setText(countText);
		} else if (5 == result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				DoingServiceActivity.getInstance().setRunning(true);
				String countText = String.format(getResources().getString(R.string.activity_data_tx2), new Object[] { getCallLogCount(), getCallLogCount(), SyncSettings.getTotalCount() });
				callLogText.setText(countText);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the login request is handled. On success the login data goes to LoginTool, with
		// isAutoLogin defaulting to true, and the returned cookie store is saved in SyncSettings.
		// The log line only says whether a cookie store is present.
		if (LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode) {
			if (Activity.RESULT_OK == resultCode && null != data) {
				boolean isLoginSuccess = data.getBooleanExtra("isLoginSuccess", false);
				if (isLoginSuccess) {// 登陆成功
					String returnStr = data.getStringExtra("request_result");
					boolean isAutoLogin = data.getBooleanExtra("isAutoLogin", true);
					LoginTool.doLogin(getApplicationContext(), "0", returnStr, isAutoLogin, null);
					CookieStore cookStore = HttpClientUtils.getCookieStore(data);
					GlobalTool.printLog("cookieStore == " + (cookStore != null ? "set" : "null"));
					SyncSettings.setCookieStore(cookStore);
				}

			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The service is started here so its instance can already exist when a progress dialog
		// calls bindSyncService. The receiver registered below listens for "TIMEOUT_CATION" and is
		// unregistered in onDestroy.
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		setContentView(R.layout.layout_calllog);
		startCallLogService();
		initViews();
		timeoutReceiver = new CallLogTimeoutReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("TIMEOUT_CATION");
		registerReceiver(timeoutReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// A progress dialog still showing is closed here so that it does not outlive the activity.
		super.onDestroy();
		if (timeoutReceiver != null) {
			unregisterReceiver(timeoutReceiver);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			DoingServiceActivity.getInstance().setRunning(true);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes a showing progress dialog, but the key still goes on to super, and nothing
		// here sends a cancel to the service.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		isLoggedIn = SyncSettings.isLoggedIn();
		String countFormat = this.getResources().getString(R.string.activity_data_tx2);
		// When not logged in, the server total is reset to 0 so the count line shows no server
		// records.
		if (!isLoggedIn) {
			SyncSettings.setTotalCount(0);
		}

		String countText = String.format(countFormat, new Object[] { getCallLogCount(), getCallLogCount(), SyncSettings.getTotalCount() });
		callLogText.setText(countText);
		// 上次同步时间
		if (isLoggedIn) {
			// The last-sync time is stored per user in the "global" preferences, under the user
			// name followed by "calllog_Recent_sy_time". The account name is used when account
			// login is available, otherwise the stored user name.
			SharedPreferences sp = getSharedPreferences("global", Context.MODE_PRIVATE);
			// 获取当前用户
			String curUserName;
			if (AccountUtils.canUseAccountLogin(this)) {
				curUserName = AccountUtils.getAccountName(this);
			} else {
				curUserName = GlobalTool.getUseName(this);
			}
			if (sp.contains(curUserName + "calllog_Recent_sy_time")) {
				String time = ModifySharedPreference.getPreferencesStringValue(this, "global", curUserName + "calllog_Recent_sy_time");
				syncTimeText.setText(time);
			} else {
				syncTimeText.setText(getString(R.string.main_content));
			}
		} else {
			// When logged out, the last-sync time is left blank.
			syncTimeText.setText("");
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
