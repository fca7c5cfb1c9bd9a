/*
 * Stores the file browser's zoom and open settings in a one-table SQLite database. getFileSet
 * reads the rows, insertFileSet adds one, and updateFileSet rewrites one by its _ID. The table
 * itself does not limit the rows to one.
 */
package com.sn.cloudsync.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The file browser's two settings (ISZOOM, ISOPEN: 1 on, 0 off), kept in one row of SQLite.
 */
public class PhotoFileMyAdb extends SQLiteOpenHelper {

	private static final String TABLE = "FILESET";

	public PhotoFileMyAdb(Context context) {
		// This is version 1. Because onUpgrade is empty, raising the version would leave the old
		// table as it is.
		super(context, "photofile.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, ISZOOM INTEGER, ISOPEN INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor getFileSet() {
		// Rows come ordered by _ID, so the first row is the oldest. The caller must close the
		// cursor.
		return getReadableDatabase().query(TABLE, null, null, null, null, null, "_ID");
	}

	public long insertFileSet(int zoom, int open) {
		ContentValues values = new ContentValues();
		values.put("ISZOOM", zoom);
		values.put("ISOPEN", open);
		// Returns the new row's _ID, or -1 when the insert fails.
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/** The number of rows changed: 0 when no row has this id. */
	public long updateFileSet(int id, int zoom, int open) {
		ContentValues values = new ContentValues();
		values.put("ISZOOM", zoom);
		values.put("ISOPEN", open);
		return getWritableDatabase().update(TABLE, values, "_ID = ?", new String[] { String.valueOf(id) });
	}
}
