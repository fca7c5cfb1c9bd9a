/*
 * Provides static wrappers over a private preferences file chosen by name on each call, so any
 * code can read or write one key without holding an editor. Every write uses commit, which writes
 * at once on the calling thread and returns whether the file was saved.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values in a named SharedPreferences file.
 */
public class ModifySharedPreference {

	private static SharedPreferences prefs(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** Returns the stored string, or "" when the key is absent. */
	public static String getPreferencesStringValue(Context context, String file, String key) {
		return prefs(context, file).getString(key, "");
	}

	/**
	 * Passing a null value to putString removes the key rather than storing a null.
	 */
	public static boolean commitStringSharedPreferences(Context context, String file, String key, String value) {
		return prefs(context, file).edit().putString(key, value).commit();
	}

	/**
	 * defValue comes back when the key has never been written.
	 */
	public static boolean getPreferencesBooleanValue(Context context, String file, String key, boolean defValue) {
		return prefs(context, file).getBoolean(key, defValue);
	}

	public static boolean commitBooleanSharedPreferences(Context context, String file, String key, boolean value) {
		return prefs(context, file).edit().putBoolean(key, value).commit();
	}

	/** Removes one key from the file. */
	public static boolean clearStringSharedPreferences(Context context, String file, String key) {
		return prefs(context, file).edit().remove(key).commit();
	}
}
