/*
 * Holds static helpers for local photos. They scan directories for image files, derive names and
 * external storage paths, check free space, and write a low-quality JPEG copy of a photo into a
 * cache folder. Both scanners append to the shared static lsmap list, which holds maps with one
 * "fname" key giving an absolute path. Neither scanner clears that list, so results pile up across
 * calls unless a caller resets it first.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoFileList {

	
	public static final String TAG = "PhotoFileList";
	public static int localBackupPhotos = 0;
	public static int photoRestoreCounts = 0;
	public static boolean isCancelDownload = false;
	public static List lsmap = new ArrayList();
	
	public static List parsedPhotoDownloadList = new ArrayList();
	public static final String TEMP_PATH = "cloudSyncDownload";
	/**
	 * JPEG quality on the 0–100 scale of Bitmap.compress.
	 */
	public static final int PHOTO_QUALITY = 30;	
	public static final int SDCARD_LEAST_SPACE = 10; //10M
	
	
	
	public static List findCurrentDir(String path){
		if(lsmap == null)
		{
			lsmap = new ArrayList();
		}
		// listFiles returns null when the path is not a readable directory, so that case returns
		// lsmap unchanged.
		File [] files = new File(path).listFiles();
		
	    if(files != null)
	    	for(int i=0; i<files.length; i++){
		
		     if(files[i].isDirectory()){
		      continue;
		     }
		     else{
		      Map tmp = new HashMap();
		      String fpath = files[i].getAbsolutePath();

		      // The extension is the text after the last dot, compared without regard to case. A
		      // path with no dot gives index 0, so the whole path becomes the "extension" and is
		      // never matched.
		      String ext = fpath.substring(fpath.lastIndexOf(".")+1, fpath.length());
		      
		      if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png") || 
			    ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")){
			     tmp.put("fname", fpath);
			     lsmap.add(tmp);
		      }
		     }
	    }
	    return lsmap;
	}
	
	
	public static List findFile(String path){

	    File [] files = new File(path).listFiles();
	    BitmapFactory.Options myOptions = new BitmapFactory.Options();
		myOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		myOptions.inSampleSize=4 ;
		myOptions.inPurgeable = true;
		myOptions.inInputShareable=true;
		if(files != null)
	    for(int i=0; i<files.length; i++){

	     // Recursion reaches files at any depth. The recursive call's return value is ignored
	     // because it appends to the same static lsmap.
	     if(files[i].isDirectory())
	     {
	    	 findFile(files[i].getAbsolutePath());
	     }
	     else
	     {
	      Map tmp = new HashMap();
	      String fpath = files[i].getAbsolutePath();
	      Log.v("fpath-->",fpath);
	      String ext = fpath.substring(fpath.lastIndexOf(".")+1, fpath.length());
	      Log.v("ext===>",ext);
	      if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png") || 
		    ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")){
		     tmp.put("fname", fpath);
		     lsmap.add(tmp);
	      }
	     }
	    }
	    return lsmap;
	}


	/**
	 * 返回文件名字
	 */
	public static String getFileName(String filePath) {
		String fileName = null;
		// Takes the text between the last slash and the last dot, so "/DCIM/a.jpg" yields "a". If
		// either character is missing, the result is null.
		int s = filePath.lastIndexOf("/");
		int e = filePath.lastIndexOf(".");
		
	    if(s!= -1 && e!=-1){
	    	fileName = filePath.substring(s+1, e);
	    }

		return fileName;
	}
	
	public static String getSDPath(){ 
        String sdDir = null; 
        // Returns null when external storage is not mounted. photoQualityCompress relies on that
        // null to skip caching.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
        if   (sdCardExist){
            File tempFile = Environment.getExternalStorageDirectory();//获取跟目录 
            if(tempFile != null){
            	sdDir = tempFile.toString();
            }
        }
       return sdDir; 
    } 
	 
	 public static String[] getSDPath(Context context) {
		 GlobalTool.printLogE("PhotoFileList constructor pre");
		 StorageList sl = new StorageList(context);
		 GlobalTool.printLogE("PhotoFileList constructor post");
		 String[] values = sl.getVolumePaths();
		 GlobalTool.printLogE("PhotoFileList get paths success");
		 return values;
	}

	public static boolean isAvailableSpace(int sizeMb) {
		boolean hasSpace = false;
		// the SDCard is available and get the available space size 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String sdcard = Environment.getExternalStorageDirectory().getPath() ;
			StatFs statFs = new StatFs(sdcard); 
			long blockSize = statFs.getBlockSize(); 
			long blocks = statFs.getAvailableBlocks(); 
			// Free bytes are divided down to whole megabytes by integer division. For example,
			// 5000 blocks of 4096 bytes is 20,480,000 bytes, which gives 19 MB.
			long availableSpare = (blocks*blockSize)/(1024*1024) ; 
			
			// The comparison is strict, so exactly sizeMb megabytes free counts as not enough.
			if(availableSpare > sizeMb ){ 
				hasSpace = true;
			} 
		}
	    return hasSpace;
	}

	public static String photoQualityCompress(String fromPath){
		String fileName = null;
		String toPath = null;

		//no SDCard or free space, don't cache 
		if(isAvailableSpace(SDCARD_LEAST_SPACE) && (getSDPath() != null)){
			Bitmap bitmap = BitmapFactory.decodeFile(fromPath);
			// Returns null when the source cannot be decoded as a bitmap, before any file is
			// created.
			if (bitmap == null) {
		        Log.i(TAG, "trying to save null bitmap");
		        return null;
		    }
			
			fileName = getFileName(fromPath);
			
			toPath = getSDPath() +"/" +TEMP_PATH;
			String dir = toPath;
			// For example, "/x/DCIM/img1.jpg" gives "<sd>/cloudSyncDownload/img1.png".
			toPath = toPath +"/"+ fileName + ".png";
			File file = new File(toPath);
			File path = new File(dir);
			// mkdir creates only the last folder level, which is enough because the storage root
			// already exists.
			path.mkdir();
			try { 
                // If the file already exists, createNewFile leaves it, and the output stream then
                // overwrites its contents.
                file.createNewFile();                     
                FileOutputStream fOut = new FileOutputStream(file); 
                bitmap.compress(Bitmap.CompressFormat.JPEG, PHOTO_QUALITY, fOut); //use jpeg format
                fOut.flush();        
                fOut.close();                 
                Log.i(TAG, "Image saved tosd");                 
            } catch (FileNotFoundException e) { 
                Log.w(TAG, "FileNotFoundException");         
            } catch (IOException e) { 
                Log.w(TAG, "IOException");                 
            }
		 }else{
			Log.w(TAG, "Low free space on sd, do not cache");
		 }
		
		// On the caching path this is the cache file path.
		return toPath;
	}
}
