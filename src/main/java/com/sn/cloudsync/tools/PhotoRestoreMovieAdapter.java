/*
 * Adapter that turns a list of maps into grid cells showing photo thumbnails. The constructor
 * decodes a cross icon, scales it for pad or phone, and writes shared static sizes
 * (ImageAdapter.gridviewWidth, layerWidth) that each new instance overwrites. For each item,
 * getView shows a filler image, a cached thumbnail layered with the cross icon, or a placeholder
 * handed to PhotoAsyncDownload along with the item's "thumbnailUri". addObject and removeObject
 * change the list and redraw the grid, and stopLoader ends the downloader's thread.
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

public class PhotoRestoreMovieAdapter extends BaseAdapter {
    /**
     * Raw list of Map items, read in getView through the keys "thumbnailUri" and "thumbnailUrl";
     * the constructor makes sure it is never null.
     */
    private List list;
    private Context context;
    private PhotoAsyncDownload mPhotoAsyncDownload;
    /**
     * Scratch pair reused on every cached-thumbnail draw: slot 0 takes the thumbnail and slot 1
     * the cross icon.
     */
    private Drawable[] array = new Drawable[2];
    private LayerDrawable layer;
    private Bitmap crossIconBitmap;
    private BitmapFactory.Options opt;
    public static int layerWidth;
    /**
     * Static, so every instance replaces the same map; it holds the most recently scaled cross
     * icon under the key "crossIconMap".
     */
    protected static Map crossIconMap;
    
    public PhotoRestoreMovieAdapter(Context context, ArrayList list) {
        this.context = context;
        this.list = list;

        // A null list is replaced with an empty one so that getCount and getView can use it
        // without checks.
        if (this.list == null) {
            this.list = new ArrayList();
        }
        mPhotoAsyncDownload = new PhotoAsyncDownload();
        
        Bitmap crossIcon = BitmapFactory.decodeStream(context.getResources()
                .openRawResource(R.drawable.photo_cross_icon));
        //判断是否是pad
        if (GlobalTool.isPad(context)) {
            // Pad uses a fixed 49 px square, while the phone branch scales 32 dip by the screen
            // density.
            crossIconBitmap = ThumbnailUtils.extractThumbnail(crossIcon,
                    49, 49);
        
        } else {
            //根据当前屏幕密度创建正方形位图
            crossIconBitmap = ThumbnailUtils.extractThumbnail(crossIcon, 
                convertDIP2PX(context, 32), convertDIP2PX(context, 32));
        }
        crossIconMap = new HashMap();
        crossIconMap.put("crossIconMap", crossIconBitmap);
        
        //设置GridView的宽度
        //需要使用的变量 首先是屏幕分辨率 其次是所使用的视图样式pad/phone
        if(GlobalTool.isPad(context)) { //如果是pad设备
            // Static width that getView later uses to size the filler image, so constructing an
            // adapter changes it for every other user.
            ImageAdapter.gridviewWidth = 200;
        } else {
            ImageAdapter.gridviewWidth = convertDIP2PX(context, LayoutConstants.SIZE_LARGE);
        }
        /*设置显示层叠Drawable的大小*/
        if(GlobalTool.isPad(context)) { //pad
            layerWidth = 170;  
        } else {
            layerWidth = convertDIP2PX(context, LayoutConstants.SIZE_MEDIUM);
        }
    }
    
    /*设备的适配处理：根据密度将dip值转换为像素px值*/
    public static int convertDIP2PX(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds half a pixel carrying the sign of dip, then truncates, which rounds to the nearest
        // pixel; at density 1.5, 33 dip gives 49.5 + 0.5 = 50 px and 32 dip gives 48.5, truncated
        // to 48.
        return (int) (dip * scale + (dip>=0?1f:-1f) * 0.5f);
    }

    public void addObject(Map object) {
        list.add(object);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Map getItem(int position) {
        return (Map) list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RestoreMovieViewHolder holder;
        // New cells inflate the movie layout and keep their holder in the tag, so recycled cells
        // read the holder back instead of searching the view tree again.
        if (convertView == null) {
            holder = new RestoreMovieViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.movie, null);
            holder.imageview = (ImageView) convertView.findViewById(R.id.movie_image);
            opt = new BitmapFactory.Options();
            //使用RGB_565减少内存占用
            opt.inPreferredConfig = Bitmap.Config.RGB_565;   
            //设置位图像素占用空间 可被系统回收
            opt.inPurgeable = true;
            //与inPurgeable配合使用，共享输入数据
            opt.inInputShareable = true;
            //图片压缩比例 
            opt.inSampleSize = 5;
            convertView.setTag(holder);    
        } else {
            holder = (RestoreMovieViewHolder) convertView.getTag();
        }
        Map item = (Map) list.get(position);
        // When the item or its thumbnailUrl is null, the cell is returned without its image being
        // set.
        if (item != null) {
            //按比例缩放并居中裁剪
            holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            //设置视图的边距 
            if (GlobalTool.isPad(context)) {
                holder.imageview.setPadding(1, 1, 1, 1);
            } else {
                holder.imageview.setPadding(8, 8, 8, 8);
            }
            final String thumbnailUri = (String) item.get("thumbnailUri");
            final String thumbnailUrl = (String) item.get("thumbnailUrl"); 
            if (thumbnailUrl != null) {
                //默认添加的文件设置默认图片
                if (thumbnailUrl.contains("photo_filling_item")) {
                    Bitmap fillingIcon = BitmapFactory.decodeStream(context.getResources()
                            .openRawResource(R.drawable.photo_filling_bg));
                    //缩放图像：设置默认图像居中的正方形缩略图
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(fillingIcon, 
                            ImageAdapter.gridviewWidth, ImageAdapter.gridviewWidth);
                    holder.imageview.setImageBitmap(thumbnail);
                    holder.isDefaultImg = true;
                } else {
                    //缓存中已有指定路径下的缩略位图 则直接显示 否则请求网络
                    Bitmap memBitmap = (Bitmap) PhotoAsyncDownload.mCacheBitmapForRestoreMovie.get(thumbnailUri);
                    if(memBitmap != null) {
                        //显示层叠效果 第一层为缩略图 第二层为十字
                        array[0] = new BitmapDrawable(memBitmap);
                        array[1] = new BitmapDrawable(crossIconBitmap);
                        layer = new LayerDrawable(array);
                        // Layer 0 fills the whole drawable; the cross layer then gets large left
                        // and top insets that push it to the lower right, and small negative right
                        // and bottom insets that let it run past the edge.
                        layer.setLayerInset(0, 0, 0, 0, 0);
                        //设置十字层在层叠视图中的偏移量
                        if(GlobalTool.isPad(context)){
                            layer.setLayerInset(1, 151, 163, -1, 0);
                        } else {
                            int dipValue = LayoutConstants.SIZE_MEDIUM;
                            layer.setLayerInset(1, convertDIP2PX(context, dipValue), 
                                    convertDIP2PX(context, dipValue), -2, -2);
                        }
                        holder.imageview.setImageDrawable(layer);
                    } else {  //缓存中无图片，请求网络，下载位图
                        // On a cache miss, a background image cropped to the thumbnail size is
                        // passed as the placeholder, together with the view and uri, to
                        // showHorizontalImageAsyn.
                        Bitmap backgroundIcon = BitmapFactory.decodeStream(context.getResources()
                                    .openRawResource(R.drawable.photo_background_item));
                        Bitmap thumbnail = null;
                        if (GlobalTool.isPad(context)) {
                            //按缩略图的大小加载默认背景
                            thumbnail = ThumbnailUtils.extractThumbnail(backgroundIcon, 
                                    200, 200);
                        } else {
                            //按缩略图的大小加载默认背景
                            thumbnail = ThumbnailUtils.extractThumbnail(backgroundIcon, 
                                    convertDIP2PX(context, LayoutConstants.SIZE_LARGE), 
                                    convertDIP2PX(context, LayoutConstants.SIZE_LARGE));
                        }
                        mPhotoAsyncDownload.showHorizontalImageAsyn(holder.imageview, thumbnailUri, thumbnail);
                    }
                }
            }
        }
        return convertView;
    }

    public void removeObject(Map object) {
        // List.remove drops only the first item equal to the given map, and notifyDataSetChanged
        // then makes the grid rebuild its cells.
        list.remove(object);
        super.notifyDataSetChanged();
    }

    /** Ends the loader's worker thread; the screen calls it when it is destroyed. */
    public void stopLoader() {
        mPhotoAsyncDownload.stop();
    }

    public static class RestoreMovieViewHolder {
        public ImageView imageview;
        /**
         * 缩略图是否为默认图
         */
        public boolean isDefaultImg;
    }
}
