/*
 * Loads contact photos off the main thread and hands them to image views. loadPhoto shows a cached
 * bitmap at once, or shows the default and records the view in pending. request sends LOAD to a
 * worker thread that starts on first use; the worker reads and caches the photo and posts LOADED
 * to the main handler. That handler gives the bitmap to every view still waiting on the id. Both
 * handlers use this object as callback, and msg.what tells the two cases apart.
 */
package com.sn.cloudsync.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows contacts' photos (by photo id, a data row of the contacts provider) in image views. The
 * default picture shows until the photo is read on a worker thread; read photos are kept. While
 * paused, requests wait for resume.
 */
public class ContactPhotoLoader implements Handler.Callback {

	private static final int LOAD = 1;
	private static final int LOADED = 2;

	private final Context context;
	private final int defaultRes;
	private final Map<Long, Bitmap> cache = new ConcurrentHashMap<Long, Bitmap>();
	/** Views still waiting, with the photo id each waits for. */
	private final Map<ImageView, Long> pending = new ConcurrentHashMap<ImageView, Long>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
	private HandlerThread thread;
	private Handler worker;
	private boolean paused = false;

	public ContactPhotoLoader(Context context, int defaultRes) {
		this.context = context.getApplicationContext();
		this.defaultRes = defaultRes;
	}

	public void loadPhoto(ImageView view, long photoId) {
		Bitmap bitmap = cache.get(photoId);
		// Id 0 means no photo, so the default shows and nothing is read.
		if (photoId == 0 || bitmap != null) {
			// Removing the view from pending stops an earlier request from later putting another
			// contact's photo on a reused view.
			pending.remove(view);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else {
				view.setImageResource(defaultRes);
			}
			return;
		}
		view.setImageResource(defaultRes);
		// A view keeps one entry, so binding it to a new id replaces its old wait.
		pending.put(view, photoId);
		if (!paused) {
			request(photoId);
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		// Sends one request per waiting view, so views that share an id send repeats; only the
		// first read happens, because later ones find the photo cached.
		for (Long photoId : pending.values()) {
			request(photoId);
		}
	}

	public void stop() {
		pause();
		// After stop, a later loadPhoto starts a new worker thread, because request checks thread
		// for null.
		if (thread != null) {
			thread.quit();
			thread = null;
		}
		pending.clear();
		cache.clear();
	}

	private void request(long photoId) {
		if (thread == null) {
			thread = new HandlerThread("ContactPhotoLoader");
			thread.start();
			worker = new Handler(thread.getLooper(), this);
		}
		worker.obtainMessage(LOAD, photoId).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Long photoId = (Long) msg.obj;
		if (msg.what == LOAD) {
			// worker thread: read the photo unless an earlier request did
			if (!cache.containsKey(photoId)) {
				Bitmap bitmap = readPhoto(photoId);
				if (bitmap != null) {
					cache.put(photoId, bitmap);
				}
			}
			mainHandler.obtainMessage(LOADED, photoId).sendToTarget();
		} else {
			// main thread: views still waiting for this photo get it (or keep the default)
			Bitmap bitmap = cache.get(photoId);
			for (Iterator<Map.Entry<ImageView, Long>> it = pending.entrySet().iterator(); it.hasNext();) {
				Map.Entry<ImageView, Long> entry = it.next();
				if (photoId.equals(entry.getValue())) {
					if (bitmap != null) {
						entry.getKey().setImageBitmap(bitmap);
					}
					it.remove();
				}
			}
		}
		return true;
	}

	private Bitmap readPhoto(long photoId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
					new String[] { Photo.PHOTO }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				byte[] data = cursor.getBlob(0);
				// decodeByteArray returns null for bytes it cannot decode, which counts as no
				// photo.
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {
			GlobalTool.printLog("ContactPhotoLoader: photo " + photoId + " unreadable");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
