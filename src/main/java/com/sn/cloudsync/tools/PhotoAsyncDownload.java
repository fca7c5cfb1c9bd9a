package com.sn.cloudsync.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes bitmaps on one worker thread started by the constructor and ended by stop. Results are
 * kept as soft references keyed by path and delivered to callbacks through the handler.
 */
public class PhotoAsyncDownload {
	private static final String TAG = "AsynImageLoader";
	
	public static interface ImageCallback {
		public void loadImage(String path, Bitmap bitmap);
	}

	LayerDrawable layer;
	Drawable[] array = new Drawable[2];
	
	private Thread downloadThread;		
	public static Map mCacheBitmapForRestoreMovie;
	
	boolean isRunning = false;

	public PhotoAsyncDownload() {
		// This map is static, so constructing another loader replaces it and drops the bitmaps
		// collected by earlier instances.
		mCacheBitmapForRestoreMovie = Collections.synchronizedMap(new HashMap());
		isRunning = true;
		downloadThread = new Thread(runnable);
		downloadThread.start();
	}

	/** Ends the worker thread once it has decoded what is queued. */
	public void stop() {
		synchronized (runnable) {
			isRunning = false;
			runnable.notify();
		}
	}

	/**
	 * The callback receives null when nothing was cached for the path, for example when decoding
	 * failed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Task task = (Task) msg.obj;
			Bitmap bitmap = null;
			if (caches.containsKey(task.path)) {
				SoftReference<Bitmap> reference = (SoftReference<Bitmap>) caches.get(task.path);
				bitmap = reference.get();
				if (bitmap == null) {
					caches.remove(task.path);
				}
			}
			task.callback.loadImage(task.path, bitmap);
		}
	};
	
	// Worker loop: decodes queued images, caches them and posts each task to the handler
	private Runnable runnable = new Runnable() {
		public void run() {
			while (isRunning) {
				while (taskQueue.size() > 0) {
					Task task = (Task) taskQueue.remove(0);
					task.bitmap = PhotoAsyncPicUtil.getbitmap(task.path);
					if (task.bitmap != null) {
						caches.put(task.path, new SoftReference<Bitmap>(task.bitmap));
						// This strong reference sits beside the soft one, so these bitmaps stay in
						// memory while the static map holds them.
						mCacheBitmapForRestoreMovie.put(task.path, task.bitmap);
					}
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.obj = task;
						handler.sendMessage(msg);
					}
				}
				// Sleeps, when nothing is queued, until loadImageAsyn or stop calls notify on this
				// same Runnable. The queue is checked under that monitor, so a task added after the
				// loop above ended still wakes the worker.
				synchronized (this) {
					try {
						if (isRunning && taskQueue.isEmpty()) {
							wait();
						}
					} catch (InterruptedException e) {
						GlobalTool.printLog(" ExceptionFileName : "+Thread.currentThread().getStackTrace()[2].getFileName());
						GlobalTool.printLog(" ExceptionLineNum : "+Thread.currentThread().getStackTrace()[2].getLineNumber());
					}

				}
			}
		}
	};
	
	// The worker thread and the UI thread both use these two.
	Map caches = Collections.synchronizedMap(new HashMap());
	List taskQueue = Collections.synchronizedList(new ArrayList());

	/**
	 * Checks the memory cache first, then the disk file from PhotoAsyncFileUtil. A disk hit is
	 * decoded but not added to the memory cache. Returns null if neither source has the image.
	 */
	public Bitmap getBitmapFromCache(String path) {
		Bitmap bitmap = getFromSecondLevelCache(path);
		if (bitmap == null) {
			try {
				File cacheFile = PhotoAsyncFileUtil.getCacheFile(path);
				if (cacheFile != null) {
					bitmap = BitmapFactory.decodeFile(cacheFile.getCanonicalPath());
				}
			} catch (IOException e) {
				GlobalTool.printLog(" ExceptionFileName : "+Thread.currentThread().getStackTrace()[2].getFileName());
				GlobalTool.printLog(" ExceptionLineNum : "+Thread.currentThread().getStackTrace()[2].getLineNumber());
			}

		}
		return bitmap;
	}

	/**
	 * A cleared soft reference is removed here, so it is not looked up again.
	 */
	private Bitmap getFromSecondLevelCache(String imageUrl) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> reference = (SoftReference<Bitmap>) caches.get(imageUrl);
		if (reference != null) {
			bitmap = reference.get();
			if (bitmap == null) {
				caches.remove(imageUrl);
			}
		}
		return bitmap;
	}
	
	public static class Task {
		String path;
		ImageCallback callback;
		Bitmap bitmap;
	}

	/**
	 * Returns the cached bitmap at once, or null while a decode is queued. When a cleared entry is
	 * found, it is only removed and nothing is queued.
	 */
	public Bitmap loadImageAsyn(String path, ImageCallback callback) {

		if (caches.containsKey(path)) {
			SoftReference<Bitmap> reference = (SoftReference<Bitmap>) caches.get(path);
			Bitmap bitmap = reference.get();
			if (bitmap != null) {
				Log.i(TAG, "return image in cache" + path);
				return bitmap;
			} else {
				caches.remove(path);
			}
		} else {
			Task task = new Task();
			task.path = path;
			task.callback = callback;
			Log.i(TAG, "new Task ," + path);
			if (!taskQueue.contains(task)) {
				taskQueue.add(task);
				// Wakes the worker if it is waiting. notify must hold the runnable's monitor.
				synchronized (runnable) {
					runnable.notify();
				}
			}
		}
		return null;
	}
	
	/**
	 * The tag records the latest path requested for this view. The callback draws only when the
	 * delivered path still matches the tag, and shows defaultBitmap when that decode failed. A
	 * result for an older path leaves the view as it is.
	 */
	public void showImageAsyn(ImageView imageView, String path, final Bitmap defaultBitmap) {
		imageView.setTag(path);
		Bitmap bitmap = loadImageAsyn(path, getImageCallback(imageView, defaultBitmap));
		if (bitmap == null) {
			imageView.setImageBitmap(defaultBitmap);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	private ImageCallback getImageCallback(final ImageView imageView, final Bitmap defaultBitmap) {
		return new ImageCallback() {
			public void loadImage(String path, Bitmap bitmap) {
				if (path.equals(imageView.getTag().toString()) && bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else if (path.equals(imageView.getTag().toString())) {
					Log.e("yyyyyyy", "22222");
					imageView.setImageBitmap(defaultBitmap);
				}
			}
		};
	}
	

	
	/**
	 * Like showImageAsyn, but lays the cross icon over the photo. The icon is inset layerWidth
	 * from the left and top and -2 from the right and bottom, so it reaches 2 px past those edges.
	 */
	public void showHorizontalImageAsyn(ImageView imageView, String path, final Bitmap defaultBitmap) {
		imageView.setTag(path);
		Bitmap bitmap = loadImageAsyn(path, getHorizontalImageCallback(imageView, defaultBitmap));
		if (bitmap == null) {
			imageView.setImageBitmap(defaultBitmap);
		} else {
			array[0] = new BitmapDrawable(bitmap);
			Bitmap crossIconBitmap = (Bitmap) PhotoRestoreMovieAdapter.crossIconMap.get("crossIconMap");
			array[1] = new BitmapDrawable(crossIconBitmap);
			layer = new LayerDrawable(array);
			layer.setLayerInset(0, 0, 0, 0, 0);
			layer.setLayerInset(1, PhotoRestoreMovieAdapter.layerWidth, PhotoRestoreMovieAdapter.layerWidth, -2, -2);
			imageView.setImageDrawable(layer);
		}
	}
	
	private ImageCallback getHorizontalImageCallback(final ImageView imageView, final Bitmap defaultBitmap) {
		return new ImageCallback() {
			public void loadImage(String path, Bitmap bitmap) {
				if (path.equals(imageView.getTag().toString()) && bitmap != null) {
					array[0] = new BitmapDrawable(bitmap);
					Bitmap crossIconBitmap = (Bitmap) PhotoRestoreMovieAdapter.crossIconMap.get("crossIconMap");
					array[1] = new BitmapDrawable(crossIconBitmap);
					layer = new LayerDrawable(array);
					layer.setLayerInset(0, 0, 0, 0, 0);
					layer.setLayerInset(1, PhotoRestoreMovieAdapter.layerWidth, PhotoRestoreMovieAdapter.layerWidth, -2, -2);
					imageView.setImageDrawable(layer);
				} else if (path.equals(imageView.getTag().toString())) {
					imageView.setImageBitmap(defaultBitmap);
				}
			}
		};
	}
	
	
}
