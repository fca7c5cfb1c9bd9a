/*
 * Turns gestures on HorizontalListView into list behaviour. Down and fling events go back to the
 * view's own handlers, and scrolls shift its currentX offset and request a layout. Taps and long
 * presses find the touched child and report its adapter position, which for child index i is
 * leftPosition + 1 + i.
 */
package com.sn.cloudsync.screen;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class HorizontalListViewGestureListener extends
		android.view.GestureDetector.SimpleOnGestureListener {
	final HorizontalListView view;

	HorizontalListViewGestureListener(HorizontalListView horizontallistview) {
		super();
		view = horizontallistview;
	}

	/**
	 * Both sides use screen coordinates (the child's location on screen and the event's raw
	 * position), so the list's own offset does not affect the result.
	 */
	private boolean isTouchInView(MotionEvent event, View child) {
		Rect rect = new Rect();
		int location[] = new int[2];
		child.getLocationOnScreen(location);
		int left = location[0];
		int right = left + child.getWidth();
		int top = location[1];
		int bottom = top + child.getHeight();
		rect.set(left, top, right, bottom);
		return rect
				.contains((int) event.getRawX(), (int) event.getRawY());
	}

	public boolean onDown(MotionEvent event) {
		return view.handleDown(event);
	}

	public boolean onFling(MotionEvent first, MotionEvent last,
			float velocityX, float velocityY) {
		// Horizontal fling speed is halved before use, so 2000 px/s arrives as 1000.
		return view.handleFling(first, last, velocityX / 2.0F, velocityY);
	}

	/**
	 * Only the first child under the touch is considered, and the loop stops there whether or not
	 * a listener is set.
	 */
	public void onLongPress(MotionEvent event) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = view.getChildAt(i);
			if (!isTouchInView(event, child))
				continue;
			if (view.itemLongClickListener != null)
				view.itemLongClickListener.onItemLongClick(view, child,
						1 + (view.leftPosition + i),
						view.adapter.getItemId(i + (1 + view.leftPosition)));
			break;
		}

	}

	public boolean onScroll(MotionEvent first, MotionEvent last,
			float distanceX, float distanceY) {
		synchronized (view) {
			// Updated under the view's lock, the same lock HorizontalListViewObserver takes for
			// dataChanged.
			view.currentX = view.currentX + (int) distanceX;
		}
		view.requestLayout();
		return true;
	}

	public boolean onSingleTapConfirmed(MotionEvent event) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (!isTouchInView(event, child))
				continue;
			if (view.itemClickListener != null) {
				// The position is stored only when a click listener exists; with leftPosition 3, a
				// tap on the first child stores and reports position 4.
				view.selectedPosition = 1 + (i + view.leftPosition);
				view.itemClickListener.onItemClick(view, child,
						i + 1 + view.leftPosition, view.adapter
								.getItemId(i + 1 + view.leftPosition));
			}
			if (view.itemSelectedListener != null)
				view.itemSelectedListener.onItemSelected(view, child,
						1 + (i + view.leftPosition), view.adapter
								.getItemId(1 + (i + view.leftPosition)));
			break;
		}

		// Taps are always consumed, even when no child was hit.
		return true;
	}
}
