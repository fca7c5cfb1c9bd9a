/*
 * Loads photo bitmaps from local file paths, or over HTTP through a separate method, and keeps
 * them in memory keyed by path. The first cache is a bounded, access-ordered map; entries it
 * evicts move into a map of soft references. Callers check getBitmapFromCache first. On a miss,
 * either an AsyncTask or a five-thread pool decodes the file off the UI thread, stores it with
 * addImage2Cache, and then refreshes an adapter or posts a callback through a Handler. Each add
 * also copies the bitmap into the static mCacheBitmapForMovie map and restarts a ten-second purge
 * timer.
 */
package com.sn.cloudsync.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.sn.cloudsync.activity.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PhotoLocalImageLoader {
	
    private final static String TAG = "ImageLoader";
    /**
     * Shared by every loader instance and read directly by PhotoMovieAdapter; it stays null until
     * the first addImage2Cache call creates it.
     */
    public static HashMap mCacheBitmapForMovie;
    /**
     * These are reused by every horizontal display call, so each call overwrites the previous
     * layer. They are only touched from the Handler's thread and the show methods.
     */
    Drawable[] array = new Drawable[2];
    LayerDrawable layer;
    
    /**
     * Entry count above which the purge empties a whole map.
     */
    private final static int MAX_CLEAR_CACHE = 50;
	/**
	 * Created with no looper argument, so it posts pool results back to the thread that
	 * constructed this loader.
	 */
	final Handler handler = new Handler();
    private final static int MAX_POOL_THREADS = 5;
    /**
     * Size cap of the first-level cache; both maps start with an initial capacity of 15.
     */
    private final static int MAX_CAPACITY = 30;
    private ExecutorService executorService = Executors.newFixedThreadPool(MAX_POOL_THREADS);
    /**
     * The constructor's third argument, true, makes the map order entries by access rather than by
     * insertion. removeEldestEntry runs after each put: the 31st entry pushes size past 30, so the
     * least recently used bitmap is wrapped in a SoftReference, moved to the second level and
     * dropped here.
     */
    private HashMap mFirstLevelCache = new LinkedHashMap(MAX_CAPACITY - 15, 0.75F, true) {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("unchecked")
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() > MAX_CAPACITY) {
                PhotoLocalImageLoader.this.mSecondLevelCache.put((String) eldest.getKey(),
                        new SoftReference<Bitmap>((Bitmap) eldest.getValue()));
                return true;
            } else
                return false;
        }
    };
    /**
     * A concurrent map, so it is read without the first-level lock. The garbage collector may
     * clear its soft references under memory pressure.
     */
    ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
            MAX_CAPACITY-15);

    /**
     * Empties whole maps rather than trimming them. It runs only from mClearCache, which holds the
     * first-level lock.
     */
    final void clear() {
        if (mFirstLevelCache.size() > MAX_CLEAR_CACHE) {
            mFirstLevelCache.clear();
        }
        if (mSecondLevelCache.size() > MAX_CLEAR_CACHE) {
            mSecondLevelCache.clear();
        }
        if(mCacheBitmapForMovie.size() > MAX_CLEAR_CACHE)
        	mCacheBitmapForMovie.clear();
    }

    /**
     * Ten seconds, in milliseconds.
     */
    private static final long DELAY_BEFORE_PURGE = 10 * 1000;

    private Runnable mClearCache = new Runnable() {
        public void run() {
            // The pool threads add under this lock.
            synchronized (mFirstLevelCache) {
                clear();
            }
        }
    };

    private Handler mPurgeHandler = new Handler();

    /**
     * Removing the pending runnable first keeps at most one purge queued. A stream of adds keeps
     * pushing it back, so it fires ten seconds after the last add.
     */
    private void resetPurgeTimer() {
        mPurgeHandler.removeCallbacks(mClearCache);
        mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
    }

    /**
     * Re-inserting a hit moves it to the tail, so eviction picks other entries first. The lock is
     * needed because pool threads add concurrently.
     */
    private Bitmap getFromFirstLevelCache(String url) {
        synchronized (mFirstLevelCache) {
            Bitmap bitmap = (Bitmap) mFirstLevelCache.get(url);
            if (bitmap != null) {
                mFirstLevelCache.remove(url);
                mFirstLevelCache.put(url, bitmap);
            }
            return bitmap;
        }
    }

    /**
     * A cleared reference means the bitmap was collected; its entry is removed and null returned.
     * Hits here are not promoted back to the first level.
     */
    private Bitmap getFromSecondLevelCache(String url) {
        SoftReference<Bitmap> softReference = mSecondLevelCache.get(url);
        Bitmap bitmap = null;
        if (softReference != null) {
            bitmap = softReference.get();
            if (bitmap == null) {
                mSecondLevelCache.remove(url);
            }
        }
        return bitmap;
    }

    /**
     * A null url or bitmap is ignored and the timer is not reset. The put may evict an older entry
     * into the second level.
     */
    public void addImage2Cache(String url, Bitmap bitmap) {
        if (bitmap != null && url != null) {
            synchronized (mFirstLevelCache) {
                mFirstLevelCache.put(url, bitmap);
                if(mCacheBitmapForMovie == null)
                	mCacheBitmapForMovie = new HashMap();
                
                mCacheBitmapForMovie.put(url, bitmap);
            }
            resetPurgeTimer();
        }
    }

    public Bitmap getBitmapFromCache(String url) {
        Bitmap bitmap = getFromFirstLevelCache(url);
        if (bitmap == null)
            bitmap = getFromSecondLevelCache(url);
        return bitmap;
    }

    /**
     * On a miss the view shows the launcher icon, and the task is given only the url and adapter
     * it actually reads. When the decode succeeds, the adapter refresh rebinds the view, and that
     * later lookup finds the bitmap in the cache.
     */
    public void loadImage(String url,PhotoMovieAdapter adapter, ImageView imageView) {
        final Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.ic_launcher);
            new ImageLoadTask().execute(url,adapter,imageView);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the cached bitmap at once, or null after queueing a decode; the callback runs only
     * in the miss case. Repeated misses for the same url each queue another decode. The callback
     * may receive a null bitmap. A thrown exception ends up in the Future that submit returns,
     * which is not kept, so no callback follows.
     */
    public Bitmap loadImageAsyn(final String url, final PhotoAsyncDownload.ImageCallback callback) {
        Bitmap bitmap = getBitmapFromCache(url);
        if (bitmap == null) {
            executorService.submit(new Runnable() {
                public void run() {
                    try {
                        final Bitmap bmp = loadImageFromLocalhost(url);
                        addImage2Cache(url, bmp);
                        handler.post(new Runnable() {
                            public void run() {
                                callback.loadImage(url, bmp);
                            }
                        });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return bitmap;
    }


    /**
     * Decodes at one quarter of the width and height, so 1/16 of the pixels, using 2-byte RGB_565
     * pixels. The result is then cropped to a square of ImageAdapter.gridviewWidth. For example, a
     * 4000x3000 file decodes to about 1000x750 before the square crop. A null url returns null.
     */
    public static Bitmap loadImageFromLocalhost(String url) {
    	BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 4;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		Bitmap bitmap = null;
    	if(url!=null){
    		Bitmap tempBitmap = BitmapFactory.decodeFile(url, opt);
    		bitmap = ThumbnailUtils.extractThumbnail(tempBitmap, ImageAdapter.gridviewWidth, ImageAdapter.gridviewWidth);  
    	}
    	return bitmap;
    } 
    
    
    
    /**
     * Returns a decoded bitmap only for a 200 response with a body; every other outcome returns
     * null.
     */
    public  Bitmap loadImageFromInternet(String url) {
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpParams httpParameters = httpClient.getParams();
		// timeout：超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		// Sets the socket buffer to 3000 bytes; only the connection step has a timeout here.
		HttpConnectionParams.setSocketBufferSize(httpParameters, 3000);
		
		Bitmap bitmap = null;
		HttpGet httpGet = null;
		InputStream is = null;
		
		try {
	    	httpGet = new HttpGet(url);
	    	HttpResponse response = httpClient.execute(httpGet);
	    	
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity httpEntity = response.getEntity();
				if(httpEntity!=null){
					try {
						is = httpEntity.getContent();
						bitmap = BitmapFactory.decodeStream(is);
					} finally {
						if (is != null) {
							is.close();
						}
						httpEntity.consumeContent();
					}
				}
			}
		} catch (ClientProtocolException e) {
			// Aborting releases the request; the log records a frame's file name and line.
			httpGet.abort();
			GlobalTool.printLog(" ExceptionFileName : "+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		}catch (IOException e) {
			httpGet.abort();
			GlobalTool.printLog(" ExceptionFileName : "+ Thread.currentThread().getStackTrace()[2].getFileName());
			GlobalTool.printLog(" ExceptionLineNum : "+ Thread.currentThread().getStackTrace()[2].getLineNumber());
		} 
        return  bitmap;  
    } 
    
    /**
     * Builds a two-layer drawable: the photo, or the default bitmap when the load returned null,
     * fills the view. The cross icon is inset by movieAdapterLayerWidth from the left and top, and
     * extends 2 px past the right and bottom edges.
     */
    private PhotoAsyncDownload.ImageCallback getHorizontalImageCallback(final ImageView imageView, final Bitmap defaultBitmap) {
        return new PhotoAsyncDownload.ImageCallback() {
            public void loadImage(String url, Bitmap bitmap) {
            	
                // Views get recycled, and the tag holds the url most recently requested for this
                // view. A result that arrives for an older url shows the default image with the
                // cross only in a view that shows nothing yet.
                if (url.equals(imageView.getTag().toString())){
                    if(bitmap != null) {
                    	array[0] = new BitmapDrawable(bitmap);
                    	// This static map is filled by the PhotoMovieAdapter constructor, so an
                    	// adapter must exist before this runs.
                    	Bitmap bitmapCross = (Bitmap)PhotoMovieAdapter.crossIconMap.get("crossIconMap");
            	        array[1] = new BitmapDrawable(bitmapCross);
            	        layer = new LayerDrawable(array);
            	        layer.setLayerInset(0, 0, 0, 0, 0);
            	        // Arguments are layer index, then the left, top, right and bottom insets.
            	        layer.setLayerInset(1, PhotoMovieAdapter.movieAdapterLayerWidth, PhotoMovieAdapter.movieAdapterLayerWidth, -2, -2);
            	        
            	        imageView.setImageDrawable(layer);
                    }else {
                    	array[0] = new BitmapDrawable(defaultBitmap);
                    	Bitmap bitmapCross = (Bitmap)PhotoMovieAdapter.crossIconMap.get("crossIconMap");
            	        array[1] = new BitmapDrawable(bitmapCross);
            	        layer = new LayerDrawable(array);
            	        layer.setLayerInset(0, 0, 0, 0, 0);
            	        layer.setLayerInset(1, PhotoMovieAdapter.movieAdapterLayerWidth, PhotoMovieAdapter.movieAdapterLayerWidth, -2, -2);
            	        
            	        imageView.setImageDrawable(layer);
                    }
                }else if (imageView.getDrawable() == null) {
                	array[0] = new BitmapDrawable(defaultBitmap);
                	Bitmap bitmapCross = (Bitmap)PhotoMovieAdapter.crossIconMap.get("crossIconMap");
        	        array[1] = new BitmapDrawable(bitmapCross);
        	        layer = new LayerDrawable(array);
        	        layer.setLayerInset(0, 0, 0, 0, 0);
        	        layer.setLayerInset(1, PhotoMovieAdapter.movieAdapterLayerWidth, PhotoMovieAdapter.movieAdapterLayerWidth, -2, -2);
        	        
        	        imageView.setImageDrawable(layer);
                }
            }
        };
    }
    
    
    /**
     * On a matching url with a null bitmap, the view keeps the default bitmap that showImageAsyn
     * already set.
     */
    private PhotoAsyncDownload.ImageCallback getImageCallback(final ImageView imageView, final Bitmap defaultBitmap) {
        return new PhotoAsyncDownload.ImageCallback() {
            public void loadImage(String url, Bitmap bitmap) {
                // The tag is the url that showImageAsyn set before starting the load.
                if (url.equals(imageView.getTag().toString())) {
                    if(bitmap != null)
                    	imageView.setImageBitmap(bitmap);
                }else if (imageView.getDrawable() == null) {
                	imageView.setImageBitmap(defaultBitmap);
                }
            }
        };
    }

    /**
     * The tag must be set before loading so that the callback can recognise a stale result. On a
     * miss, the default bitmap with the cross shows now and the callback replaces it later. On a
     * hit, it shows immediately and no callback fires.
     */
    public void showHorizontalImageAsyn(ImageView imageView, String url, Bitmap defaultBitmap) {
    	
    	imageView.setTag(url);
        Bitmap bitmap = loadImageAsyn(url, getHorizontalImageCallback(imageView,defaultBitmap));
        if (bitmap == null) {
        	array[0] = new BitmapDrawable(defaultBitmap);
        	Bitmap bitmapCross = (Bitmap)PhotoMovieAdapter.crossIconMap.get("crossIconMap");
	        array[1] = new BitmapDrawable(bitmapCross);
	        layer = new LayerDrawable(array);
	        layer.setLayerInset(0, 0, 0, 0, 0);
	        layer.setLayerInset(1, PhotoMovieAdapter.movieAdapterLayerWidth, PhotoMovieAdapter.movieAdapterLayerWidth, -2, -2);
	        
	        imageView.setImageDrawable(layer);
        }else {
        	array[0] = new BitmapDrawable(bitmap);
        	Bitmap bitmapCross = (Bitmap)PhotoMovieAdapter.crossIconMap.get("crossIconMap");
	        array[1] = new BitmapDrawable(bitmapCross);
	        layer = new LayerDrawable(array);
	        layer.setLayerInset(0, 0, 0, 0, 0);
	        layer.setLayerInset(1, PhotoMovieAdapter.movieAdapterLayerWidth, PhotoMovieAdapter.movieAdapterLayerWidth, -2, -2);
	        
	        imageView.setImageDrawable(layer);
        }
    }
    
    
    /**
     * Same flow as the horizontal variant, but with plain bitmaps and no cross layer.
     */
    public void showImageAsyn(ImageView imageView, String url, Bitmap defaultBitmap) {
    	imageView.setTag(url);
        Bitmap bitmap = loadImageAsyn(url, getImageCallback(imageView,defaultBitmap));
        if (bitmap == null) {
            imageView.setImageBitmap(defaultBitmap);
        }else {
        	imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Takes parameters in the order url, adapter. The fields set in doInBackground are read later
     * in onPostExecute on the UI thread.
     */
    class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> { //异步处理  
    
        String url;
        PhotoMovieAdapter adapter;
        @Override  
        protected Bitmap doInBackground(Object... params) {  
            url = (String) params[0];
            adapter = (PhotoMovieAdapter) params[1];
            return loadImageFromLocalhost(url);  
        }  
      
        @Override
        protected void onPostExecute(Bitmap result) {  
            // A null result caches nothing and skips the refresh, so the placeholder stays until
            // the view is bound again.
            if(result != null)
            {
            	addImage2Cache(url, result);
            	// The refresh makes the adapter rebind its views; getView then finds this path in
            	// mCacheBitmapForMovie.
            	adapter.notifyDataSetChanged();
            }
        }  
    }
}
