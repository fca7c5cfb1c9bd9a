/*
 * Callback DbChangeNotifier runs on the main Looper for each dispatched message while enabled.
 */
package com.sn.database.observer;

public interface OnDbChangeListener {
	void onDbChanged();
}
