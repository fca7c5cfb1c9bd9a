/*
 * Feeds a grid of image cells from a list of maps, each holding a "fname" path. The constructor
 * fixes a square cell size and fills two static selection maps, one by position and one by fname,
 * with false for every entry. getView reuses cell views through ViewHolder and draws a filler
 * background for filler entries. Other entries load through PhotoLocalImageLoader, but while
 * setFlagBusy(true) is in effect they show only a cached bitmap or the default background. A
 * checkmark appears only when both maps mark the cell true.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.LayoutConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Adapter for the image grid.<br>
 * 
 *
 */
public class ImageAdapter extends BaseAdapter {
    /*数据*/
    private List lsmap;
    /*图片加载方式*/
    private PhotoLocalImageLoader mImageLoader;
    /*布局加载*/
    private LayoutInflater mInflater;
    /**
     * Set by setFlagBusy; while true, getView starts no asynchronous loads.
     */
    private boolean mBusy = false;
    /*显示大小*/
    public static int gridviewWidth = 0;
    private Context ctx;
    /* 可选择方式 */
    public static Map<Integer, Boolean> isSelected;
    /**
     * Keyed by fname, so entries that share a path share one flag.
     */
    public static Map<String, Boolean> asyncItem;

    public ImageAdapter(Context context, List list) {
    	this.ctx = context;
        lsmap = list;
        // Pads get a fixed 200 px cell; other devices get the large layout constant converted from
        // dip to pixels.
        if(GlobalTool.isPad(context)){
            gridviewWidth = 200;
        }else{
            gridviewWidth= convertDIP2PX(ctx,LayoutConstants.SIZE_LARGE);
        }
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        if (lsmap == null) {
            lsmap = new ArrayList();
        }
        init();
    }
    
    private void init(){
    	mImageLoader = new PhotoLocalImageLoader();
    	mInflater = LayoutInflater.from(ctx);
    	isSelected = new HashMap();
    	asyncItem = new HashMap();
        if(lsmap != null && lsmap.size() > 0){
            for (int i = 0; i < lsmap.size(); i++) {
                // 初始化数据
                isSelected.put(i, false);
                // Every list element must be a Map whose "fname" value is a String, or this cast
                // fails.
                asyncItem.put((String)((Map)lsmap.get(i)).get("fname"), false);
            }
        }
    }

    public static int convertDIP2PX(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds half a pixel away from zero before truncating, so values round to nearest: with dip
        // 100 and density 2.0, 200.5 becomes 200; with dip -3 and density 1.5, -5.0 becomes -5.
        return (int)((float)dip * scale + 0.5F * (float)(dip >= 0?1:-1));
    }

    @Override
    public int getCount() {
	    return lsmap.size();
    }

    @Override
    public Object getItem(int position) {
	    return lsmap.get(position);
    }

    @Override
    public long getItemId(int position) {
	    return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflates and sizes a cell only when no recycled view is offered; recycled cells bring
        // their holder back through the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.grid_item, null);
            viewHolder.imageview = (ImageView) convertView
            .findViewById(R.id.imageView1);
            viewHolder.cBox = (ImageView) convertView
            .findViewById(R.id.checkBox1);
            viewHolder.imageview.setLayoutParams(new RelativeLayout.LayoutParams(gridviewWidth, gridviewWidth));
            viewHolder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(viewHolder);
        } else {
            viewHolder =(ViewHolder)convertView.getTag();
        }
        // The default background is decoded and cropped to the cell size on every call.
        Bitmap defaultBmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.photo_background_item);
        defaultBmp = ThumbnailUtils.extractThumbnail(defaultBmp,gridviewWidth,gridviewWidth);
        String path = (String)((Map)(lsmap.get(position))).get("fname");
        // Paths containing "photo_filling_item" mark filler cells that show a fixed background and
        // never touch the loader.
        if(path.contains("photo_filling_item")){
            Bitmap fillingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.photo_filling_bg);
            fillingBitmap = ThumbnailUtils.extractThumbnail(fillingBitmap,gridviewWidth,gridviewWidth);
            viewHolder.imageview.setImageBitmap(fillingBitmap);

            viewHolder.isDefaultImg = true;
        }else{
            if (!mBusy) {
                mImageLoader.showImageAsyn(viewHolder.imageview, path, defaultBmp);
            }else{
                Bitmap bp = mImageLoader.getBitmapFromCache(path);
                if (bp != null) {
                    // Cached bitmaps are cropped to the cell size before display.
                    bp = ThumbnailUtils.extractThumbnail(bp,gridviewWidth, gridviewWidth); //获得缩略图像
                    viewHolder.imageview.setImageBitmap(bp);
                }else{
                    viewHolder.imageview.setImageBitmap(defaultBmp);
                }
            }
            viewHolder.isDefaultImg = false;
        }

        // Both the positional flag and the fname flag must be true for the checkmark to show.
        if (isSelected.get(position) && asyncItem.get(path)) {
            viewHolder.isCheckBoxSelect = true;
            viewHolder.cBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.isCheckBoxSelect = false;
            viewHolder.cBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setFlagBusy(boolean busy){
        this.mBusy = busy;
    }

    /**
     * The view holder.<br>
     * 
     */
    public static class ViewHolder {
        public ImageView imageview;
        public ImageView cBox;
        public boolean isDefaultImg;
        public boolean isCheckBoxSelect;
    }

}
