/*
 * Restores contacts by parsing the vCard text held in each ContactItem of ContactStorage's model
 * list and inserting it into the device contacts. run() walks a snapshot of that list and picks an
 * account whose name contains "Phone". It then calls importContact, which attaches a
 * ContactImportListener and calls parseVCard, which tries the 2.1 parser, then 3.0, then a generic
 * one. The listener changes total, inserted and duplicates and edits the shared list during
 * parsing. When the loop ends, a 1001 message with the counts goes to the storage handler, the
 * start time is saved and a change notifier is signalled.
 */
package com.sn.cloudsync.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.DebugLog;
import com.sn.cloudsync.dedup.ContactDao;
import com.sn.cloudsync.service.ContactSyncService;
import com.sn.cloudsync.storage.ContactStorage;
import com.sn.cloudsync.storage.ContactStorageHandler;
import com.sn.cloudsync.sync.vcard.ContentResolverAdapter;
import com.sn.cloudsync.sync.vcard.VCard21Parser;
import com.sn.cloudsync.sync.vcard.VCard30Parser;
import com.sn.cloudsync.sync.vcard.VCardContactBuilder;
import com.sn.cloudsync.sync.vcard.VCardEntryGroup;
import com.sn.cloudsync.sync.vcard.VCardEntryHandler;
import com.sn.cloudsync.sync.vcard.VCardGenericParser;
import com.sn.cloudsync.sync.vcard.VCardParser;
import com.sn.cloudsync.sync.vcard.VCardSettings;
import com.sn.cloudsync.sync.vcard.exception.VCardParseException;
import com.sn.cloudsync.sync.vcard.exception.VCardSyntaxException;
import com.sn.cloudsync.sync.vcard.exception.VCardUnsupportedException;
import com.sn.cloudsync.sync.vcard.exception.VCardVersionMismatchException;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.database.observer.DbChangeNotifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactRestoreThread extends Thread {

	/* package */ContentResolver resolver;
	private Context context;
	private ContactStorageHandler storageHandler;
	private DbChangeNotifier notifier;
	/**
	 * These counters are written both by run() and by ContactImportListener on the same thread;
	 * total goes down when an item is dropped.
	 */
	int total = 0;
	int inserted = 0;
	int duplicates = 0;
	int mode;
	/**
	 * Static, so it is shared across instances; it is true only while run() is in its import loop.
	 */
	public static boolean running = false;

	public ContactRestoreThread() {
		super();
	}

	public ContactRestoreThread(Context context, int mode, ContactStorageHandler storageHandler) {
		super();
		this.mode = mode;
		this.context = context;
		this.storageHandler = storageHandler;
		resolver = context.getContentResolver();
	}

	private int importContact(ContactItem model, Account account, boolean isFileVcard, VCardSettings vcardConfig, List accountList) {

		int type = vcardConfig.getVersion();
		// A version of 0 is replaced by a fixed type value, which is then used for the builder and
		// every parser attempt.
		if (type == 0) {
			type = -1073741824;
		}

		final VCardContactBuilder builder = new VCardContactBuilder(type, account, "UTF-8");
		final ContentResolverAdapter adapter = new ContentResolverAdapter(resolver);
		builder.setResolverAdapter(adapter);
		// Only with this listener do entries reach the contacts provider and counters; run()
		// always passes true.
		if (isFileVcard) {
			builder.addListener(new ContactImportListener(this, model));
		}
		try {
			// A false result becomes 1003, which run() treats as a failed item.
			if (!parseVCard(model.phoneNumber, type, builder, false, null)) {
				return 1003;
			}
		} catch (VCardParseException e) {
			// With throwParseError false, parseVCard does not rethrow, so this catch is not
			// expected to run.
			Log.e("SYNC", "Never reach here.");
		}
		model.phoneNumber = null;
		return 1001;
	}

	private String charset = "utf-8";

	private boolean parseVCard(final String vcardBody, int vcardType, final VCardEntryHandler entryHandler,
			final boolean throwParseError, final List errorMessageList) throws VCardParseException {

		try {
			// An unsupported charset raises an IOException, which is caught below and yields
			// false.
			InputStream is = new ByteArrayInputStream(vcardBody.getBytes(charset));
			parser = new VCard21Parser(vcardType);
			try {
				try {
					parser.parse(is, entryHandler);
				} catch (VCardVersionMismatchException e1) {
					try {
						is.close();
					} catch (IOException e) {
						GlobalTool.printLog("readOneVCardFile:IOException");
					}
					// Builders are reset before the next parser runs so that data half-built by
					// the failed attempt is not kept.
					if (entryHandler instanceof VCardContactBuilder) {
						((VCardContactBuilder) entryHandler).reset();
					} else if (entryHandler instanceof VCardEntryGroup) {
						final Collection<?> entryHandlers = ((VCardEntryGroup) entryHandler).getEntries();
						for (Object entry : entryHandlers) {
							if (entry instanceof VCardContactBuilder) {
								((VCardContactBuilder) entry).reset();
							}
						}
					}
					// 如果上面解析报版本不一样异常则按30来解析
					is = new ByteArrayInputStream(vcardBody.getBytes(charset));
					// A fresh stream is needed because the previous one was read and then closed.
					parser = new VCard30Parser(vcardType);
					try {
						parser.parse(is, entryHandler);
						return true;
					} catch (VCardVersionMismatchException e2) {
						try {
							is.close();
						} catch (IOException e) {
							GlobalTool.printLog("readOneVCardFile:IOException");
						}
						if (entryHandler instanceof VCardContactBuilder) {
							((VCardContactBuilder) entryHandler).reset();
						} else if (entryHandler instanceof VCardEntryGroup) {
							final Collection<?> entryHandlers = ((VCardEntryGroup) entryHandler).getEntries();
							for (Object entry : entryHandlers) {
								if (entry instanceof VCardContactBuilder) {
									((VCardContactBuilder) entry).reset();
								}
							}
						}

						// 如果vcard的版本不一样，则采用通用的解析器进行解析。
						is = new ByteArrayInputStream(vcardBody.getBytes(charset));
						parser = new VCardGenericParser(vcardType);
						try {
							parser.parse(is, entryHandler);
						} catch (VCardVersionMismatchException e3) {
							// A mismatch from the generic parser becomes
							// VCardUnsupportedException, caught below as a plain false.
							throw new VCardUnsupportedException("vCard with unspported version.");
						}
					}
				}
				return true;
			} finally {
				// This closes only the latest stream; earlier ones were closed in the mismatch
				// handlers.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						GlobalTool.printLog("readOneVCardFile:IOException");
					}
				}
			}
		} catch (IOException e) {
			Log.e("SYNC", "IOException was emitted: " + e.getMessage());
		} catch (VCardUnsupportedException e) {
			// no parser accepts this version: report failure
		} catch (VCardSyntaxException e) {
			// Syntax errors are rethrown only when the caller asked for it and the error is a
			// VCardParseException; otherwise the result is false.
			if (throwParseError && e instanceof VCardParseException) {
				throw (VCardParseException) e;
			}
		}
		return false;
	}

	private VCardParser parser;

	/**
	 * Copies the item references into a new list so run() can iterate while the listener adds to
	 * and removes from the shared list; run() treats a null or an empty result the same way.
	 */
	public List copyModelList() {
		List list = null;
		int size = ContactStorage.getModelList().size();
		if (ContactStorage.getModelList() == null && size == 0) {
			return list;
		}
		list = new ArrayList(size + 1);
		for (ContactItem model : ContactStorage.getModelList()) {
			list.add(model);
		}
		return list;
	}

	@Override
	public void run() {
		List list = copyModelList();

		long start = System.currentTimeMillis();
		ContactItem model = null;
		if (list == null || list.size() == 0) {
			DebugLog.debug("List service model is null");
			Message msg = new Message();
			msg.what = 1001;
			// With nothing to import, a fresh thread reports total as 0.
			msg.arg1 = total;
			storageHandler.sendMessage(msg);
		} else {
			int count = list.size();
			running = true;
			for (int i = 0; i < count; i++) {
				// The start of the range trimmed on cancel comes from total. For example, total 3
				// gives index 2, so the loop removes position 2 only, and total 0 gives -1,
				// clamped to 0.
				int index = total - 1;

				if (index < 0) {
					index = 0;
				} else if (index > ContactStorage.getModelList().size()) {
					index = ContactStorage.getModelList().size() - 1;
				}

				// Cancellation is checked before each item, so an item already being parsed
				// finishes first.
				if (ContactSyncService.isSyncCancel()) {
					for (int j = index; j < total; j++) {
						ContactStorage.getModelList().remove(j);
					}
					break;
				}

				model = (ContactItem) list.get(i);
				// Items with syncType 2 are not imported. Those whose address is "-1" are dropped
				// and uncounted, and the rest only add to total.
				if (2 == model.syncType) {
					// A syncType 2 item with address "-1" is dropped and uncounted, and any other
					// syncType 2 item only adds to total.
					String id = model.address;
					if ("-1".equals(id)) {
						ContactStorage.getModelList().remove(model);
						total--;
						continue;
					} else {
						total++;
						continue;
					}
				}

				Account account = null;
				try {
					AccountManager am = AccountManager.get(context);

					Account[] amts = am.getAccounts();

					if (amts == null || amts.length == 0) {
						account = null;
					} else {
						// If several names match, the last one in the array wins, and account
						// stays null when none match.
						for (int k = 0, length = amts.length; k < length; k++) {
							if (amts[k] != null) {
								if (amts[k].name.contains("Phone") || amts[k].name.contains("phone") || amts[k].name.contains("PHONE")) {
									account = amts[k];
								}
							}
						}
					}

					VCardSettings vcardConfig = new VCardSettings();
					int result = importContact(model, account, true, vcardConfig, null);
					if (1003 == result) {
						// On a parse failure the item leaves the shared list and total drops by
						// one.
						ContactStorage.getModelList().remove(model);
						total--;
					}
				} catch (Exception ex) {
					// a contact that fails to import is skipped
				}
			}

			// The flag is also reset after a cancel break, because break leaves only the for loop.
			running = false;
			DebugLog.debug("end input vcard to contact");

			Message msg = new Message();
			msg.what = 1001;
			// For example, total 10 with 2 duplicates gives arg1 = 8, and arg2 is inserted, which
			// includes the duplicates.
			msg.arg1 = total - duplicates;
			msg.arg2 = inserted;
			storageHandler.sendMessage(msg);
			// The time saved is when the run started, not when it finished.
			ContactDao.saveLastSyncTime(context, start);

			notifier = DbChangeNotifier.getInstance();
			notifier.sendEmptyMessage(0);

			long end = System.currentTimeMillis();
			DebugLog.debug(new StringBuilder(String.valueOf(total)).append("个联系人耗时 time = ").append((end - start)).toString());
		}
	}
}
