/*
 * Merges a second raw contact into a first through the phone's contacts provider. It reads the
 * first contact's data rows into a set of keys. It then walks the second contact's rows, queues an
 * insert under the first for each row whose key is new, and queues the deletion of the second
 * last. Everything goes to the provider in one applyBatch, and key decides what counts as the same
 * data.
 */
package com.sn.cloudsync.tools;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Merges contacts on the phone.
 */
public class MergeContacts {

	/**
	 * Index 0 is the mimetype and index n is DATAn, so index 15 is DATA15, the column read as a
	 * blob when copying.
	 */
	private static final String[] COLUMNS = { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
			Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12,
			Data.DATA13, Data.DATA14, Data.DATA15 };

	/**
	 * Gives the first raw contact the second's data it lacks (its name and photo only if it has
	 * none), deletes the second and returns the first's id.
	 */
	public static long mergeContactsByTwoRawContactIds(Context context, long mainId, long mergedId)
			throws RemoteException, OperationApplicationException {
		ContentResolver resolver = context.getContentResolver();
		Set<String> held = new HashSet<String>();
		Cursor cursor = resolver.query(Data.CONTENT_URI, COLUMNS, Data.RAW_CONTACT_ID + " = ?",
				new String[] { String.valueOf(mainId) }, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				held.add(key(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		cursor = resolver.query(Data.CONTENT_URI, COLUMNS, Data.RAW_CONTACT_ID + " = ?",
				new String[] { String.valueOf(mergedId) }, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				// add returns false for a key already held. Rows the first contact already has are
				// skipped, and so are repeats within the second contact. Once one name or photo
				// has been copied, any further one is skipped too.
				if (held.add(key(cursor))) {
					ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValue(Data.RAW_CONTACT_ID, mainId);
					for (int i = 0; i < COLUMNS.length; i++) {
						// Every DATA column is copied, so the new row duplicates the old one in
						// full. DATA15 is read as bytes because it can hold the photo's image.
						insert.withValue(COLUMNS[i], i == 15 ? cursor.getBlob(i) : cursor.getString(i));
					}
					operations.add(insert.build());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The delete comes after the inserts in the same batch. The second contact's values were
		// already read into the operations, so deleting it loses nothing they copy.
		operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, mergedId))
				.build());
		resolver.applyBatch(ContactsContract.AUTHORITY, operations);
		return mainId;
	}

	/** Rows with the same key are the same data: numbers alike but for spaces and dashes. */
	private static String key(Cursor cursor) {
		// Names and photos key on the mimetype alone, so only one of each is kept per contact.
		// Other rows key on the mimetype plus DATA1. For phones, "12-34 56" and "123456" both give
		// the key ending in "123456".
		String mimetype = cursor.getString(0);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) || Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
			return mimetype;
		}
		String data = cursor.getString(1);
		if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && data != null) {
			data = data.replace(" ", "").replace("-", "");
		}
		return mimetype + "\n" + data;
	}
}
