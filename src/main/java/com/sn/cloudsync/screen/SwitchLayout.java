/*
 * Horizontal pager: children sit side by side, each measured with the layout's own size specs, and
 * the view scrolls between them. Drags scroll directly, and on release the fling speed picks the
 * neighbouring page or the nearest one, which scrollToPage animates with a Scroller that
 * computeScroll advances each frame. Every page change is reported to the PositionListener. With
 * the last page unlocked, a release with zero speed on the last page opens OtherActivity and
 * finishes the hosting activity, which must be the Context this view was built with.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.sn.cloudsync.tools.GlobalTool;

public class SwitchLayout extends ViewGroup{

	private VelocityTracker velocityTracker;
	private Scroller scroller;
	/**
	 * Page shown or being animated to; onMeasure scrolls to currentPage * width, so the page is
	 * kept across re-measures.
	 */
	private int currentPage;
	private float lastTouchX;
	/**
	 * When set, a fling can still reach the last page, but the zero-speed release there no longer
	 * opens OtherActivity.
	 */
	private boolean lastPageLocked = false;
	private Context context;
	private PositionListener pageListener;
	
	public SwitchLayout(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        this.context = context;
        initScroller(context);  
    }
	
	public SwitchLayout(Context context, AttributeSet attrs, int defStyle) {  
        super(context,attrs,defStyle);  
        this.context = context;
        initScroller(context);  
    } 
	
	public SwitchLayout(Context context) {  
        super(context);  
        this.context = context;
        initScroller(context);  
    } 
	
	public void setPageChangeListener(PositionListener listener) {
		pageListener = listener;
	}
	
	public void setLastPageLocked(boolean value) {
		lastPageLocked = value;
	}
	
	 private void snapToNearestPage()
     { 
         int pageWidth = this.getWidth(); 
         // Rounds to the page whose left edge is nearest: at width 480 and scrollX 700, (700 +
         // 240) / 480 = 1.
         int pageToGo = (this.getScrollX() + pageWidth / 2 ) / pageWidth; 
         this.scrollToPage(pageToGo); 
     }
	
	 private void initScroller(Context context)
     {
		 currentPage = 0;
         scroller = new Scroller(context);         
     }
     
     
     /**
      * Blocks drags past either end. A negative delta is refused once scrollX is 0 or less, and a
      * positive one once scrollX reaches (childCount - 1) * width, 960 for three 480-wide pages. A
      * zero delta always passes.
      */
     private boolean canScroll(int scrollx)
     {
    	 if((this.getScrollX() > 0) || (scrollx >=0)){
    		 if((this.getScrollX() < (this.getChildCount() - 1 )*getWidth()) || ( scrollx <=0)){
    			 return true;
    		 }
    	 }
         return false;
     }
	 
	 /*
	  * 1.initial scroller
	  * 2.calculate scrollx
	  * 3.judge whether the child could scroll.
	  * 4.scroll
	  * 5.snap to another page
	  */
 
	
	 @Override
	 public void computeScroll()
	 {
		 // computeScrollOffset returns true while the animation runs; each step scrolls and posts
		 // a redraw, which calls computeScroll again until the animation finishes.
		 if (scroller.computeScrollOffset()){
			 scrollTo(scroller.getCurrX(), scroller.getCurrY());
			 postInvalidate();
		 }
     }
	 
     @Override
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	 // Children are placed only when the bounds changed. Each visible child starts where the
    	 // previous one ended, so three 480-wide pages sit at 0, 480 and 960; GONE children take
    	 // no space.
    	 if(changed){  
    		 int childrenCount = this.getChildCount();  
            int childLeft = 0;  
            for(int i = 0 ; i < childrenCount ; i ++){  
		           View childView = this.getChildAt(i);
		           if(childView.getVisibility() != View.GONE){  
		               int childWidth = childView.getMeasuredWidth();  
		               childView.layout(childLeft, 0, childLeft+childWidth, childView.getMeasuredHeight());  
		               childLeft += childWidth;                 
		           	}  
            	}  
    		 }
     	}
     
	 
     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          
         // Every measure re-aligns to the current page, so page 2 at width 480 scrolls to 960
         // after a size change.
         int width = MeasureSpec.getSize(widthMeasureSpec);
         final int count = this.getChildCount();        
         for(int i = 0; i < count; i++)
         {
             View child = this.getChildAt(i);
             child.measure(widthMeasureSpec, heightMeasureSpec);
         }
         //the index of pages start from 0
         this.scrollTo(currentPage * width,0);
     }

	public void scrollToPage(int whichPage) {
		// Skipped when already there, so the listener hears only real changes. From scrollX 700 to
		// page 2 at width 480 the scroller runs dx = 960 - 700 = 260, and currentPage changes when
		// the animation starts.
		if (getScrollX() != (getWidth() * whichPage)) {
			int scrollx = whichPage * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, scrollx, 0);
			currentPage = whichPage;
			invalidate();

			if (pageListener != null) {
				pageListener.onItemSelected(whichPage);
			}
		}
	}
     
	@Override
     public boolean onTouchEvent(MotionEvent event) {
         final int action = event.getAction();        
         final float currentTouchX = event.getX();
        
         switch (action) {
         case MotionEvent.ACTION_DOWN:
        	 // One tracker per gesture: obtained here and recycled on ACTION_UP.
        	 if(null == velocityTracker){  
            	 //get the instance of velocityTracker
            	 velocityTracker = VelocityTracker.obtain();
            	 //the velocityTracker listen the event
            	 velocityTracker.addMovement(event);
             }
        	 // A touch during a snap animation stops it, so the drag continues from the current
        	 // offset.
        	 if(!scroller.isFinished()) 
        		 scroller.abortAnimation();
              
        	 lastTouchX = currentTouchX;
        	 break;
        	 
         case MotionEvent.ACTION_MOVE:
        	 // Moving the finger left gives a positive delta, which scrolls toward later pages.
        	 int scrollx = (int) (lastTouchX - currentTouchX);
        	 
        	 if (canScroll(scrollx)) {
        		 if (velocityTracker != null) {
                     velocityTracker.addMovement(event);
                 }
        		 lastTouchX = currentTouchX;
        		 this.scrollBy(scrollx, 0);
        	 } 
        	 break;
        	 
         case MotionEvent.ACTION_UP:
        	 
        	 int velocityX = 0;  
             if(null != velocityTracker){  
                  velocityTracker.addMovement(event);  
                  velocityTracker.computeCurrentVelocity(1000);  
                  velocityX = (int) velocityTracker.getXVelocity();  
             }	
              
             // Velocity is in pixels per second because of computeCurrentVelocity(1000). Faster
             // than 600 to the right goes back a page, and faster than 600 to the left goes
             // forward if a later page exists. Slower releases snap to the nearest page, except a
             // zero-speed release on the unlocked last page.
             if (velocityX > 600 && this.currentPage > 0){
                 this.scrollToPage(this.currentPage - 1);
                 
             }else if(!lastPageLocked && velocityX < -600 && this.currentPage < this.getChildCount()-1){
                 this.scrollToPage(this.currentPage + 1);                  
             }
             else if(lastPageLocked && velocityX < -600 && this.currentPage <= this.getChildCount()-2){
                 this.scrollToPage(this.currentPage + 1);                  
             }
             else if(!lastPageLocked && velocityX ==0 && this.currentPage == this.getChildCount()-1){
            	 
            	 GlobalTool.printLog("end four");
            	 
            	 // The cast requires an Activity context; finishing it takes the guide off the
            	 // back stack.
            	 Activity activity = (Activity)context;
             	 Intent intent = new Intent();
             	 intent.setClass(context, OtherActivity.class);                        	               	 
             	 context.startActivity(intent); 
             	 
             	 activity.finish();
             	 
             }else if(velocityX < -600 && lastPageLocked && this.currentPage==this.getChildCount()-2){
            	 
            	 GlobalTool.printLog("velocityX == " + velocityX);
            	 GlobalTool.printLog("end three");
             }
             else{
                 this.snapToNearestPage();
             }
              
             //recycle velocityTracker  
             if(null != velocityTracker){  
                 // Cleared so the next ACTION_DOWN obtains a fresh tracker.
                 velocityTracker.recycle();  
                 velocityTracker = null;
             }

        	 break;
        	 
         default:
        	 
        	 break;
         }
    	 
         // Consuming every event, including ACTION_DOWN, keeps the gesture's later MOVE and UP
         // events coming to this view.
         return true;
	}
}
