/*
 * Finds the folders on external storage that directly hold image files and stores one
 * ImageFolderInfo per folder in the shared static imageFolders list. scan starts a single
 * background thread that walks the tree with getFiles, and it does so only while isScanned is
 * false. Image files are picked by a case-insensitive extension match against getExtens.
 */
package com.sn.cloudsync.tools;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class PhotoFolderScan {
	/**
	 * Set before the thread starts and never cleared here, so later scan calls do nothing.
	 */
	public static boolean isScanned = false;
	public static ArrayList imageFolders = new ArrayList();

	private static LinkedList extens = null;

	/**
	 * Built on first use. Entries are upper case to match the upper-cased suffixes.
	 */
	public static LinkedList getExtens() {
		if (extens == null) {
			extens = new LinkedList();
			extens.add("JPEG");
			extens.add("JPG");
			extens.add("PNG");
			extens.add("GIF");
		}
		return extens;
	}

	// Recursively collects folders that directly contain image files
	static void getFiles(String folderPath) {
		File folder = new File(folderPath);
		File[] files = folder.listFiles();
		ImageFolderInfo folderInfo = new ImageFolderInfo();
		folderInfo.path = folderPath;

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()){
					// Each subfolder is handled before its parent is added, so child entries come
					// before parent entries in the list.
					getFiles(file.getPath());
				}else{					
					String fileName = file.getName();
					if (fileName.indexOf(".") > -1) {
						// The suffix is the text after the last dot, upper-cased, e.g. "a.tar.jpg"
						// gives "JPG". Names with no dot are skipped.
						String suffix = fileName.substring(
								fileName.lastIndexOf(".") + 1, fileName
										.length()).toUpperCase();
						if (getExtens().contains(suffix)) {
							folderInfo.filePathes.add(file.getPath());														
				}
							}
						}
					}			
		}

		// picNum counts only images directly in this folder.
		if (!folderInfo.filePathes.isEmpty()) {
			folderInfo.picNum = folderInfo.filePathes.size();
			// Adds are locked on the list itself, so readers should lock it too while the thread
			// runs.
			synchronized (imageFolders) {
				imageFolders.add(folderInfo);
			}
		}
	}

	public static void scan(){
		if (isScanned == false) {			
			
			isScanned = !isScanned;
			imageFolders.clear();
			final String path = Environment.getExternalStorageDirectory()
					.getPath();
			new Thread() {
				@Override
				public void run() {
					PhotoFolderScan.getFiles(path);
				}
			}.start();		
		} 
	}
	
		public static class GridItemEntity {
							public Drawable image;
							public ImageView imageView;
							public int index;
							public String path;
					    }
					
					/**
					 * getFiles fills path, picNum and filePathes. It does not set image.
					 */
					public static class ImageFolderInfo {
					    public Drawable image; 
					    public String path;
					    public int picNum = 0;
					    public ArrayList filePathes = new ArrayList();
					}

}
