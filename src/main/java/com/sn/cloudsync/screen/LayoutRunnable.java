/*
 * Asks the given HorizontalListView for a new layout pass whenever it runs.
 */
package com.sn.cloudsync.screen;

class LayoutRunnable implements Runnable {
	final HorizontalListView view;

	LayoutRunnable(HorizontalListView horizontallistview) {
		super();
		view = horizontallistview;
	}

	public void run() {
		view.requestLayout();
	}
}
