/*
 * Shows the user's cloud storage as a progress bar plus total, used and free sizes. onCreate
 * builds a CloudStorageHandler and starts a StorageSizeTask with it and a request URL, then
 * registers a CloudStorageReceiver with the same handler for the "com.mivaro.cloudstorage" action.
 * parseStorageJson stores the three sizes in fields, and updateViews formats them into the views.
 * The task and receiver started in onCreate are stopped in onDestroy.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.StorageSizeTask;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.receiver.CloudStorageReceiver;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.mivaro.accountmanager.util.HttpClientUtils;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云空间总容量界面
 *
 */
public class CloudStorageActivity extends Activity {

	/**
	 * 云空间总容量更新消息处理者
	 */
	CloudStorageHandler handler = null;

	/**
	 * 云空间容量信息条
	 */
	private ProgressBar progressBar = null;

	/**
	 * 云空间总容量信息文本
	 */
	private TextView totalStorageView = null;

	/**
	 * 云空间已用容量信息文本
	 */
	private TextView usedStorageView = null;

	/**
	 * 云空间未用容量信息文本
	 */
	private TextView unusedStorageView = null;

	/**
	 * 云空间总容量
	 */
	private long totalSize = 0;

	/**
	 * 云空间已用容量
	 */
	private long usedSize = 0;

	/**
	 * 云空间未用容量
	 */
	private long unusedSize = 0;

	/**
	 * 云空间总容量更新广播接收者
	 */
	private CloudStorageReceiver receiver = null;

	/**
	 * 用户标识
	 */
	String userId = null;

	/**
	 * 更新云空间总容量异步任务
	 */
	private StorageSizeTask storageTask = null;
	
	/**
	 * 页面上下文
	 */
	Context activityContext = null;

	/**
	 * 计算云空间容量条进度
	 *
	 * @param used
	 *            云空间已用容量
	 * @param total
	 *            总容量
	 * @return 容量条进度
	 */
	private int computeProgress(double used, long total) {

		// Stays 0 when total is 0, so a missing server total cannot cause a division by zero.
		// Example: used 536870912 and total 1073741824 give 50.
		int progress = 0;
		if (total != 0) {
			progress = (int) (used * 100 / total);
			GlobalTool.printLog("progress == " + progress);
		} else {
			GlobalTool.printLog("server total size is zero");
		}
		return progress;
	}

	/**
	 * 对云空间容量信息转化成展示的数据格式
	 *
	 * @param size
	 *            容量大小
	 * @return 转化后的数据
	 */
	private String formatSize(long size) {

		String result = null;
		// True when size is not a whole number of GiB, so an exact multiple, including 0, drops to
		// the plain "N GB" branch.
		if ((size - ((size / 1073741824L) * 1073741824L)) > 0) {
			float sizeGb = (float) size / 1073741824L;
			float roundedGb = Math.round(sizeGb * 100) * 1.0f / 100;
			// Tests the unrounded value, so 1610612736 bytes (1.5 GiB) prints "1.5GB", while
			// anything below 1 GiB falls through to megabytes.
			if (sizeGb >= 1.0f) {
				result = "" + roundedGb + "GB";
			} else if ((size - ((size / 1048576L) * 1048576L)) > 0) {
				float sizeMb = (float) size / 1048576L;
				sizeMb = Math.round(sizeMb * 100) * 1.0f / 100;
				if (sizeMb >= 0.0f) {
					result = "" + sizeMb + "MB";
				}
			} else {
				// A whole number of MiB prints without decimals, so 524288000 bytes prints
				// "500MB".
				result = "" + (size / 1048576L) + "MB";
			}

		} else {
			result = "" + (size / 1073741824L) + "GB";
		}

		return result;
	}

	/**
	 * 更新页面展示信息
	 */
	final void updateViews() {
		// Passing the long as a double means used * 100 is computed in floating point, not long
		// arithmetic.
		int progress = computeProgress(usedSize, totalSize);
		progressBar.setProgress(progress);
		totalStorageView.setText(formatSize(totalSize));
		usedStorageView.setText(formatSize(usedSize));
		unusedStorageView.setText(formatSize(unusedSize));
	}
	
	/**
	 * 请求云空间容量的方法
	 * 
	 * @param handler
	 *            消息处理者
	 * @param userId
	 *            用户标识
	 */
	void requestStorageSize(Handler handler, String userId) {

		String preHttp = GlobalTool.getPreHTTP(getApplicationContext());
		String address = ModifySharedPreference.getPreferencesStringValue(
				getApplicationContext(), "global", "address");		
		String url = preHttp + address;
		url += "/cloud-api/user/getuserstorage" + "?";		
		url += "userId=" + userId;
		GlobalTool.printLog("storage size request url == " + url);
		// Cancels any earlier request before starting a new one, so only the latest task can
		// report back to the handler.
		if (storageTask != null) {
			if (storageTask.isCancelled() == false) {
				storageTask.cancel(true);
			}
			storageTask = null;
		}
		storageTask = new StorageSizeTask();
		storageTask.execute(handler, url, getApplicationContext());
	}
	
	/**
	 * 解析获取的有关容量的方法
	 * 
	 * @param result
	 *            容量信息
	 */
	void parseStorageJson(String result) {
		try {
			// All three values are read before any field is assigned, so a missing key throws
			// before the fields change and they keep their previous values.
			String[] storageStringArray = new String[3];
			JSONObject jObj = new JSONObject(result);
			storageStringArray[0] = jObj.getString("total_size");
			storageStringArray[1] = jObj.getString("used_size");
			storageStringArray[2] = jObj.getString("unused_size");
			totalSize = Long.parseLong(storageStringArray[0]);
			usedSize = Long.parseLong(storageStringArray[1]);
			unusedSize = Long.parseLong(storageStringArray[2]);
			GlobalTool.printLog("storageStringArray[0] == " + totalSize);
			GlobalTool.printLog("storageStringArray[1] == " + usedSize);
			GlobalTool.printLog("storageStringArray[2] == " + unusedSize);
		} catch (JSONException e) {
			// Logs the file name and line number found at index 2 of the current stack trace.
			GlobalTool.printLogE(" ExceptionFileName : "
					+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLogE(" ExceptionLineNum : "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// 请求码
		if (LoginTool.START_SNACCOUNT_LOGIN_RESULT == requestCode) {
			// 结果码
			if (Activity.RESULT_OK == resultCode && data != null) {
				boolean isLoginSuccess = data.getBooleanExtra(
						"isLoginSuccess", false);
				if (isLoginSuccess) {
					String loginTypeString = data
							.getStringExtra("request_result");
					// If the result carries no auto-login flag, it counts as automatic.
					boolean isAuto = data.getBooleanExtra(
							"isAutoLogin", true);
					LoginTool.doLogin(getApplicationContext(),
							"0",
							loginTypeString, isAuto, null);

					/* 获取HttpClient请求后的cookie信息 */
					CookieStore cookieStore = HttpClientUtils
							.getCookieStore(data);
					GlobalTool.printLog("cookieStore == " + cookieStore);
					SyncSettings.setCookieStore(cookieStore);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 初始化消息处理者
		handler = new CloudStorageHandler(this);
		// 获取用户标识
		userId = SyncSettings.getUserId();
		// 请求云空间总容量信息
		requestStorageSize(handler, userId);
		// The request above runs in the background, so the views are set up afterwards with
		// placeholder text.
		setContentView(R.layout.activity_cloud_storage);
		// 初始化页面上下文
		activityContext = this;
		// 初始化云空间容量信息同步条
		progressBar = (ProgressBar) findViewById(R.id.cloud_storage_progress);
		progressBar.setProgress(0);
		// 初始化云空间总容量初始展示值
		totalStorageView = (TextView) findViewById(R.id.total_storage);
		totalStorageView
				.setText("0G");
		// 初始化云空间已用容量初始展示值
		usedStorageView = (TextView) findViewById(R.id.used_storage);
		usedStorageView
				.setText("0MB");
		// 初始化云空间未用容量初始展示值
		unusedStorageView = (TextView) findViewById(R.id.unused_storage);
		unusedStorageView
				.setText("0MB");
		// 注册广播接收器
		receiver = new CloudStorageReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mivaro.cloudstorage");
		// This must be matched by unregisterReceiver in onDestroy, or the registration leaks.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// 注销广播接收器
		unregisterReceiver(receiver);
		// 停止请求容量异步任务
		if (storageTask != null) {
			// Same cancel-and-clear steps as requestStorageSize, so no task keeps running after
			// the activity is gone.
			if (storageTask.isCancelled() == false) {
				storageTask.cancel(true);
			}
			storageTask = null;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {

		// The first onStart runs with all sizes at 0, so formatSize overwrites the placeholders
		// from onCreate with "0GB" in all three fields.
		super.onStart();
		// 更新页面信息
		updateViews();
	}
}
