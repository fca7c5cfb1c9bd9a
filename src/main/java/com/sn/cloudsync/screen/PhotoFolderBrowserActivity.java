/*
 * Scans storage for folders that hold image files and lists one entry per such folder with an
 * image count and a thumbnail. onCreate binds the list to the folders adapter and then calls
 * startScan, which shows a progress dialog the user cannot cancel and starts a background loader
 * thread. scanFolder walks folders recursively and appends one map per image folder to photoList.
 * The active flag follows the lifecycle: true from onCreate and onResume, false after onPause and
 * onDestroy.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.PhotoFolderBrowserAdapter;
import com.sn.cloudsync.tools.PhotoFolderScan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoFolderBrowserActivity extends Activity {
	boolean active;
	Context appContext = null;
	PhotoFolderBrowserAdapter adapter;
	/**
	 * folders backs the adapter while photoList collects scan results; each is created only if
	 * still null.
	 */
	List<Map<String, String>> folders;
	List photoList;
	Map<String, String> folderMap;
	ListView folderList;
	ProgressDialog loadingDialog;

	// 扫描线程
	private Thread scanThread = null;
	// 点击事件
	private AdapterView.OnItemClickListener itemClickListener = new FolderItemClickListener(
			this);
	Handler scanHandler = new PhotoFolderHandler(this);

	/**
	 * 获取图片文件夹信息，递归遍历文件夹
	 * 
	 * @param folder
	 *            目录路径
	 */
	final void scanFolder(String folder) {
		// Recursion runs before the current folder's own entry is added, so deeper folders appear
		// in photoList before their parents.
		File directory = new File(folder);
		File[] files = directory.listFiles();
		PhotoFolderScan.ImageFolderInfo imageFolderInfo = new PhotoFolderScan.ImageFolderInfo();
		imageFolderInfo.path = folder;

		// A path that is not a readable directory adds no entry.
		if (files == null) {
			return;
		}
		// 获取该目录下所有图片文件
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				// 递归遍历
				scanFolder(file.getPath());
			} else {
				String fileName = file.getName();
				// Names without a dot are skipped; the extension is uppercased before lookup, so
				// "a.jpg" is checked as "JPG".
				if (fileName.indexOf(".") > -1) {
					// 获取扩展名
					String extName = fileName.substring(
							fileName.lastIndexOf(".") + 1, fileName.length())
							.toUpperCase();
					if (PhotoFolderScan.getExtens().contains(extName)) {
						imageFolderInfo.filePathes.add(file.getPath());
					}
				}

			}
		}

		// 将该文件夹下的图片信息添加到列表
		if (!imageFolderInfo.filePathes.isEmpty()) {
			imageFolderInfo.picNum = imageFolderInfo.filePathes.size();
			String path = (String) imageFolderInfo.filePathes.get(0);
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Sample size 8 decodes the folder's first image at one eighth of its width and
			// height, giving a small thumbnail.
			op.inSampleSize = 8;
			Bitmap bitmap = BitmapFactory.decodeFile(path, op);
			imageFolderInfo.image = new BitmapDrawable(bitmap);
			Map<String, Object> map = new HashMap<String, Object>();
			// Each entry stores the folder path, image count, thumbnail and list of image paths
			// under fixed keys.
			map.put("photoFolder", imageFolderInfo.path);
			map.put("photoSize", imageFolderInfo.picNum);
			map.put("photoImage", imageFolderInfo.image);
			map.put("photoPaths", imageFolderInfo.filePathes);
			photoList.add(map);
		}
	}

	private void startScan() {
		loadingDialog = ProgressDialog.show(PhotoFolderBrowserActivity.this,
				null, "数据加载中，请稍后...", true, false);
		if (GlobalTool.isPad(PhotoFolderBrowserActivity.this)) {
			MainPhotoRestoreActivity.setDialogText(loadingDialog.getWindow()
					.getDecorView());
		}
		scanThread = new PhotoFolderLoadThread(this);
		scanThread.start();
	}

	/**
	 * get sdcard path
	 */
	public String getSdCardPath() {
		// Returns the external storage directory only when it is mounted, otherwise null.
		boolean exist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File sdDir = null;
		if (exist) {
			sdDir = Environment.getExternalStorageDirectory();// get directory
		}
		if (sdDir != null)
			return sdDir.toString();
		else
			return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photofolder_browser_main);
		appContext = getApplicationContext();
		active = true;
		folderList = (ListView) findViewById(R.id.photo_folder_list);
		folderList.setOnItemClickListener(itemClickListener);
		if (folders == null)
			folders = new ArrayList();
		if (photoList == null)
			photoList = new ArrayList();
		adapter = new PhotoFolderBrowserAdapter(this, folders);
		folderList.setAdapter(adapter);
		startScan();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		active = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
