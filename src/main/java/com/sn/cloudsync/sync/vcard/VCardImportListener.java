/*
 * Callbacks an importer makes when an import starts, with each entry's result and at each entry's
 * end.
 */
package com.sn.cloudsync.sync.vcard;

/**
 * Told by VCardContactBuilder of the contacts it read, once the whole text was parsed.
 */
public interface VCardImportListener {

	void onImportBegin();

	void onEntryResult(VCardEntryResult result);

	void onEntryEnd();
}
