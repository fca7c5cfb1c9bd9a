/*
 * Wraps a ContentResolver so VCardContactBuilder can store each parsed contact without knowing how
 * contacts are written.
 */
package com.sn.cloudsync.sync.vcard;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Where a VCardContactBuilder without listeners writes the contacts it read.
 */
public class ContentResolverAdapter {

	private final ContentResolver resolver;

	public ContentResolverAdapter(ContentResolver resolver) {
		this.resolver = resolver;
	}

	Uri insert(VCardEntryResult entry) {
		// With no item and skipExisting false, each contact is always written as a new raw
		// contact: it is never a replace and never skipped.
		return entry.insertInto(resolver, null, false);
	}
}
