/*
 * Handles parsed vCard entries for one ContactItem while a ContactRestoreThread imports it. Each
 * entry is inserted through the thread's resolver, and the thread's package-visible counters and
 * the shared ContactStorage model list are updated. On success the item is re-added with its
 * address set to the new row's last path segment. On a null result or null uri the item is removed
 * and total is decremented.
 */
package com.sn.cloudsync.sync;

import android.net.Uri;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.storage.ContactStorage;
import com.sn.cloudsync.sync.vcard.VCardEntryResult;
import com.sn.cloudsync.sync.vcard.VCardImportListener;

class ContactImportListener implements VCardImportListener {
	final ContactRestoreThread thread;
	private final ContactItem item;

	ContactImportListener(ContactRestoreThread thread, ContactItem model) {
		this.thread = thread;
		this.item = model;
	}

	@Override
	public void onImportBegin() {
		DebugLog.debug("begin input vcard to contact");
	}

	@Override
	public void onEntryResult(VCardEntryResult result) {
		if (result != null) {
			Uri uri = null;
			// Mode 1 passes false as insertInto's last argument, and every other mode passes true.
			if (1 == thread.mode) {
				uri = result.insertInto(thread.resolver, item, false);
			} else {
				uri = result.insertInto(thread.resolver, item, true);
			}
			if (uri != null) {
				ContactStorage.getModelList().remove(item);
				// A uri whose text starts with "all" is counted as a duplicate but still adds to
				// inserted; run() later reports total minus duplicates.
				if (uri != null && uri.toString().startsWith("all")) {
					thread.duplicates++;

				}
				item.address = uri.getLastPathSegment();
				// phoneNumber holds the vCard text being parsed, so it is cleared once the contact
				// is stored.
				item.phoneNumber = null;
				ContactStorage.getModelList().add(item);

				thread.total++;
				thread.inserted++;
				DebugLog.debug("mStatus = " + item.syncType + " model._Id =" + item.address);
			} else {
				thread.total--;
				DebugLog.debug("mStatus = " + item.syncType + " model._Id =" + item.address);
				ContactStorage.getModelList().remove(item);
				DebugLog.warn("null = uri");
                if (result != null)
                {
                    DebugLog .debug("entry displayname =" + result.getDisplayName());
                }
			}
		} else {
			thread.total--;
			ContactStorage.getModelList().remove(item);
		}
	}

	@Override
	public void onEntryEnd() {
		DebugLog.debug("end one contact");
	}
}
