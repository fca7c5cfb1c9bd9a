/*
 * Base class for content providers backed by one SQLite database. Each write entry point opens the
 * writable database, starts a transaction, calls the subclass hook, and then calls the subclass's
 * *Internal method, which works on the shared database field. The transaction is marked successful
 * only if that method returns, and it is ended in finally either way. Reads are left to the
 * subclass.
 */
package com.sn.database.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Provider over one SQLite database: insert, update, delete and applyBatch each run in a
 * transaction and hand the work to the subclass's *Internal methods.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	private SQLiteOpenHelper openHelper;

	/**
	 * Set by every begin, so subclasses should use it only inside the *Internal methods and
	 * onBeginTransaction.
	 */
	protected SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		// Only builds the helper. Nothing here opens the database; that happens on the first
		// transaction.
		openHelper = createDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper createDatabaseHelper(Context context);

	public SQLiteOpenHelper getDatabaseHelper() {
		return openHelper;
	}

	protected abstract Uri insertInternal(Uri uri, ContentValues values);

	protected abstract int updateInternal(Uri uri, ContentValues values, String selection,
			String[] selectionArgs);

	protected abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

	/**
	 * Runs after each begin, including the nested ones started by operations inside applyBatch.
	 */
	protected abstract void onBeginTransaction();

	private void beginTransaction() {
		// The helper returns the same open database on each call, so a nested begin inside
		// applyBatch reuses it and nests its transaction.
		database = openHelper.getWritableDatabase();
		database.beginTransaction();
		onBeginTransaction();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		beginTransaction();
		try {
			Uri result = insertInternal(uri, values);
			// Reached only if insertInternal did not throw. On an exception, endTransaction rolls
			// the work back and the exception passes to the caller.
			database.setTransactionSuccessful();
			return result;
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		beginTransaction();
		try {
			int count = updateInternal(uri, values, selection, selectionArgs);
			database.setTransactionSuccessful();
			return count;
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		beginTransaction();
		try {
			int count = deleteInternal(uri, selection, selectionArgs);
			database.setTransactionSuccessful();
			return count;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * The operations call insert, update and delete, whose transactions nest in this one, so
	 * the batch is applied whole or not at all.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		beginTransaction();
		try {
			// If any operation throws, setTransactionSuccessful is skipped and endTransaction
			// rolls back every operation already applied.
			ContentProviderResult[] results = super.applyBatch(operations);
			database.setTransactionSuccessful();
			return results;
		} finally {
			database.endTransaction();
		}
	}
}
