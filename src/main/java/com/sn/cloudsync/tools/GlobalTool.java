/*
 * Static helpers used across the app: logging under one tag, the package version, and a device id
 * and login state kept in the "global" preferences file. It also covers sync timestamps, a
 * request-header string and some screen and keyboard checks. Values are written through
 * ModifySharedPreference, but getUseName reads the same file directly, so the key names must match
 * on both sides.
 */
package com.sn.cloudsync.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: logging, device and version info, saved login data.
 */
public class GlobalTool {
	private static final String TAG = "CloudSync";
	private static final String PREF = "global";

	public static void printLog(String msg) {
		// String.valueOf turns a null message into the text "null", so Log never gets null.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void printLogE(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			// On NameNotFoundException it logs and returns null, which the two version getters
			// turn into "" and 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			printLogE(e.toString());
			return null;
		}
	}

	public static String getCurrentVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null ? info.versionName : "";
	}

	public static int getCurrentVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	/** Device id kept in global/device_id; made from ANDROID_ID (or a UUID) on first use. */
	public static String getDeviceId(Context context) {
		// A stored id always wins, so once written the id stays the same across calls.
		String id = ModifySharedPreference.getPreferencesStringValue(context, PREF, "device_id");
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				// When ANDROID_ID is empty, a random UUID with its dashes removed gives 32 hex
				// characters.
				id = UUID.randomUUID().toString().replace("-", "");
			}
			ModifySharedPreference.commitStringSharedPreferences(context, PREF, "device_id", id);
		}
		return id;
	}

	/** Keeps the given id as the device id when it is set; returns the id in use. */
	public static String setRealIMEI(Context context, String deviceId) {
		// An empty id leaves the stored one alone, and the stored or newly made id is returned
		// instead.
		if (!TextUtils.isEmpty(deviceId)) {
			ModifySharedPreference.commitStringSharedPreferences(context, PREF, "device_id", deviceId);
			return deviceId;
		}
		return getDeviceId(context);
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/** MediaTek hardware, whose network state is not trusted before a request. */
	public static boolean isMTKPhone(Context context) {
		String hw = Build.HARDWARE;
		// Example: hardware "mt6765" matches; Locale.US keeps the lower-casing the same under any
		// default locale.
		return hw != null && hw.toLowerCase(Locale.US).startsWith("mt");
	}

	public static boolean isPad(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size values are ordered small, normal, large, xlarge, so both large and xlarge
		// screens count.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Scheme put before the global/address host. */
	public static String getPreHTTP(Context context) {
		return "http://";
	}

	/** Reads global/login_data, a JSON object of user to password; null when unreadable. */
	public static HashMap<String, String> decodeCredData(String credData) {
		if (TextUtils.isEmpty(credData)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(credData);
			HashMap<String, String> map = new HashMap<String, String>();
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String user = it.next();
				// optString returns each value as a string, converting values that are not
				// strings.
				map.put(user, json.optString(user));
			}
			return map;
		} catch (JSONException e) {
			printLogE(e.toString());
			return null;
		}
	}

	/**
	 * Same as the five-argument form with savePassword set to true.
	 */
	public static boolean compareAuthority(Context context, String userId, String loginId, String password) {
		return compareAuthority(context, userId, loginId, password, true);
	}

	/**
	 * Saves a fresh login. When loginId differs from the last user the old sync
	 * credential (global/encrypt_user) is dropped; with a userId it is rewritten
	 * as Base64("userId:password"). login_data keeps the user, with the password
	 * only if savePassword. Returns true when the user is the same as last time.
	 */
	public static boolean compareAuthority(Context context, String userId, String loginId, String password,
			boolean savePassword) {
		// This comparison must run before user_name is overwritten below; in the other order every
		// login would look like the same user.
		boolean sameUser = loginId != null && loginId.equals(getUseName(context));
		if (!sameUser) {
			ModifySharedPreference.clearStringSharedPreferences(context, PREF, "encrypt_user");
		}
		if (!TextUtils.isEmpty(userId)) {
			// Base64.DEFAULT wraps lines and ends the text with a newline, and getBytes uses the
			// platform charset.
			String cred = Base64.encodeToString((userId + ":" + password).getBytes(), Base64.DEFAULT);
			ModifySharedPreference.commitStringSharedPreferences(context, PREF, "encrypt_user", cred);
		}
		ModifySharedPreference.commitStringSharedPreferences(context, PREF, "user_name", loginId);
		try {
			JSONObject json = new JSONObject();
			// login_data is replaced by an object with one entry, so only the latest user is kept;
			// without savePassword the password is stored as "".
			json.put(loginId, savePassword && password != null ? password : "");
			ModifySharedPreference.commitStringSharedPreferences(context, PREF, "login_data", json.toString());
		} catch (JSONException e) {
			printLogE(e.toString());
		}
		return sameUser;
	}

	public static void saveIsAutoLogin(Context context, boolean isAutoLogin) {
		ModifySharedPreference.commitBooleanSharedPreferences(context, PREF, "is_auto_login", isAutoLogin);
	}

	public static void saveNickNameInfo(Context context, String nickName) {
		ModifySharedPreference.commitStringSharedPreferences(context, PREF, "nick_name", nickName);
	}

	/** Last logged-in user (global/user_name), or null. */
	public static String getUseName(Context context) {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("user_name", null);
	}

	/** Stores now under global/<user>+key and returns it as shown on screen. */
	public static String getSynchronizationTime(Context context, String key) {
		// same user the readers use: the system account if any, else the saved user
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.mivaro");
		// Example: user "u1" with key "_contact" stores under "u1_contact"; with no account and no
		// saved user, the key starts with "null".
		String user = accounts.length > 0 ? accounts[0].name : getUseName(context);
		// The time is given to the minute in the default locale, so two calls within the same
		// minute store the same text.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
		ModifySharedPreference.commitStringSharedPreferences(context, PREF, user + key, time);
		return time;
	}

	/** Splits a server source ref "luid_version,origin" into its two parts. */
	public static String[] saxString(String sourceRef) {
		if (sourceRef == null) {
			return new String[0];
		}
		// Limit 2 keeps any later commas in the second part: "12_3,ab,c" gives ["12_3", "ab,c"];
		// without a comma the array has one element.
		return sourceRef.split(",", 2);
	}

	/** Client description sent in the suning_header request header; context may be null. */
	public static String createSuningHdrInfo(Context context) {
		// Fields are joined as key=value pairs with '&', and the values are appended as they are.
		StringBuilder sb = new StringBuilder("platform=Androidsync");
		sb.append("&sysVersion=").append(Build.VERSION.RELEASE);
		sb.append("&mobilePattern=").append(Build.MODEL);
		// Without a context, the version name and device id are left out.
		if (context != null) {
			sb.append("&mobileClientVersion=").append(getCurrentVersionName(context));
			sb.append("&dcode=").append(getDeviceId(context));
		}
		return sb.toString();
	}

	public static boolean checkAndCreateDirectory(String path) {
		File dir = new File(path);
		// True when the directory already exists or was created; false when the path is a file or
		// mkdirs fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Type 0 shows the soft keyboard for the view, any other type hides it. */
	public static void showInputType(Context context, View view, int type) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		if (type == 0) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
