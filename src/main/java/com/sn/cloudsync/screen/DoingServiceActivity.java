/*
 * Holds a process-wide "running" flag in a lazily created single instance; ContactActivity sets it
 * to true when a sync finishes or fails.
 */
package com.sn.cloudsync.screen;

import android.app.Application;

/***
 * 创建全局的application供程序使用,持有一个操作状态的实例
 * 
 * Title: DoingServiceActivity.java
 * 
 * @path com.sn.cloudsync.screen.DoingServiceActivity.java
 */
public class DoingServiceActivity extends Application {

	private static DoingServiceActivity instance = null; 
	 
	/**
	 * Starts as true; it is a boxed Boolean, so it can also hold null.
	 */
	private Boolean running = true;

	private DoingServiceActivity(){}
	  
	/**
	 * 单一实例 
	 * @return
	 */
	public static synchronized DoingServiceActivity getInstance() {
		  
		// getInstance is synchronized, so concurrent first calls create only one instance.
		if (null == instance) {
			  
			instance = new DoingServiceActivity();
		}
		  
		return instance;
	}
	
	/**
	 * 设置是否在操作
	 * @param running
	 */
	public void setRunning(Boolean running) {
		this.running = running;
	}

	/**
	 * 是否在操作
	 * @return
	 */
	public Boolean getRunning() {
		return running;
	}
	
}
