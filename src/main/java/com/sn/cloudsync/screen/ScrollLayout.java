/*
 * Implements a horizontal pager: each child is measured to the container's exact size and laid out
 * side by side. A finger drag scrolls the content. On release, the layout animates to a page
 * chosen either by fling velocity or by the nearest page boundary. `snapToScreen` starts a
 * `Scroller` animation, and `computeScroll` advances it frame by frame. `onInterceptTouchEvent`
 * and `onTouchEvent` share `touchState` and `lastTouchX`. Every registered listener hears the old
 * and new page index on each snap.
 */
package com.sn.cloudsync.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.Vector;

public class ScrollLayout extends ViewGroup {
	
	/**
	 * Drives the snap animation started in `snapToScreen`; `computeScroll` polls it each frame and
	 * `onTouchEvent` aborts it when a new touch lands.
	 */
	private Scroller scroller; 
	/**
	 * Page index the layout rests on; `onMeasure` scrolls to `currentScreen * width`, so it also
	 * restores the page after a size change.
	 */
	private int currentScreen; 
	private int defaultScreen = 0; 
	
	private static final int TOUCH_STATE_REST = 0; 
	private static final int TOUCH_STATE_SCROLLING = 1; 
	/**
	 * Set by `onInterceptTouchEvent`, reset to rest by `onTouchEvent` on up or cancel; while not
	 * at rest, further moves are intercepted at once.
	 */
	private int touchState = TOUCH_STATE_REST; 
	
	/**
	 * Minimum horizontal pixels between the last anchor and the finger before a move scrolls.
	 * `lastTouchX` only advances when this is exceeded, so small moves add up: 20 px does nothing,
	 * then a further 15 px scrolls 35 px.
	 */
	private int moveThreshold = 30; 
	private int touchSlop; 
	private float lastTouchX; 
	private boolean isDragging; 
	private VelocityTracker velocityTracker; 
	private Vector<OnScrollPositionListener> screenListeners;
	
	public ScrollLayout(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		scroller = new Scroller(context); 
		currentScreen = defaultScreen; 
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop(); 
		screenListeners = new Vector<OnScrollPositionListener>();
	}

	public void snapToDestination() { 
		final int screenWidth = getWidth(); 
		// Rounds to the nearest page by adding half a width before integer division. With width
		// 480, scrollX 700 gives 940/480 = page 1; scrollX 730 gives 970/480 = page 2.
		final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth; 
		snapToScreen(destScreen); 
	}
	
	public void snapToScreen(int whichScreen) { 
		
		int oldScreen = currentScreen;
		// Clamps to a valid page; with no children the upper bound is -1 and the `max` makes it 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1)); 
		// When the content already rests on the target, nothing animates and `currentScreen` is
		// left as it was.
		if (getScrollX() != (whichScreen * getWidth())) { 
			final int delta = whichScreen * getWidth() - getScrollX(); 
			// Duration is 2 ms per pixel of travel, so moving one 480 px page takes 960 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2); 
			currentScreen = whichScreen; 
			invalidate(); 
		}
		
		// 屏幕停留事件通知
		for (OnScrollPositionListener listener:screenListeners) {
			listener.onScrolled(oldScreen, whichScreen);
		}
	}
	
	/**
	 * 外部注册屏幕停留事件的listener
	 */
	public void addScreenListener(OnScrollPositionListener listener) {
		screenListeners.add(listener);
	}
	
	/**
	 * Jumps without animation and without notifying listeners.
	 */
	public void setToScreen(int whichScreen) { 
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1)); 
		currentScreen = whichScreen; 
		scrollTo(whichScreen * getWidth(), 0); 
	}

	/**
	 * Called by the framework while drawing; as long as the scroller reports an unfinished offset,
	 * it applies it and schedules another frame.
	 */
	public void computeScroll() { 
		if (scroller.computeScrollOffset()) { 
			scrollTo(scroller.getCurrX(), scroller.getCurrY()); 
			postInvalidate(); 
		}
	}
	
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas); 
	
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event) { 
		boolean result = false; 
		final int action = event.getAction(); 
		if ((action == MotionEvent.ACTION_MOVE) && (touchState != TOUCH_STATE_REST)) { 
			result = true; 
		}
		else { 
			final float x = event.getX(); 
			switch (action) { 
			case MotionEvent.ACTION_DOWN: 
				lastTouchX = x; 
				// A touch that lands while a snap is still animating counts as scrolling, so the
				// gesture is taken from the children straight away.
				touchState = scroller.isFinished() ? 
						TOUCH_STATE_REST : 
							TOUCH_STATE_SCROLLING; 
				break; 
			case MotionEvent.ACTION_MOVE: 
				// Taps stay with the children; only a horizontal move beyond the system touch slop
				// makes this layout take the gesture.
				if ((int)Math.abs(lastTouchX - x) > touchSlop) { 
					touchState = TOUCH_STATE_SCROLLING; 
				}
				break; 
			case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_UP: 
				touchState = TOUCH_STATE_REST; 
				break; 
			} 
			result = touchState != TOUCH_STATE_REST; 
		} 
		return result; 
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b) { 
		int childLeft = 0; 
		final int count = getChildCount(); 
		for (int i = 0; i < count; i++) { 
			final View child = getChildAt(i); 
			// `GONE` children take no space; with none hidden, page i starts at i times the width,
			// matching the scroll targets.
			if (child.getVisibility() != View.GONE) { 
				final int childWidth = child.getMeasuredWidth(); 
				child.layout(childLeft, 0, 
						childLeft + childWidth, child.getMeasuredHeight()); 
				childLeft += childWidth; 
			}
		}
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
		
		final int width = MeasureSpec.getSize(widthMeasureSpec); 
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec); 
		// Page arithmetic needs a fixed width, so any non-`EXACTLY` width or height spec is
		// rejected with an exception.
		if (widthMode != MeasureSpec.EXACTLY) {
		  throw new IllegalStateException("ScrollLayout only can" + 
		  		"mCurScreen run at EXACTLY mode!");
		  
		  }
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec); 
		if (heightMode != MeasureSpec.EXACTLY) {
		  throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
		  } 
		
		final int count = getChildCount(); 
		for (int i = 0; i < count; i++) { 
			// Every child gets the parent's own specs, so each page fills the container.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec); 
		} 
		
		scrollTo(currentScreen * width, 0); 
	}
	
	/**
	 * Always returns true so that the rest of the gesture keeps arriving here.
	 */
	public boolean onTouchEvent(MotionEvent event) { 
		if (velocityTracker == null) { 
			velocityTracker = VelocityTracker.obtain(); 
		}
		velocityTracker.addMovement(event); 
		
		final int action = event.getAction(); 
		final float x = event.getX(); 
		switch (action) { 
		case MotionEvent.ACTION_DOWN: 
			if (!scroller.isFinished()) { 
				scroller.abortAnimation(); 
			}
			lastTouchX = x; 
			break; 
		case MotionEvent.ACTION_MOVE: 
			// Positive when the finger moves left, which scrolls toward the next page.
			int deltaX = (int)(lastTouchX - x); 
			if (Math.abs(deltaX) > moveThreshold) { 
				if (isDragging) {
				  scrollBy(deltaX, 0); lastTouchX = x; break; 
				  }
				int childCount = getChildCount(); 
				boolean canSlideLeft = currentScreen < childCount - 1; 
				boolean canSlideRight = currentScreen > 0; 
				// Scrolls only toward a page that exists: a leftward drag needs a later page, a
				// rightward drag needs an earlier one.
				if (deltaX > 0 ? canSlideLeft : canSlideRight) { 
					scrollBy(deltaX, 0); 
					lastTouchX = x; 
				} 
			}
			break; 
		case MotionEvent.ACTION_UP: 
			// Velocity is in pixels per second. Beyond 500 to the right, the layout goes back one
			// page; beyond 500 to the left, it goes forward one page. Anything slower snaps to the
			// nearest page.
			velocityTracker.computeCurrentVelocity(1000); 
			int velocityX = (int)velocityTracker.getXVelocity(); 
			if (velocityX > 500 && currentScreen > 0) 
			{ snapToScreen(currentScreen - 1); }
			else
			if (velocityX < -500 && currentScreen < getChildCount() - 1)
			{ snapToScreen(currentScreen + 1); }
			else
			{ snapToDestination(); }
			
			if (velocityTracker != null) { 
				// The tracker is released after each release gesture; the next event obtains a
				// fresh one.
				velocityTracker.recycle(); velocityTracker = null; 
			}
			touchState = TOUCH_STATE_REST; 
			break; 
		case MotionEvent.ACTION_CANCEL: 
			touchState = TOUCH_STATE_REST; 
			break; 
		} 
		return true; 
	}
}
