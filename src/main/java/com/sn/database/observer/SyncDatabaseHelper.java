/*
 * Creates and versions the SQLite file snsynccloud.db with three tables, calls, rawcontacts and
 * sms. Each table pairs a local AUTOINCREMENT _id with id_sync, the record's source id, status,
 * sync and lastmodifytime columns. getInstance hands out one lazily built shared helper, which
 * SyncChangeProvider uses for all its reads and writes.
 */
package com.sn.database.observer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {

	private String tableName;

	/**
	 * Backs getInstance; the public constructor can still build other helpers for the same file
	 * name.
	 */
	private static SyncDatabaseHelper instance = null;

	public SyncDatabaseHelper(Context context) {
		// Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade on an existing file,
		// which here discards all rows.
		super(context, "snsynccloud.db", null, 1);
	}

	/**
	 * synchronized so concurrent first calls build only one helper; the first caller's context is
	 * the one used, and later arguments are ignored.
	 */
	public static synchronized SyncDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new SyncDatabaseHelper(context);
		}
		return instance;
	}

	private void createCallsTable(SQLiteDatabase db) {
		StringBuffer buf = new StringBuffer();
		buf.append("create table calls (");
		buf.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
		// id_sync is 0 for any row inserted without it.
		buf.append("id_sync INTEGER default 0, ");
		buf.append("call_id integer, ");
		buf.append("call_number text, ");
		buf.append("call_date integer, ");
		buf.append("call_duration integer, ");
		buf.append("status integer, ");
		buf.append("sync integer, ");
		// lastmodifytime drives the provider's default sort and its lastmodifytime filter paths.
		buf.append("lastmodifytime integer) ");
		db.execSQL(buf.toString());

	}

	private void createRawContactsTable(SQLiteDatabase db) {
		StringBuffer buf = new StringBuffer();
		buf.append("create table rawcontacts (");
		buf.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buf.append("id_sync INTEGER default 0 , ");
		buf.append("raw_id integer, ");
		buf.append("raw_version integer, ");
		buf.append("raw_delete integer, ");
		buf.append("contact_id integer, ");
		buf.append("status integer, ");
		buf.append("sync integer, ");
		buf.append("lastmodifytime integer)");
		db.execSQL(buf.toString());
	}

	private void createSmsTable(SQLiteDatabase db) {
		StringBuffer buf = new StringBuffer();
		buf.append("create table sms ( ");
		buf.append("_id INTEGER PRIMARY KEY AUTOINCREMENT , ");
		buf.append("id_sync INTEGER default 0 , ");
		buf.append("sms_id integer, ");
		buf.append("address text, ");
		buf.append("date integer, ");
		buf.append("status integer, ");
		buf.append("sync integer, ");
		buf.append("lastmodifytime integer) ");
		db.execSQL(buf.toString());
	}

	/**
	 * 获取表名称
	 */
	public String getTableName() {
		return tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no database yet, inside the transaction SQLiteOpenHelper
		// opens for it.
		createCallsTable(db);
		createRawContactsTable(db);
		createSmsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all three tables whatever oldVersion and newVersion are, then rebuilds them empty;
		// "if exists" keeps this from failing when a table is absent.
		for (String table : new String[] { "calls", "rawcontacts", "sms" }) {
			db.execSQL("Drop table if exists " + table);
		}
		onCreate(db);
	}

}
