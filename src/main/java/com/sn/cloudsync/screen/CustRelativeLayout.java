/*
 * RelativeLayout that, when its scale attribute is on, shrinks its visible children's fixed
 * widths, heights and margins on the first measure pass. The factor is the smaller of the
 * screen-to-design ratios for width and height, capped at 1. The design size and the switch come
 * from the first three entries of AttrIds.attrs.
 */
package com.sn.cloudsync.screen;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.sn.cloudsync.res.AttrIds;

/***
 * 自定义RelativeLayout
 * 
 * Title: CustRelativeLayout.java
 * 
 * @path com.sn.cloudsync.screen.CustRelativeLayout.java
 */
public class CustRelativeLayout extends RelativeLayout {

	private boolean scaleEnabled = false;// 是否启用缩放
	private int designWidth = 0;// 设计宽度
	private int designHeight = 0;// 设计高度

	private boolean measured = false;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private float scale = 0;// 缩放因子

	public CustRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * No attributes are read here, so scaling stays off.
	 */
	public CustRelativeLayout(Context context) {
		super(context);
	}

	public CustRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * For example, a 720x1280 screen with a 1080x1920 design gives 0.667 on both axes, so the
	 * factor is 0.667; a screen larger than the design gives 1. The uncapped minimum is kept in
	 * scale, and a design size of 0 returns 1 without setting it.
	 */
	private float computeScale(Context context) {

		displayMetrics = getResources().getDisplayMetrics();
		int w_screen = displayMetrics.widthPixels;
		int h_screen = displayMetrics.heightPixels;

		float scaleRateX = 1, scaleRateY = 1;

		if (designWidth == 0 || designHeight == 0) {
			return 1.0f;
		}

		scaleRateX = (float) w_screen / designWidth;
		scaleRateY = (float) h_screen / designHeight;

		scale = scaleRateX > scaleRateY ? scaleRateY : scaleRateX;
		float result = (scale < 1 ? scale : 1.0f);
		return result;

	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrs);
		// Index 0 enables scaling, and indices 1 and 2 hold the design width and height; each
		// defaults to off or 0.
		this.scaleEnabled = a.getBoolean(0, false);
		this.designWidth = a.getInt(1, 0);
		this.designHeight = a.getInt(2, 0);
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (scaleEnabled) {
			float scaleFactor = computeScale(this.getContext());
			// The measured flag limits scaling to one pass; since the layout params are changed in
			// place, each later measure would otherwise shrink them again.
			if (scaleFactor != 0 && !measured) {
				int cnt = getChildCount();
				for (int i = 0; i < cnt; i++) {
					View child = this.getChildAt(i);
					if (child.getVisibility() == View.GONE)
						continue;
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child
							.getLayoutParams();
					// match-parent and wrap-content (negative) stay as they are
					if (lp.width > 0)
						lp.width *= scaleFactor;
					lp.leftMargin *= scaleFactor;
					lp.rightMargin *= scaleFactor;
					lp.bottomMargin *= scaleFactor;
					lp.topMargin *= scaleFactor;
					if (lp.height > 0)
						lp.height *= scaleFactor;
				}
			}
			measured = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

}
