/*
 * Turns vCard text into handler callbacks. parse reads the whole UTF-8 input into lines and finds
 * each BEGIN:VCARD…END:VCARD block. It checks the block's VERSION with the subclass's accepts and
 * passes the block to parseCard, which unfolds and splits each property line and calls onProperty.
 * The handler gets onStart once, then onEntryStarted, the card's properties and onEntryEnded for
 * each card, and onEnd only when every card was read; an exception stops the calls partway
 * through.
 */
package com.sn.cloudsync.sync.vcard;

import com.sn.cloudsync.sync.vcard.exception.VCardParseException;
import com.sn.cloudsync.sync.vcard.exception.VCardSyntaxException;
import com.sn.cloudsync.sync.vcard.exception.VCardVersionMismatchException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads vCard text into properties for a VCardEntryHandler: unfolds lines, joins
 * quoted-printable soft line breaks, drops groups and splits the parameters. Values are handed
 * on as written (still encoded and escaped). Each subclass reads the versions it accepts and
 * throws VCardVersionMismatchException for the others.
 */
public abstract class VCardParser {

	/** Version bits of a vCard type. */
	public static final int VERSION_21 = 0;
	public static final int VERSION_30 = 1;
	public static final int VERSION_MASK = 3;

	/** vCard type; its version bits say how to unfold a card without VERSION. */
	protected final int type;

	protected VCardParser(int type) {
		this.type = type;
	}

	/** Whether this parser reads a card of this VERSION (null when the card has none). */
	abstract boolean accepts(String version);

	/**
	 * The input is read in full before the first callback, so a read failure reaches the handler
	 * as nothing at all; a syntax or version error can come after onStart and after earlier cards
	 * were handed on.
	 */
	public void parse(InputStream is, VCardEntryHandler handler) throws IOException, VCardParseException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		List<String> lines = new ArrayList<String>();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		}
		handler.onStart();
		int cards = 0;
		int i = 0;
		while (i < lines.size()) {
			if (lines.get(i).trim().length() == 0) {
				i++;
				continue;
			}
			// Only blank lines may lie between cards; any other text outside a block throws with
			// its 1-based line number.
			if (!"BEGIN:VCARD".equalsIgnoreCase(lines.get(i).trim())) {
				throw new VCardSyntaxException("BEGIN:VCARD expected at line " + (i + 1));
			}
			int end = i + 1;
			while (end < lines.size() && !"END:VCARD".equalsIgnoreCase(lines.get(end).trim())) {
				end++;
			}
			if (end == lines.size()) {
				throw new VCardSyntaxException("END:VCARD missing");
			}
			List<String> card = lines.subList(i + 1, end);
			String version = versionOf(card);
			if (!accepts(version)) {
				throw new VCardVersionMismatchException("vCard version " + version);
			}
			// Picks the unfolding rule. With a VERSION, anything but 2.1 unfolds as 3.0. Without
			// one the type bits decide: type 1 gives (1 & 3) == 1, so 3.0 rules apply, and type 0
			// gives 2.1 rules.
			boolean v30 = version == null ? (type & VERSION_MASK) == VERSION_30 : !"2.1".equals(version);
			handler.onEntryStarted();
			parseCard(card, v30, handler);
			handler.onEntryEnded();
			cards++;
			i = end + 1;
		}
		// Empty or blank-only input throws here, after onStart has already been called, and onEnd
		// is then never called.
		if (cards == 0) {
			throw new VCardSyntaxException("no vCard");
		}
		handler.onEnd();
	}

	/**
	 * Only an ungrouped VERSION line counts, matched case-insensitively; null means the card has
	 * none.
	 */
	private static String versionOf(List<String> card) {
		for (String line : card) {
			if (line.regionMatches(true, 0, "VERSION:", 0, 8)) {
				return line.substring(8).trim();
			}
		}
		return null;
	}

	private static void parseCard(List<String> card, boolean v30, VCardEntryHandler handler)
			throws VCardSyntaxException {
		for (int i = 0; i < card.size(); i++) {
			StringBuilder line = new StringBuilder(card.get(i));
			if (line.toString().trim().length() == 0) {
				continue;
			}
			// folded lines go on with a space or tab; 3.0 drops that one character, 2.1 keeps it
			while (i + 1 < card.size() && card.get(i + 1).length() > 0
					&& (card.get(i + 1).charAt(0) == ' ' || card.get(i + 1).charAt(0) == '\t')) {
				// Example: "NOTE:ab" followed by " cd" gives "NOTE:abcd" under 3.0 and "NOTE:ab
				// cd" under 2.1; i moves past each continuation line so it is not read again.
				line.append(v30 ? card.get(++i).substring(1) : card.get(++i));
			}
			int colon = colonOf(line);
			// A colon at index 0 means an empty name, so it throws just like a line with no colon.
			if (colon <= 0) {
				throw new VCardSyntaxException("no value in line: " + line);
			}
			List<String> parts = split(line.substring(0, colon), ';');
			String name = parts.get(0).trim().toUpperCase();
			// Drops a group prefix, so "ITEM1.TEL" becomes "TEL"; a name without a dot is kept
			// whole because lastIndexOf gives -1.
			name = name.substring(name.lastIndexOf('.') + 1);
			Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
			for (int p = 1; p < parts.size(); p++) {
				addParam(params, parts.get(p).trim());
			}
			StringBuilder value = new StringBuilder(line.substring(colon + 1));
			// a quoted-printable line ending in '=' goes on in the next line
			if (params.containsKey("ENCODING") && "QUOTED-PRINTABLE".equalsIgnoreCase(params.get("ENCODING").get(0))) {
				// Only the first ENCODING value is checked. Example: "=C3=" followed by "A9" joins
				// to "=C3=A9"; a trailing '=' on the card's last line stays.
				while (value.length() > 0 && value.charAt(value.length() - 1) == '=' && i + 1 < card.size()) {
					value.setLength(value.length() - 1);
					value.append(card.get(++i).trim());
				}
			}
			handler.onProperty(name, params, value.toString());
		}
	}

	/** 2.1 writes bare parameters: an encoding ("QUOTED-PRINTABLE") or a type ("CELL"). */
	private static void addParam(Map<String, List<String>> params, String param) {
		int eq = param.indexOf('=');
		String key;
		List<String> values = new ArrayList<String>();
		if (eq < 0) {
			String upper = param.toUpperCase();
			// A bare parameter goes under ENCODING when it names an encoding and under TYPE
			// otherwise, keeping its case: "CELL" gives TYPE=[CELL].
			key = upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64") || upper.equals("8BIT")
					|| upper.equals("7BIT") || upper.equals("B") ? "ENCODING" : "TYPE";
			values.add(param);
		} else {
			key = param.substring(0, eq).trim().toUpperCase();
			// Commas inside quotes do not split: TYPE=home,work gives [home, work], while
			// TYPE="a,b" gives the single value a,b once the quotes are removed.
			for (String v : split(param.substring(eq + 1), ',')) {
				values.add(v.trim().replace("\"", ""));
			}
		}
		// A repeated key adds to its list in order, so TYPE=HOME;TYPE=FAX gives TYPE=[HOME, FAX].
		if (params.containsKey(key)) {
			params.get(key).addAll(values);
		} else {
			params.put(key, values);
		}
	}

	/** First ':' outside double quotes. */
	private static int colonOf(CharSequence line) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Each double quote flips the quoted state, so the colon inside X;P="a:b":v is skipped
			// and the one before v is returned.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ':' && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/** Splits at separators outside double quotes. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last separator is always added, so there is at least one part; empty
		// text gives one empty part, and quotes stay in the parts.
		parts.add(text.substring(start));
		return parts;
	}
}
