/*
 * Shows downloadable cloud photos in a grid. Each list entry is a map, and the adapter reads its
 * "thumbnailUri", "thumbnailUrl" and "id" values. Thumbnails come from a PhotoAsyncDownload
 * loader, or only from its cache while the busy flag is set. Selection state sits in two static
 * maps. isSelected is keyed by position and asyncItem by thumbnail URL, and both must be true for
 * a row's check mark to show. Each new adapter replaces both maps and the shared
 * ImageAdapter.gridviewWidth.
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

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.common.LayoutConstants;
import com.sn.cloudsync.common.SyncSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  PhotoDownloadAdapter extends BaseAdapter{
	
	private static final String TAG = "MyAdapter";
	private Context mContext;
	/**
	 * Raw list of Map entries. A null list passed to the constructor becomes an empty list, so
	 * getCount never sees null.
	 */
	private List parsedPhotoDownloadList;
	/**
	 * Static, so any class can read or change the selection state without holding the adapter.
	 * Creating a new adapter resets both maps for every reader.
	 */
	public static Map<Integer, Boolean> isSelected;
    public static Map<String, Boolean> asyncItem;
    private PhotoAsyncDownload  mPhotoAsyncDownload;
    private String sessionKey;
    //while busy, only cached thumbnails are shown
    private boolean mBusy = false;
	
	public PhotoDownloadAdapter(int btnFlag,Context context,List result){	
		mContext = context;
		this.parsedPhotoDownloadList=result;
		if(this.parsedPhotoDownloadList==null){
			this.parsedPhotoDownloadList=new ArrayList();
		}
		this.sessionKey=SyncSettings.getSessionKey();
		mPhotoAsyncDownload=new PhotoAsyncDownload();	
		// Tablets get a fixed 200-pixel cell. Other devices convert the large layout size from dip
		// to pixels, and that width becomes both sides of every thumbnail.
		if(GlobalTool.isPad(mContext)){
			ImageAdapter.gridviewWidth = 200;
		}else{
			ImageAdapter.gridviewWidth = ImageAdapter.convertDIP2PX(mContext, LayoutConstants.SIZE_LARGE);
		}
		isSelected = new HashMap(); 
		asyncItem = new HashMap(); 
		if (result!=null) {
			for(int i=0;i<result.size();i++) {
				isSelected.put(i, false); 
				// Keyed by thumbnailUrl, so entries that share a URL collapse into one flag.
				asyncItem.put((String)((Map)(result.get(i))).get("thumbnailUrl"), false); 
			}		
		}
		
		if (ImageAdapter.gridviewWidth <= 0)
		{
			ImageAdapter.gridviewWidth = ImageAdapter.convertDIP2PX(mContext, LayoutConstants.SIZE_LARGE);
		}
	}
	
	@Override
	public int getCount() {
		return parsedPhotoDownloadList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the entry map; callers must index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolderRestore holder=null;
		  // Recycled rows reuse the holder stored in the view's tag, which avoids repeated
		  // findViewById lookups.
		  if(convertView==null){  
		      convertView=LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);  
		      holder=new ViewHolderRestore();  
		      holder.mImageView=(ImageView)convertView.findViewById(R.id.imageView1);
		      holder.cBox=(ImageView)convertView.findViewById(R.id.checkBox1);
		      convertView.setTag(holder);
		  }else{  
		      holder=(ViewHolderRestore)convertView.getTag();
		  }
		Map item=(Map)(parsedPhotoDownloadList.get(position));
	    // The loader and cache are keyed by thumbnailUri, while the placeholder test and asyncItem
	    // use thumbnailUrl.
	    String url=(String)item.get("thumbnailUri");
	    String id=(String)item.get("id");
	    String thumbUrl=(String)item.get("thumbnailUrl");
		// Decodes the default background and crops it to a gridviewWidth square on every call, so
		// it is ready whichever branch runs.
		Bitmap defaultImg=BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.photo_background_item));  
		defaultImg=ThumbnailUtils.extractThumbnail(defaultImg, ImageAdapter.gridviewWidth, ImageAdapter.gridviewWidth);
	    // Entries whose thumbnailUrl contains "photo_filling_item" are grid fillers. They show the
	    // filling background and are marked as default images.
	    if(thumbUrl.contains("photo_filling_item")){
	    	Bitmap fillingBitmap=BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.photo_filling_bg));  
	    	fillingBitmap=ThumbnailUtils.extractThumbnail(fillingBitmap, ImageAdapter.gridviewWidth, ImageAdapter.gridviewWidth);
			holder.mImageView.setImageBitmap(fillingBitmap);
			holder.isDefaultImg=true;
		}else{
			if(!mBusy){
				mPhotoAsyncDownload.showImageAsyn(holder.mImageView,url,defaultImg);
			}else{
				// While busy, no load is started. A cached bitmap is cropped to the cell square,
				// and otherwise the default image is shown.
				Bitmap bitmap = mPhotoAsyncDownload.getBitmapFromCache(url);
				if (bitmap != null)
				{
					Bitmap background = ThumbnailUtils.extractThumbnail(bitmap, ImageAdapter.gridviewWidth, ImageAdapter.gridviewWidth);
					holder.mImageView.setImageBitmap(background);
				}
				else
				{
					holder.mImageView.setImageBitmap(defaultImg);
				}
			}
	        holder.isDefaultImg=false;
		}
		// The check mark shows only when both the position flag and the URL flag are true.
		if (isSelected.get(position) && asyncItem.get(thumbUrl)) {
			holder.isCheckBoxSelect = true;
			holder.cBox.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.isCheckBoxSelect = false;
			holder.cBox.setVisibility(View.GONE);
		}
		return convertView;
	}

    /**
     * Rows bound while busy keep the cached or default image until getView runs for them again.
     */
    public void setFlagBusy(boolean flag)
    {
    	mBusy = flag;
    }

    /** Ends the loader's worker thread; the screen calls it when it is destroyed. */
    public void stopLoader()
    {
    	mPhotoAsyncDownload.stop();
    }

	public static class ViewHolderRestore{
		  public ImageView mImageView;  
		  public ImageView cBox;
		  public boolean isCheckBoxSelect = false;
		  public boolean isDefaultImg;
	}
}
