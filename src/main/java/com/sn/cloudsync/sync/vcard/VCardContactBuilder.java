/*
 * Receives a VCardParser's callbacks as a VCardEntryHandler. Each card's properties go into a
 * fresh VCardEntryResult held in current, which onEntryEnded moves into entries. Nothing leaves
 * the builder until onEnd, so the callbacks must arrive in the order onStart, onEntryStarted,
 * onProperty, onEntryEnded, onEnd. The per-card v30 flag decides which escapes unescape undoes.
 */
package com.sn.cloudsync.sync.vcard;

import android.accounts.Account;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a contact from each card a VCardParser reads: decodes quoted-printable (in the card's
 * CHARSET, else the builder's) and BASE64, undoes the escapes of the card's version and splits
 * structured values. Once the text is read, each contact goes to the listeners, or without
 * listeners into the resolver adapter.
 */
public class VCardContactBuilder implements VCardEntryHandler {

	/**
	 * Its version bits, tested with VERSION_MASK, give each card's default escape rules.
	 */
	private final int type;
	private final Account account;
	/**
	 * Used for quoted-printable text whose card names no CHARSET.
	 */
	private final String charset;
	private ContentResolverAdapter resolverAdapter;
	private final List<VCardImportListener> listeners = new ArrayList<VCardImportListener>();
	/** Contacts read since onStart, handed on at onEnd. */
	private final List<VCardEntryResult> entries = new ArrayList<VCardEntryResult>();
	private VCardEntryResult current;
	/**
	 * True means 3.0 escape rules; it is reset at each card start and may be changed by the card's
	 * VERSION.
	 */
	private boolean v30;

	public VCardContactBuilder(int type, Account account, String charset) {
		this.type = type;
		this.account = account;
		this.charset = charset;
	}

	public void setResolverAdapter(ContentResolverAdapter adapter) {
		resolverAdapter = adapter;
	}

	public void addListener(VCardImportListener listener) {
		listeners.add(listener);
	}

	/** Drops what a failed parse left. */
	public void reset() {
		entries.clear();
		current = null;
	}

	@Override
	public void onStart() {
		reset();
	}

	@Override
	public void onEntryStarted() {
		current = new VCardEntryResult(account);
		// This default from the version bits holds until the card's own VERSION property is read.
		v30 = (type & VCardParser.VERSION_MASK) == VCardParser.VERSION_30;
	}

	@Override
	public void onProperty(String name, Map<String, List<String>> params, String value) {
		if ("VERSION".equals(name)) {
			// Any VERSION other than "2.1" switches on 3.0 escapes, so "4.0" is unescaped as 3.0
			// too.
			v30 = !"2.1".equals(value.trim());
			return;
		}
		// The ENCODING value is upper-cased and an absent one gives "", so "b" and "B" both match
		// below.
		String encoding = params.containsKey("ENCODING") ? params.get("ENCODING").get(0).toUpperCase() : "";
		if (encoding.equals("BASE64") || encoding.equals("B")) {
			// Whitespace left by folded lines is removed before decoding; binary values skip
			// unescaping.
			current.addBinary(name, Base64.decode(value.replaceAll("\\s", ""), Base64.DEFAULT));
			return;
		}
		if (encoding.equals("QUOTED-PRINTABLE")) {
			value = decodeQuotedPrintable(value,
					params.containsKey("CHARSET") ? params.get("CHARSET").get(0) : charset);
		}
		List<String> types = params.containsKey("TYPE") ? params.get("TYPE") : new ArrayList<String>();
		boolean structured = name.equals("N") || name.equals("ADR") || name.equals("ORG");
		// Only N, ADR and ORG are split at ';'; every other property keeps its ';' as text.
		current.add(name, types, unescape(value, structured));
	}

	@Override
	public void onEntryEnded() {
		entries.add(current);
		current = null;
	}

	@Override
	public void onEnd() {
		for (VCardImportListener listener : listeners) {
			listener.onImportBegin();
		}
		for (VCardEntryResult entry : entries) {
			// The adapter only writes when no listener is added, so adding a listener turns off
			// direct writing.
			if (listeners.isEmpty() && resolverAdapter != null) {
				resolverAdapter.insert(entry);
			}
			for (VCardImportListener listener : listeners) {
				listener.onEntryResult(entry);
				listener.onEntryEnd();
			}
		}
		// Cleared after handing on, so a second onEnd with no new cards does nothing.
		entries.clear();
	}

	/** '=' and two hex digits give a byte; a '=' before anything else is a soft line break. */
	static String decodeQuotedPrintable(String value, String charset) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '=') {
				bytes.write(c);
			} else if (i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0
					&& Character.digit(value.charAt(i + 2), 16) >= 0) {
				// Example: "=3D" gives the byte 0x3D, that is '=', and i skips the two hex digits.
				bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				// A soft break such as "ab=\r\ncd" drops the '=' and the line break, giving
				// "abcd"; a trailing '=' alone is dropped.
				while (i + 1 < value.length() && Character.isWhitespace(value.charAt(i + 1))) {
					i++;
				}
			}
		}
		try {
			return new String(bytes.toByteArray(), charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default.
			return new String(bytes.toByteArray());
		}
	}

	/**
	 * Undoes "\;" and "\\" (3.0 also "\," and "\n"); a structured value is cut at the other ';'.
	 */
	private List<String> unescape(String value, boolean structured) {
		List<String> values = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
			// In 2.1, "\," is not an escape and stays as two characters; "\;" is kept as a literal
			// ';' that does not split.
			if (c == '\\' && (next == ';' || next == '\\' || (v30 && next == ','))) {
				part.append(next);
				i++;
			} else if (c == '\\' && v30 && (next == 'n' || next == 'N')) {
				part.append('\n');
				i++;
			} else if (c == ';' && structured) {
				values.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		// The last part is always added, so the list is never empty: "" gives [""].
		values.add(part.toString());
		return values;
	}
}
