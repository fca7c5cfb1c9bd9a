/*
 * Collects one parsed card and writes it to the contacts provider. add and addBinary sort the
 * properties: FN, N, ORG and TITLE are kept in fields, while phones, emails, addresses, notes and
 * photos become data-row builders. insertInto builds one batch (a raw-contact insert, or a delete
 * of an existing raw contact's data, then name, organisation and the queued rows) and applies it
 * in one applyBatch call. findExisting and getDisplayName let a restore skip a contact that is
 * already on the phone.
 */
package com.sn.cloudsync.sync.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One contact read from a vCard: name, phones, emails, addresses, organisation, note and photo,
 * written into the phone's contacts by insertInto.
 */
public class VCardEntryResult {

	private final Account account;
	private String formattedName;
	/** N: family, given, middle, prefix, suffix. */
	private List<String> name;
	private String company;
	private String title;
	/**
	 * These builders lack RAW_CONTACT_ID until raw() adds it in insertInto.
	 */
	private final List<ContentProviderOperation.Builder> rows = new ArrayList<ContentProviderOperation.Builder>();
	/**
	 * The numbers as written in the card, kept for findExisting's comparison.
	 */
	private final List<String> phones = new ArrayList<String>();

	VCardEntryResult(Account account) {
		this.account = account;
	}

	void add(String property, List<String> types, List<String> values) {
		// unescape always returns at least one element, so index 0 exists; for unsplit properties
		// it is the whole value.
		String value = values.get(0);
		if (property.equals("FN")) {
			formattedName = value;
		} else if (property.equals("N")) {
			name = values;
		} else if (property.equals("TEL") && value.length() > 0) {
			phones.add(value);
			rows.add(row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, value)
					.withValue(Phone.TYPE, phoneType(types)));
		} else if (property.equals("EMAIL") && value.length() > 0) {
			// WORK is checked first, so TYPE=HOME,WORK gives TYPE_WORK.
			int type = has(types, "WORK") ? Email.TYPE_WORK : has(types, "HOME") ? Email.TYPE_HOME
					: has(types, "CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER;
			rows.add(row(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, value).withValue(Email.TYPE, type));
		} else if (property.equals("ADR")) {
			// For addresses HOME is checked first, so TYPE=HOME,WORK gives TYPE_HOME.
			int type = has(types, "HOME") ? StructuredPostal.TYPE_HOME
					: has(types, "WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER;
			// The seven ADR parts map in card order, and part() turns empty or missing parts into
			// null.
			rows.add(row(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.TYPE, type)
					.withValue(StructuredPostal.POBOX, part(values, 0))
					.withValue(StructuredPostal.NEIGHBORHOOD, part(values, 1))
					.withValue(StructuredPostal.STREET, part(values, 2))
					.withValue(StructuredPostal.CITY, part(values, 3))
					.withValue(StructuredPostal.REGION, part(values, 4))
					.withValue(StructuredPostal.POSTCODE, part(values, 5))
					.withValue(StructuredPostal.COUNTRY, part(values, 6)));
		} else if (property.equals("ORG")) {
			// Only the first ORG unit is kept, and a later ORG replaces it.
			company = value;
		} else if (property.equals("TITLE")) {
			title = value;
		} else if (property.equals("NOTE")) {
			rows.add(row(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, value));
		}
	}

	void addBinary(String property, byte[] data) {
		// Binary properties other than PHOTO are dropped.
		if (property.equals("PHOTO")) {
			rows.add(row(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, data));
		}
	}

	/** FN, else the parts of N in reading order. */
	public String getDisplayName() {
		// FN wins when it is non-empty; with no FN and no N the result is null, and an empty FN
		// with N falls through to N.
		if (!TextUtils.isEmpty(formattedName) || name == null) {
			return formattedName;
		}
		StringBuilder sb = new StringBuilder();
		// Prefix, given, middle, family, suffix: "Smith;Ann;;Dr.;" gives "Dr. Ann Smith".
		for (int i : new int[] { 3, 1, 2, 0, 4 }) {
			if (!TextUtils.isEmpty(part(name, i))) {
				sb.append(sb.length() > 0 ? " " : "").append(part(name, i));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the contact as a new raw contact and returns its uri. A Replace item (syncType 1)
	 * whose address names a raw contact gets that one's data replaced instead. With skipExisting,
	 * a contact already on the phone (same name, holding all these numbers) is left alone and
	 * "all/<its raw id>" returned. Null when the write fails.
	 */
	public Uri insertInto(ContentResolver resolver, ContactItem item, boolean skipExisting) {
		String existing = skipExisting ? findExisting(resolver) : null;
		if (existing != null) {
			// The result is a plain relative uri, not a content uri, so a caller can tell a
			// skipped contact from a written one.
			return Uri.parse("all/" + existing);
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// A replace needs syncType 1 and an all-digit address: "42" gives rawId 42, while anything
		// else gives 0 and a new raw contact.
		long rawId = item != null && item.syncType == 1 && !TextUtils.isEmpty(item.address)
				&& TextUtils.isDigitsOnly(item.address) ? Long.parseLong(item.address) : 0;
		if (rawId > 0) {
			// Deleting only the data rows keeps the raw contact and its id; the rows added below
			// rebuild its data.
			operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + " = ?", new String[] { item.address }).build());
		} else {
			// This insert sits at index 0, which every back reference below points to.
			operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
					.withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type).build());
		}
		// A name row is written only when FN or N was read; missing N parts go in as null.
		if (formattedName != null || name != null) {
			operations.add(raw(row(StructuredName.CONTENT_ITEM_TYPE), rawId)
					.withValue(StructuredName.DISPLAY_NAME, getDisplayName())
					.withValue(StructuredName.FAMILY_NAME, part(name, 0))
					.withValue(StructuredName.GIVEN_NAME, part(name, 1))
					.withValue(StructuredName.MIDDLE_NAME, part(name, 2))
					.withValue(StructuredName.PREFIX, part(name, 3))
					.withValue(StructuredName.SUFFIX, part(name, 4)).build());
		}
		if (company != null || title != null) {
			// The organisation row is always of TYPE_WORK.
			operations.add(raw(row(Organization.CONTENT_ITEM_TYPE), rawId).withValue(Organization.COMPANY, company)
					.withValue(Organization.TITLE, title).withValue(Organization.TYPE, Organization.TYPE_WORK).build());
		}
		for (ContentProviderOperation.Builder row : rows) {
			operations.add(raw(row, rawId).build());
		}
		try {
			ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			// In replace mode results[0] is the delete, so the uri is built from rawId; otherwise
			// it is the new raw contact's uri.
			return rawId > 0 ? ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId) : results[0].uri;
		} catch (Exception e) {
			return null;
		}
	}

	/** The raw contact id of a contact with this name that has every one of these numbers. */
	private String findExisting(ContentResolver resolver) {
		String displayName = getDisplayName();
		if (TextUtils.isEmpty(displayName)) {
			return null;
		}
		// Only an exact display name match makes a raw contact a candidate.
		Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				Data.MIMETYPE + " = ? AND " + StructuredName.DISPLAY_NAME + " = ?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, displayName }, null);
		List<String> candidates = new ArrayList<String>();
		try {
			while (cursor != null && cursor.moveToNext()) {
				candidates.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		for (String rawId : candidates) {
			Set<String> numbers = new HashSet<String>();
			Cursor phoneCursor = resolver.query(Data.CONTENT_URI, new String[] { Phone.NUMBER },
					Data.MIMETYPE + " = ? AND " + Data.RAW_CONTACT_ID + " = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE, rawId }, null);
			try {
				while (phoneCursor != null && phoneCursor.moveToNext()) {
					// Stored numbers are normalised the same way as the card's, so "555-0100" and
					// "555 0100" match.
					numbers.add(digits(phoneCursor.getString(0)));
				}
			} finally {
				if (phoneCursor != null) {
					phoneCursor.close();
				}
			}
			boolean all = true;
			// Every card number must be present, while extra numbers on the phone are allowed; a
			// card with no numbers matches the first candidate.
			for (String phone : phones) {
				all &= numbers.contains(digits(phone));
			}
			if (all) {
				return rawId;
			}
		}
		return null;
	}

	private static ContentProviderOperation.Builder row(String mimetype) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.MIMETYPE, mimetype);
	}

	/** Points a data row at the raw contact: the given one, or the one inserted first. */
	private static ContentProviderOperation.Builder raw(ContentProviderOperation.Builder row, long rawId) {
		// Back reference 0 takes the id returned by the raw-contact insert in the same batch.
		return rawId > 0 ? row.withValue(Data.RAW_CONTACT_ID, rawId) : row.withValueBackReference(Data.RAW_CONTACT_ID, 0);
	}

	private static int phoneType(List<String> types) {
		if (has(types, "CELL")) {
			return Phone.TYPE_MOBILE;
		} else if (has(types, "FAX")) {
			// A fax is a work fax only with WORK, otherwise a home fax; CELL is checked before it,
			// so CELL,FAX gives mobile.
			return has(types, "WORK") ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME;
		} else if (has(types, "PAGER")) {
			return Phone.TYPE_PAGER;
		} else if (has(types, "WORK")) {
			return Phone.TYPE_WORK;
		} else if (has(types, "HOME")) {
			return Phone.TYPE_HOME;
		}
		return Phone.TYPE_OTHER;
	}

	private static boolean has(List<String> types, String type) {
		for (String t : types) {
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	private static String part(List<String> values, int index) {
		// Gives null for a null list, a missing index or an empty part: ["A", ""] at index 1 gives
		// null.
		return values != null && index < values.size() && values.get(index).length() > 0 ? values.get(index) : null;
	}

	private static String digits(String number) {
		// Only spaces and hyphens are removed: "+1 555-0100" gives "+15550100", and brackets stay.
		return number == null ? "" : number.replace(" ", "").replace("-", "");
	}
}
