/*
 * Full-screen paged guide: a SwitchLayout of pages above a row of dot ImageViews, one per page,
 * where the current page's dot is disabled to mark it. Dot clicks and page changes go to listener
 * classes that receive this activity, and setCurrentPage moves the marker. The use_help extra sets
 * a help mode that locks SwitchLayout's last page and picks the background and guide-button
 * visibility. Without it, Back logs the user out and exits the whole app.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;

public class SwitchActivity extends Activity {   	
	
	SwitchLayout switchLayout;
	
	ImageView[] pageDots;
	
	int currentPage;
	int pageCount;
	boolean useHelp = false;
	 	  	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().registerActivity(this);
		
		// Both window settings come before setContentView, which requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent(); 
		if (intent != null) {
			useHelp = intent.getBooleanExtra("use_help", false);
		}
		
		setContentView(R.layout.welcome);
		GlobalTool.printLog("is activitymore in");
		initViews();
	}
	
	private void updateGuideButton() {
		if (useHelp) {
			GlobalTool.printLog("ccc---aaa == " + useHelp);
			ImageView guideBtn = (ImageView) findViewById(R.id.guide_button);
			guideBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	final void setCurrentPage(int page) {
		// Out-of-range pages and the page already marked are ignored; with 4 pages only 0 to 3 can
		// move the marker.
		if (page >= 0 && page <= pageCount - 1) {
			if (currentPage != page) {
				pageDots[currentPage].setEnabled(true);
				pageDots[page].setEnabled(false);
				
				currentPage = page;
			} 
		}
	}
	
	private void initViews() {
		switchLayout = (SwitchLayout)findViewById(R.id.switchLayoutID);
		switchLayout.setLastPageLocked(useHelp);
		LinearLayout linerLayout = (LinearLayout)findViewById(R.id.linerLayoutID);
		
		// 屏幕高度不为480时,需要单独设定背景图及引导按钮的显示/隐藏
		if (getWindowManager().getDefaultDisplay().getHeight() != 480) {
			// Both branches end with the guide button hidden, because updateGuideButton hides it
			// whenever useHelp is set; only a 480-pixel-high screen without help keeps it visible.
			if (!useHelp) {
				LinearLayout newsGuide = (LinearLayout) findViewById(R.id.news_guide);
				newsGuide.setBackgroundDrawable(getResources().getDrawable(R.drawable.instruction_3));
				ImageView guideBtn = (ImageView) findViewById(R.id.guide_button);
				guideBtn.setVisibility(View.INVISIBLE);
			} else {
				LinearLayout newsGuide = (LinearLayout) findViewById(R.id.news_guide);
				newsGuide.setBackgroundDrawable(getResources().getDrawable(R.drawable.instruction_3_1));
				updateGuideButton();
			}		
		} else {
			updateGuideButton();
		}
		// The dot row needs at least as many children as there are pages, since each page index is
		// looked up in it.
		pageCount = switchLayout.getChildCount();
		pageDots = new ImageView[pageCount];				
		for (int i = 0; i < pageCount; i++) {
			pageDots[i] = (ImageView) linerLayout.getChildAt(i);
			pageDots[i].setEnabled(true);
			pageDots[i].setOnClickListener(new SwitchTabClickListener(this));
			// The tag carries the page index for the click listener.
			pageDots[i].setTag(i);
		}
		
		currentPage = 0;
		// Page 0 starts marked, matching SwitchLayout's starting page.
		pageDots[currentPage].setEnabled(false);
		switchLayout.setPageChangeListener(new SwitchPageChangeListener(this));		
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		switch (keyCode) { 
		case KeyEvent.KEYCODE_BACK: 
			// In help mode Back falls through to the default handling, which closes this screen.
			// Otherwise exitApp ends the process, so the super call is never reached.
			if (!useHelp) {
				SyncSettings.setLoggedIn(false);
				SysApplication.getInstance().exitApp();
			}			
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
