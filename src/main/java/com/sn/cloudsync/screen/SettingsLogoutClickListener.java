/*
 * Log-out button of the settings screen: it clears the stored login state and shuts the whole app
 * down.
 */
package com.sn.cloudsync.screen;

import android.view.View;

import com.sn.cloudsync.common.SyncSettings;

/**
 * 退出登录
 * 
 */
class SettingsLogoutClickListener implements android.view.View.OnClickListener {

	final Setting_Activity activity;

	SettingsLogoutClickListener(Setting_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// 清除自动登录的标识
		SyncSettings.setLoggedIn(false);
		// The flag is written before exitApp closes the app, so it is already false at shutdown.
		SysApplication.getInstance().exitApp();
	}

}
