/*
 * Defines the callbacks between a VCardParser and the code that turns cards into contacts;
 * VCardContactBuilder and VCardEntryGroup implement it.
 */
package com.sn.cloudsync.sync.vcard;

import java.util.List;
import java.util.Map;

/**
 * Receives what a VCardParser reads: one onStart, then per card onEntryStarted, its properties
 * (name upper-case without group, parameters by upper-case name, value as written) and
 * onEntryEnded, then onEnd once all cards were read.
 */
public interface VCardEntryHandler {

	void onStart();

	void onEntryStarted();

	/**
	 * Each parameter name maps to a list of values, so a card with TYPE=HOME,WORK can carry
	 * several values for one name.
	 */
	void onProperty(String name, Map<String, List<String>> params, String value);

	void onEntryEnded();

	void onEnd();
}
