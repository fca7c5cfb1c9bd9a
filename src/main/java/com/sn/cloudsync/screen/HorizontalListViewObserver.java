/*
 * Reacts to adapter changes on HorizontalListView. A change sets its dataChanged flag under the
 * view's lock, an invalidation calls reset, and both redraw and lay out the view again.
 */
package com.sn.cloudsync.screen;

import android.database.DataSetObserver;

class HorizontalListViewObserver extends DataSetObserver {
	final HorizontalListView view;

	HorizontalListViewObserver(HorizontalListView horizontallistview) {
		super();
		view = horizontallistview;
	}

	public void onChanged() {
		synchronized (view) {
			view.dataChanged = true;
		}
		view.invalidate();
		view.requestLayout();
	}

	public void onInvalidated() {
		view.reset();
		view.invalidate();
		view.requestLayout();
	}
}
