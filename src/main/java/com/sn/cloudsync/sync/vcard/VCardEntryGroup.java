/*
 * Sends one parser's callbacks to several handlers, so a single pass over the cards feeds them
 * all. Each callback reaches every handler, in constructor order, before the next callback starts.
 */
package com.sn.cloudsync.sync.vcard;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Hands every call on to each of its handlers in turn.
 */
public class VCardEntryGroup implements VCardEntryHandler {

	private final List<VCardEntryHandler> entries;

	public VCardEntryGroup(VCardEntryHandler... entries) {
		// Arrays.asList gives a fixed-size list backed by the argument array, so no handler can be
		// added or removed later.
		this.entries = Arrays.asList(entries);
	}

	public Collection<VCardEntryHandler> getEntries() {
		return entries;
	}

	@Override
	public void onStart() {
		for (VCardEntryHandler entry : entries) {
			entry.onStart();
		}
	}

	@Override
	public void onEntryStarted() {
		for (VCardEntryHandler entry : entries) {
			entry.onEntryStarted();
		}
	}

	@Override
	public void onProperty(String name, Map<String, List<String>> params, String value) {
		for (VCardEntryHandler entry : entries) {
			entry.onProperty(name, params, value);
		}
	}

	@Override
	public void onEntryEnded() {
		for (VCardEntryHandler entry : entries) {
			entry.onEntryEnded();
		}
	}

	@Override
	public void onEnd() {
		for (VCardEntryHandler entry : entries) {
			entry.onEnd();
		}
	}
}
