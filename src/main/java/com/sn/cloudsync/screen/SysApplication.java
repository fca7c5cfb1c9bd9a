/*
 * Process-wide activity registry: activities call registerActivity from onCreate, and exitApp
 * finishes every registered one and then ends the process. getInstance lazily creates one shared
 * instance through the private constructor.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.Application;

import com.sn.cloudsync.tools.GlobalTool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SysApplication extends Application {
	private List<Activity> activityList = new LinkedList<Activity>();
	private static SysApplication instance;
	
	private SysApplication() {
	}
	
	public static synchronized SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void registerActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * System.exit sits in finally, so the process ends even if finishing throws. Index 2 of the
	 * stack trace is exitApp's caller, whose file and line are logged.
	 */
	public void exitApp() {
		try {
			for (Iterator<Activity> iter = activityList.iterator(); iter.hasNext();) {
				Activity activity = iter.next();
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
            GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
            GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
}
