/*
 * Backs a folder list view with rows taken from a list of maps, one map per photo folder with the
 * keys "photoFolder", "photoImage" and "photoSize". getView inflates a row layout once, keeps its
 * child views in a ViewHolder in the view's tag, and fills recycled rows from the map at each
 * position. The folder image is cut to a square thumbnail. The folder name is shortened with an
 * ellipsis when its measured width is more than the layout limit.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.LayoutConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoFolderBrowserAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private final static int PHOTO_FOLDER_ICON_WIDTH  = 60; 
    /**
     * Raw list of Map rows read by getView. Each map must hold a path string under "photoFolder"
     * and a BitmapDrawable under "photoImage".
     */
    private List mPhotoFolderListMap;   
       
    public PhotoFolderBrowserAdapter(Context context,List value){
        mInflater = LayoutInflater.from(context);
        mPhotoFolderListMap = value;
        // A null list becomes an empty one, so getCount returns 0 and no rows are drawn.
        if(mPhotoFolderListMap == null){ 
        	mPhotoFolderListMap = new ArrayList();
        }
    }
    
    public PhotoFolderBrowserAdapter(Context context, List<String> photoFolderList,
			List<Drawable> drawableList, List<String> photoSizeList, int photoFolderBitmapSize) {
    	mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mPhotoFolderListMap.size();
	}

	public Object getItem(int position) {
		return mPhotoFolderListMap.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) { 
		ViewHolder holder;
        // Only newly inflated rows run findViewById. Recycled rows get their views back from the
        // tag set below.
        if(convertView == null){    		
        	convertView = mInflater.inflate(R.layout.photofolder_item, null);
        	holder = new ViewHolder();
        	holder.photoFolder = (TextView)convertView.findViewById(R.id.photofolder_path); 
        	holder.photoSize = (TextView)convertView.findViewById(R.id.photofolder_num); 
        	holder.photoName = (TextView)convertView.findViewById(R.id.photofolder_name);
        	holder.photoImage = (ImageView)convertView.findViewById(R.id.photofolder_image);
        	convertView.setTag(holder); 
    	}else{
    		holder = (ViewHolder)convertView.getTag();     		
    	}
    	Map map=(Map) mPhotoFolderListMap.get(position);
    	String photoFolder = (String)map.get("photoFolder");    	
    	// The name shown is the last path segment, e.g. "/sdcard/DCIM/Camera" gives "Camera".
    	File file = new File(map.get("photoFolder").toString());    	
    	BitmapDrawable bd = (BitmapDrawable)map.get("photoImage");
    	// Scales and center-crops the folder bitmap to a 60x60 square.
    	Bitmap bitmap = ThumbnailUtils.extractThumbnail(bd.getBitmap(), PHOTO_FOLDER_ICON_WIDTH, PHOTO_FOLDER_ICON_WIDTH);    			
    	// String.valueOf turns a stored count such as Integer 12 into "12".
    	String photoSize = String.valueOf(map.get("photoSize"));  
    	holder.photoName.setText(file.getName());
    	
    	
    	// A Paint set to the name view's text size gives the width in pixels that the name text
    	// needs.
    	Paint paint = new Paint();
		paint.setTextSize(holder.photoName.getTextSize());
		float size = paint.measureText(holder.photoName.getText().toString());		
		GlobalTool.printLog("holder.photoName.getText() = " + holder.photoName.getText() + "size = " + size );
		
		// Truncate folder names that are wider than the available space
		if(size > LayoutConstants.MAX_WIDTH){
		 	// Narrows the view to 20 less than the limit and cuts the end of the name with an
		 	// ellipsis.
		 	holder.photoName.setWidth(LayoutConstants.MAX_WIDTH - 20);
		 	holder.photoName.setEllipsize(TextUtils.TruncateAt.END);
		}	
    	
    	holder.photoFolder.setText(photoFolder);
    	holder.photoSize.setText(photoSize); 
    	holder.photoImage.setImageBitmap(bitmap);
    	return convertView;  		 
	}
	
	static class ViewHolder{
		TextView photoName;
		TextView photoFolder;
		TextView photoSize;
		ImageView photoImage; 
	}

}
