/*
 * Horizontal adapter view that builds, places and recycles its item views itself on every layout
 * pass. Scrolling only changes currentX and calls requestLayout. onLayout then shifts by the
 * difference from laidOutX, removing items that left the screen, adding ones that came in at
 * either edge and placing the rest from displayOffset. A Scroller drives flings, and a posted
 * runnable keeps layouts coming until it stops. Data changes arrive through
 * HorizontalListViewObserver, registered on the adapter.
 */
package com.sn.cloudsync.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its items out in one row and scrolls sideways (the backup screen's strip of
 * chosen photos). Only the visible items are children; leftPosition is the adapter index just
 * left of the first child, currentX the scroll position the next layout moves to.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	ListAdapter adapter;
	int leftPosition;
	private int rightPosition;
	int currentX;
	private int laidOutX;
	private int maxX;
	private int displayOffset;
	int selectedPosition;
	/**
	 * When true, the next onLayout rebuilds every child but keeps the current scroll position.
	 */
	boolean dataChanged = false;
	OnItemClickListener itemClickListener;
	OnItemLongClickListener itemLongClickListener;
	OnItemSelectedListener itemSelectedListener;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Views that scroll out are queued here and given back to the adapter as convertView, so items
	 * are reused instead of always being built anew.
	 */
	private final Queue<View> recycled = new LinkedList<View>();
	private final HorizontalListViewObserver observer = new HorizontalListViewObserver(this);

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private synchronized void init() {
		leftPosition = -1;
		rightPosition = 0;
		displayOffset = 0;
		currentX = 0;
		laidOutX = 0;
		// Unknown until the last item has been laid out; fillRow then lowers it.
		maxX = Integer.MAX_VALUE;
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), new HorizontalListViewGestureListener(this));
	}

	/**
	 * The old adapter's observer is removed first, so its changes no longer trigger layouts here;
	 * listAdapter must not be null.
	 */
	public void attachAdapter(ListAdapter listAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = listAdapter;
		adapter.registerDataSetObserver(observer);
		reset();
	}

	@Override
	public void setAdapter(ListAdapter listAdapter) {
		attachAdapter(listAdapter);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	/** Drops every child and starts again from the first item. */
	synchronized void reset() {
		init();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			// Items are rebuilt from the start, then scrolled back to where the row was.
			int oldX = laidOutX;
			// init also resets maxX and replaces the scroller, so a running fling ends here.
			init();
			removeAllViewsInLayout();
			currentX = oldX;
			dataChanged = false;
		}
		if (scroller.computeScrollOffset()) {
			currentX = scroller.getCurrX();
		}
		// Clamping to 0 or maxX also stops the scroller, so a fling that hits an edge ends there.
		if (currentX <= 0) {
			currentX = 0;
			scroller.forceFinished(true);
		}
		if (currentX >= maxX) {
			currentX = maxX;
			scroller.forceFinished(true);
		}
		// dx is how far children move this pass. Example: scrolling from laidOutX 100 to currentX
		// 130 gives dx -30, shifting every child 30 px left.
		int dx = laidOutX - currentX;
		// Removal comes before filling, so the edge children that fillRow tests are the ones still
		// on screen.
		removeHiddenItems(dx);
		fillRow(dx);
		positionItems(dx);
		// Set only after positioning, so the next pass measures its dx from what is actually
		// drawn.
		laidOutX = currentX;
		// A fling goes on frame by frame.
		if (!scroller.isFinished()) {
			post(new LayoutRunnable(this));
		}
	}

	private void addAndMeasure(View child, int index) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// addViewInLayout adds the child without requesting another layout while onLayout is
		// running.
		addViewInLayout(child, index, params, true);
		// AT_MOST lets each item take its own width and height, capped at the view's size.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	private void fillRow(int dx) {
		View last = getChildAt(getChildCount() - 1);
		int edge = last != null ? last.getRight() : 0;
		// Adds items on the right while the shifted right edge falls short of the view's width and
		// items remain.
		while (edge + dx < getWidth() && rightPosition < adapter.getCount()) {
			View child = adapter.getView(rightPosition, recycled.poll(), this);
			addAndMeasure(child, -1);
			edge += child.getMeasuredWidth();
			// The last item fixes how far the row can scroll.
			if (rightPosition == adapter.getCount() - 1) {
				// Example: laidOutX 0, last item right edge 900 in a 600 px view gives maxX 300; a
				// row narrower than the view gives 0, so it cannot scroll.
				maxX = Math.max(0, laidOutX + edge - getWidth());
			}
			rightPosition++;
		}
		View first = getChildAt(0);
		edge = first != null ? first.getLeft() : 0;
		// leftPosition is -1 while the first item is showing, which stops adding on the left;
		// displayOffset moves left by each added width so positionItems starts at the new first
		// child.
		while (edge + dx > 0 && leftPosition >= 0) {
			View child = adapter.getView(leftPosition, recycled.poll(), this);
			addAndMeasure(child, 0);
			edge -= child.getMeasuredWidth();
			displayOffset -= child.getMeasuredWidth();
			leftPosition--;
		}
	}

	private void removeHiddenItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// A child leaving on the left moves displayOffset right by its width, so the next
			// child keeps its place.
			displayOffset += child.getMeasuredWidth();
			recycled.offer(child);
			removeViewInLayout(child);
			leftPosition++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		// A child whose left edge will be at or past the width is off screen; rightPosition steps
		// back so fillRow adds it again when it returns.
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycled.offer(child);
			removeViewInLayout(child);
			rightPosition--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// Example: displayOffset -40 and dx -30 place the first child at -70; each later child
			// starts at the previous child's right edge.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		// |= always calls the gesture detector, even when a child has already handled the event.
		handled |= gestureDetector.onTouchEvent(event);
		return handled;
	}

	/** A touch stops a fling. */
	boolean handleDown(MotionEvent event) {
		// Returning true claims the down event, so the rest of the gesture is delivered here.
		scroller.forceFinished(true);
		return true;
	}

	boolean handleFling(MotionEvent first, MotionEvent last, float velocityX, float velocityY) {
		synchronized (this) {
			// Velocity is negated because a leftward swipe (negative velocityX) has to raise
			// currentX; the fling is bounded to 0..maxX on x.
			scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
		}
		requestLayout();
		return true;
	}
}
