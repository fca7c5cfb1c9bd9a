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

	private boolean isTouchInView(MotionEvent motionevent, View view1) {
		Rect rect = new Rect();
		int ai[] = new int[2];
		view1.getLocationOnScreen(ai);
		int i = ai[0];
		int j = i + view1.getWidth();
		int k = ai[1];
		int l = k + view1.getHeight();
		rect.set(i, k, j, l);
		return rect
				.contains((int) motionevent.getRawX(), (int) motionevent.getRawY());
	}

	public boolean onDown(MotionEvent motionevent) {
		return view.handleDown(motionevent);
	}

	public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1,
			float f, float f1) {
		return view.handleFling(motionevent, motionevent1, f / 2.0F, f1);
	}

	public void onLongPress(MotionEvent motionevent) {
		int i = view.getChildCount();
		for (int j = 0; j < i; j++) {
			View view1 = view.getChildAt(j);
			if (!isTouchInView(motionevent, view1))
				continue;
			if (view.itemLongClickListener != null)
				view.itemLongClickListener.onItemLongClick(view, view1,
						1 + (view.leftPosition + j),
						view.adapter.getItemId(j + (1 + view.leftPosition)));
			break;
		}

	}

	public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1,
			float f, float f1) {
		synchronized (view) {
			view.currentX = view.currentX + (int) f;
		}
		view.requestLayout();
		return true;
	}

	public boolean onSingleTapConfirmed(MotionEvent motionevent) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View view1 = view.getChildAt(i);
			if (!isTouchInView(motionevent, view1))
				continue;
			if (view.itemClickListener != null) {
				view.selectedPosition = 1 + (i + view.leftPosition);
				view.itemClickListener.onItemClick(view, view1,
						i + 1 + view.leftPosition, view.adapter
								.getItemId(i + 1 + view.leftPosition));
			}
			if (view.itemSelectedListener != null)
				view.itemSelectedListener.onItemSelected(view, view1,
						1 + (i + view.leftPosition), view.adapter
								.getItemId(1 + (i + view.leftPosition)));
			break;
		}

		return true;
	}
}
