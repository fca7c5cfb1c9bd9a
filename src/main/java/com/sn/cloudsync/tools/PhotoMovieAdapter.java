/*
 * Supplies photo tiles from a list of maps whose "fname" entry holds a local file path. A tile
 * shows one of three things: a filler background for placeholder items, or a bitmap already in
 * PhotoLocalImageLoader.mCacheBitmapForMovie with a cross icon layered over it, or a default
 * background while the loader fetches the image and later swaps in the layered result. The
 * constructor publishes the cross icon and its inset through static fields that the loader's
 * callbacks read.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.LayoutConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoMovieAdapter extends BaseAdapter {

    /**
     * The caller's list is kept as the backing list; a null argument becomes an empty list.
     */
    private ArrayList<Map<String, Object>> list;
    private Context context;
    private PhotoLocalImageLoader mImageLoader;
    private LayerDrawable layer;
    private BitmapFactory.Options opt;
    private Bitmap crossIconBitmap;
    /**
     * Static and reassigned by every constructor, so the most recently built adapter's icon is the
     * one all loaders use.
     */
    protected static Map crossIconMap;
    /**
     * Left and top inset of the cross layer; static, so the last constructor call sets it for
     * everyone.
     */
    public static int movieAdapterLayerWidth = 0;
    
    private Drawable[] array = new Drawable[2];
    

    public PhotoMovieAdapter(Context context_, ArrayList<Map<String, Object>> list_) {
        context = context_;
        list = list_;
        if (list == null) {
        	list = new ArrayList<Map<String, Object>>();
        }

        mImageLoader = new PhotoLocalImageLoader();
        
		// Tablets get a fixed 50x50 px icon; phones get 28 dip converted to pixels.
		Bitmap bm = BitmapFactory.decodeStream(context_.getResources().openRawResource(R.drawable.photo_cross_icon));
		
		if(GlobalTool.isPad(context_)) {
			crossIconBitmap = ThumbnailUtils.extractThumbnail(bm, 50, 50);  //50 * 50
		}else {
			crossIconBitmap = ThumbnailUtils.extractThumbnail(bm, PhotoMovieAdapter.convertDIP2PX(context_, 28), PhotoMovieAdapter.convertDIP2PX(context_, 28));
		}
		
		crossIconMap = new HashMap();
		crossIconMap.put("crossIconMap", crossIconBitmap);
		

        // Tablets use 163 px; phones use LayoutConstants.SIZE_MEDIUM in dip.
        if(GlobalTool.isPad(context)) {
        	PhotoMovieAdapter.movieAdapterLayerWidth = 163;
        }else {
        	PhotoMovieAdapter.movieAdapterLayerWidth = PhotoMovieAdapter.convertDIP2PX(context, LayoutConstants.SIZE_MEDIUM);
        }
    }

	/**
	 * Rounds half away from zero: at density 1.5, 7 dip gives 10.5 + 0.5 = 11 and -7 dip gives
	 * -10.5 - 0.5 = -11.
	 */
	public static int convertDIP2PX(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int)(dip * density + 0.5F * (dip >= 0 ? 1 : -1));
	}
	

    /**
     * Appends the item and refreshes the views at once.
     */
    public void addObject(Map<String, Object> object) {
        this.list.add(object);
        super.notifyDataSetChanged();
    }

    public void removeObject(Map<String, Object> object) {
        // Removes only the first entry equal to object.
        this.list.remove(object);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Map<String, Object> getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift when items are removed.
        return i;
    }

    /**
     * Recycled rows reuse the holder stored in the view's tag; new rows inflate the layout and
     * create one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MovieViewHolder holder = null;
        if (view == null) {
            holder = new MovieViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.movie, null);
            holder.imageview = (ImageView) view.findViewById(R.id.movie_image);
            opt = new BitmapFactory.Options();
    		opt.inPreferredConfig = Bitmap.Config.RGB_565;
    		opt.inPurgeable = true;
    		opt.inSampleSize = 5;
    		opt.inInputShareable = true;
    		
    		holder.imageview.setPadding(1, 1, 1, 1);
    		
            view.setTag(holder);
        } else {
            holder = (MovieViewHolder) view.getTag();
        }

        // A null map leaves a recycled row showing its previous content.
        Map<String, Object> thumbnails = this.list.get(position);
        if (thumbnails != null) {
        	
        	holder.imageview.setScaleType(ImageView.ScaleType.CENTER);
        	holder.imageview.setPadding(1, 1, 1, 1);
        	String path = (String) thumbnails.get("fname");
        	if (path != null) {
                // Placeholder items match by substring, and the filler image is decoded and
                // cropped anew on each bind.
                if (path.contains("photo_filling_item")) {		    // 未围满素材的背景图
                    Bitmap filling_bm = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.photo_filling_bg);
                    Bitmap filling_bitmap = ThumbnailUtils.extractThumbnail(filling_bm, ImageAdapter.gridviewWidth, ImageAdapter.gridviewWidth);
                    
                    holder.imageview.setImageBitmap(filling_bitmap);
                    holder.isDefaultImg = true;
                } else {
                    Bitmap ic_bitmap = null;
	                // The map is null until the loader caches its first bitmap.
	                if (PhotoLocalImageLoader.mCacheBitmapForMovie != null) {
	                    ic_bitmap = (Bitmap) PhotoLocalImageLoader.mCacheBitmapForMovie.get(path);
	                }
	                
	                if (ic_bitmap != null) {    // 已加载到内存中的图片，且未被回收，直接加载
	                    array[0] = new BitmapDrawable(ic_bitmap);
	                    array[1] = new BitmapDrawable(crossIconBitmap);
	                    layer = new LayerDrawable(array);
	                    layer.setLayerInset(0, 0, 0, 0, 0);
	                    if(GlobalTool.isPad(context)) {
	                    	// On tablets the cross sits 150 px from the left and 163 px from the
	                    	// top.
	                    	layer.setLayerInset(1, 150, 163, -2, -2);
	                    }else {
	                    	layer.setLayerInset(1, PhotoMovieAdapter.convertDIP2PX(context, LayoutConstants.SIZE_MEDIUM), PhotoMovieAdapter.convertDIP2PX(context, LayoutConstants.SIZE_MEDIUM), -2, -2);
	                    }
	                    
	                    holder.imageview.setImageDrawable(layer);
	                } else {    // 未加载到本地内存，采用异步加载
	                	// The default background is decoded on each miss and cropped to 200 px on
	                	// tablets or to SIZE_LARGE dip on phones.
	                	Bitmap icBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_background_item);    // 素材加载的默认图片背景图，也是围满素材的初始背景图
	                	if(GlobalTool.isPad(context)) {
	                		icBitmap = ThumbnailUtils.extractThumbnail(icBitmap, 200, 200);
	                	}else {
	                		icBitmap =ThumbnailUtils.extractThumbnail(icBitmap, PhotoMovieAdapter.convertDIP2PX(context, LayoutConstants.SIZE_LARGE), PhotoMovieAdapter.convertDIP2PX(context, LayoutConstants.SIZE_LARGE));
	                	}
	                	
	                	// The loader sets this view's tag to path, so a late result for an earlier
	                	// path will not overwrite the tile.
	                	mImageLoader.showHorizontalImageAsyn(holder.imageview, path, icBitmap);
	                }
	                // Set for both the cached and asynchronous branches, even while the default
	                // background is still showing.
	                holder.isDefaultImg = false;
                }
            }
        }

        return view;
    }

    public static class MovieViewHolder {
        public ImageView imageview;
        public boolean isDefaultImg;
    }
}
