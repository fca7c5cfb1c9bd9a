/*
 * Kinds of record a VcardReader can export, each with the content URI its rows are read from.
 */
package com.sn.cloudsync.sync.vcard;

import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

/**
 * What a VcardReader writes as vCards, and the table it walks.
 */
public enum VcardType {
	CONTACT(RawContacts.CONTENT_URI);

	final Uri uri;

	VcardType(Uri uri) {
		this.uri = uri;
	}
}
