/*
 * Exports raw contacts as vCard 2.1 text, one at a time. init opens a cursor over the type's
 * table, sorted by id. Each readLuid moves that cursor on and builds a card from the contact's
 * data rows; readId returns the current row's id. close releases the cursor and must be called
 * even when init returned false. Callers loop while isEnd is false.
 */
package com.sn.cloudsync.sync.vcard;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Walks the raw contacts a selection picks and writes each as vCard 2.1 text. Values that are
 * not plain ASCII on one line go quoted-printable in UTF-8; '\' and ';' are escaped.
 */
public class VcardReader {

	/**
	 * Index k of this projection holds DATAk for k from 1 to 10, so getString(3) is DATA3; index
	 * 11 is DATA15, the photo blob.
	 */
	private static final String[] DATA_COLUMNS = { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
			Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA15 };

	private final Context context;
	private final VcardType type;
	private Cursor cursor;

	public VcardReader(Context context, VcardType type) {
		this.context = context;
		this.type = type;
	}

	/** Picks the rows (columns: the id first; null for the id alone); false when there are none. */
	public boolean init(String selection, String[] columns) {
		cursor = context.getContentResolver().query(type.uri,
				columns == null ? new String[] { RawContacts._ID } : columns, selection, null, RawContacts._ID);
		// A cursor with no rows stays open here; close still releases it.
		return cursor != null && cursor.getCount() > 0;
	}

	public boolean isEnd() {
		// True once the cursor stands on the last row. With 2 rows the position is -1 before the
		// first readLuid, then 0, then 1, and 1 >= 1 ends the loop; with 0 rows it is true at
		// once.
		return cursor.getPosition() >= cursor.getCount() - 1;
	}

	/** Moves to the next contact and returns it as a vCard. */
	public String readLuid() {
		cursor.moveToNext();
		// Column 0 is the raw contact id when the projection lists it first, as init's default
		// does.
		return compose(cursor.getString(0));
	}

	/** Id of the contact readLuid last returned. */
	public String readId() {
		return cursor.getString(0);
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	private String compose(String rawId) {
		StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		// Rows come in data id order, and mimetypes not handled below add nothing to the card.
		Cursor data = context.getContentResolver().query(Data.CONTENT_URI, DATA_COLUMNS,
				Data.RAW_CONTACT_ID + " = ?", new String[] { rawId }, Data._ID);
		try {
			while (data != null && data.moveToNext()) {
				String mimetype = data.getString(0);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// N: family; given; middle; prefix; suffix
					property(card, "N", data.getString(3), data.getString(2), data.getString(5),
							data.getString(4), data.getString(6));
					property(card, "FN", data.getString(1));
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// The type column picks the parameters through phoneType.
					property(card, "TEL" + phoneType(data.getInt(2)), data.getString(1));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					int kind = data.getInt(2);
					// Email types other than home, work and mobile, custom ones included, are
					// written as INTERNET.
					property(card, "EMAIL" + (kind == Email.TYPE_HOME ? ";HOME" : kind == Email.TYPE_WORK ? ";WORK"
							: kind == Email.TYPE_MOBILE ? ";CELL" : ";INTERNET"), data.getString(1));
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
					int kind = data.getInt(2);
					// ADR: pobox; extended; street; city; region; postcode; country (an address
					// given only formatted goes as the street)
					String street = data.isNull(4) && data.isNull(7) ? data.getString(1) : data.getString(4);
					property(card, "ADR" + (kind == StructuredPostal.TYPE_HOME ? ";HOME"
							: kind == StructuredPostal.TYPE_WORK ? ";WORK" : ""), data.getString(5),
							data.getString(6), street, data.getString(7), data.getString(8),
							data.getString(9), data.getString(10));
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// ORG and TITLE are written only when set, so an organization row can give
					// one, both or neither.
					if (data.getString(1) != null) {
						property(card, "ORG", data.getString(1));
					}
					if (data.getString(4) != null) {
						property(card, "TITLE", data.getString(4));
					}
				} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
					property(card, "NOTE", data.getString(1));
				} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && !data.isNull(11)) {
					byte[] photo = data.getBlob(11);
					// Data starting with the bytes 0xFF 0xD8 is labelled JPEG; anything else is
					// labelled PNG.
					boolean jpeg = photo.length > 1 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8;
					String base64 = Base64.encodeToString(photo, Base64.NO_WRAP);
					card.append("PHOTO;ENCODING=BASE64;").append(jpeg ? "JPEG" : "PNG").append(':');
					// folded: each further line starts with a space; a blank line ends the value
					for (int i = 0; i < base64.length(); i += 72) {
						card.append(i == 0 ? "" : " ").append(base64, i, Math.min(base64.length(), i + 72)).append("\r\n");
					}
					card.append("\r\n");
				}
			}
		} finally {
			if (data != null) {
				// The data cursor is closed even when reading a row throws.
				data.close();
			}
		}
		return card.append("END:VCARD\r\n").toString();
	}

	private static String phoneType(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			return ";HOME";
		case Phone.TYPE_MOBILE:
			return ";CELL";
		case Phone.TYPE_WORK:
			return ";WORK";
		case Phone.TYPE_FAX_WORK:
			return ";WORK;FAX";
		case Phone.TYPE_FAX_HOME:
			return ";HOME;FAX";
		case Phone.TYPE_PAGER:
			return ";PAGER";
		default:
			// Types without a case here, custom ones included, are written as VOICE.
			return ";VOICE";
		}
	}

	/** One property line; the values are the parts of a structured value. */
	private static void property(StringBuilder card, String name, String... values) {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				value.append(';');
			}
			if (values[i] != null) {
				// The backslash is doubled before ';' is escaped, so the backslash added for ';'
				// is not doubled again.
				value.append(values[i].replace("\\", "\\\\").replace(";", "\\;"));
			}
		}
		// A value whose parts are all empty writes nothing: N with five null parts gives ";;;;",
		// which is empty once the separators are removed.
		if (value.toString().replace(";", "").length() == 0) {
			return;
		}
		boolean plain = true;
		for (int i = 0; i < value.length(); i++) {
			// Only 0x20 to 0x7E counts as plain; a newline, a tab or any non-ASCII character sends
			// the whole value through quoted-printable.
			plain &= value.charAt(i) >= 0x20 && value.charAt(i) < 0x7f;
		}
		if (plain) {
			card.append(name).append(':').append(value).append("\r\n");
		} else {
			card.append(name).append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:")
					.append(encodeQuotedPrintable(value.toString())).append("\r\n");
		}
	}

	/** UTF-8 bytes; printable ASCII but '=' as is, the rest as =XX; '=' ends lines over 74. */
	static String encodeQuotedPrintable(String value) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		StringBuilder out = new StringBuilder();
		int lineLength = 0;
		for (byte b : bytes) {
			int c = b & 0xff;
			// A space (0x20) is encoded too, as =20, because the range starts at 0x21. Example:
			// "é" is the UTF-8 bytes C3 A9, which gives "=C3=A9".
			String encoded = c >= 0x21 && c < 0x7f && c != '=' ? String.valueOf((char) c)
					: String.format("=%02X", c);
			// After 24 three-character tokens (72 characters), a 25th would make 75, so "=\r\n"
			// goes first; the property name before the value is not counted.
			if (lineLength + encoded.length() > 74) {
				out.append("=\r\n");
				lineLength = 0;
			}
			out.append(encoded);
			lineLength += encoded.length();
		}
		return out.toString();
	}
}
