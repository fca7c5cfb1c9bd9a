/*
 * Appends sync records to a numbered log in a private preferences file and reads them back by key.
 * setRecordHistory gets the next slot through getPreferencesStringValue, then writes the record,
 * its time and the raised index. Clearing also removes the index, so numbering starts again at
 * "1".
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * History of finished syncs, kept in the "history" preferences file.
 * Key "index" holds the next free slot, starting at "1"; slot n holds the
 * record ("code*count") under "n" and the time it was written under "n_time".
 */
public class MHistorySharedPreference {
	private static final String FILE = "history";
	private static final String INDEX = "index";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** Appends one record in the next slot. */
	public static synchronized void setRecordHistory(Context context, String record) {
		// Integer.parseInt throws if the stored index is not a number. With index "3" the record
		// goes to "3" and its time to "3_time", and index becomes "4".
		int index = Integer.parseInt(getPreferencesStringValue(context, INDEX));
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
		// All three keys go through one editor, so the index never moves without its record.
		prefs(context).edit()
				.putString(String.valueOf(index), record)
				.putString(index + "_time", time)
				.putString(INDEX, String.valueOf(index + 1))
				.commit();
	}

	/** Returns the stored value; "index" defaults to "1", other keys to "". */
	public static String getPreferencesStringValue(Context context, String key) {
		return prefs(context).getString(key, INDEX.equals(key) ? "1" : "");
	}

	/** Deletes every record and resets the index. */
	public static boolean clearStringSharedPreferences(Context context) {
		return prefs(context).edit().clear().commit();
	}
}
