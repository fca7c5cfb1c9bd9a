/*
 * Routes taps on the settings list to actions by row position. Rows 0, 2 and 4 need a login;
 * without one they start the login flow and invalidate the adapter, otherwise rows 2 and 4 open
 * cloud storage or history. Row 3 starts an update check unless one is marked in progress. Rows 5
 * to 8 open help and info screens, row 9 opens the exit dialog, and any other position does
 * nothing.
 */
package com.sn.cloudsync.screen;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.LoginTool;
import com.sn.cloudsync.tools.ModifySharedPreference;
import com.sn.cloudsync.tools.UpdateManager;
import com.mivaro.accountmanager.AccountUtils;

/**
 * 设置列表选单选事件
 *
 */
class SettingItemClickListener implements AdapterView.OnItemClickListener {

	final Setting_Activity activity;

	SettingItemClickListener(Setting_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = null;
		// Login state is read once per tap and used for every branch below.
		boolean isLoggedIn = SyncSettings.isLoggedIn();
		switch (position) {
		// 登录
		case 0:
			// When the user is already logged in, row 0 does nothing.
			if (!isLoggedIn) {
				if (AccountUtils.canUseAccountLogin(activity)) {
					LoginTool.startActivityForLogin(activity);
				} else {
					intent = new Intent(activity, Login_Activity.class);
					activity.startActivity(intent);
				}
				// 设置adapter
				activity.adapter.notifyDataSetInvalidated();
			}
			break;
		// 云端存储

		case 2:
			if (!isLoggedIn) {
				if (AccountUtils.canUseAccountLogin(activity)) {
					LoginTool.startActivityForLogin(activity);
				} else {
					intent = new Intent(activity, Login_Activity.class);
					activity.startActivity(intent);
				}
				// 设置adapter
				activity.adapter.notifyDataSetInvalidated();
			} else {
				intent = new Intent(activity, CloudStorageActivity.class);
				activity.startActivity(intent);
			}
			break;
		// 软件升级
		case 3:
			// 获得地址
			String preHTTP = GlobalTool.getPreHTTP(activity.context);
			String defaultDomain = ModifySharedPreference
					.getPreferencesStringValue(activity.context, "global",
							"address");
			// The upgrade endpoint uses the same base as other API calls: the HTTP prefix plus the
			// stored "global"/"address" value.
			String downloadApkPath = preHTTP + defaultDomain;
			String device_id = ModifySharedPreference
					.getPreferencesStringValue(activity.context, "global",
							"device_id");
			// The stored device_id is handed to GlobalTool before the update request is made.
			GlobalTool.setRealIMEI(activity.context, device_id);
			// 获得手机操作系统版本号
			String sysVersion = Build.VERSION.RELEASE;
			// 获得软件版本号
			String panVersion = GlobalTool
					.getCurrentVersionName(activity.context);
			// 获取更新
			String url = downloadApkPath + "/cloud-api/version/upgrade?"
					+ "platform=" + "Androidsync" + "&sysVersion=" + sysVersion
					+ "&panVersion=" + panVersion;
			// 查询升级
			boolean isYungpan = false;
			boolean is_updating = ModifySharedPreference
					.getPreferencesBooleanValue(activity.context, "global",
							"is_updating", false);
			// The "is_updating" preference blocks a second update while one is running; by default
			// it is treated as not updating.
			if (!is_updating) {
				// A new UpdateManager is created on each check and stored on the activity,
				// replacing any earlier one.
				activity.updateManager = new UpdateManager(activity.activity);
				activity.updateManager.startUpdate(isYungpan, url);
			} else {
				GlobalTool.printLog("it is updating...");
			}
			break;
		// 云盘动态
		case 4:
			if (!isLoggedIn) {
				if (AccountUtils.canUseAccountLogin(activity)) {
					LoginTool.startActivityForLogin(activity);
				} else {
					intent = new Intent(activity, Login_Activity.class);
					activity.startActivity(intent);
				}
				// 设置adapter
				activity.adapter.notifyDataSetInvalidated();
			} else {
				intent = new Intent(activity, HistoryActivity.class);
				activity.startActivity(intent);
			}
			break;
		// 使用帮助
		case 5:
			// The help screen is SwitchActivity opened with the "use_help" extra set to true.
			intent = new Intent(activity, SwitchActivity.class);
			intent.putExtra("use_help", true);
			activity.startActivity(intent);
			break;
		// 常见问答
		case 6:
			intent = new Intent(activity, CommonQuestionActivity.class);
			activity.startActivity(intent);
			break;
		// 我要反馈
		case 7:
			intent = new Intent(activity, FeedBackActivity.class);
			activity.startActivity(intent);
			break;
		// 关于我们
		case 8:
			intent = new Intent(activity, AboutUsActivity.class);
			activity.startActivity(intent);
			break;
		// 退出
		case 9:
			activity.showExitDialog();
			break;
		}
	}

}
