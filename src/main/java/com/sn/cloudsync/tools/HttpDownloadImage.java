/*
 * Restores photos from cloud storage onto external storage. photoRestoreInit returns the body of a
 * GET. parseJsonMulti reads a listing of that kind, stores its paging values in SyncSettings and
 * appends one map per photo to the shared PhotoFileList list. httpClientDownload makes two hops:
 * it asks a URL for JSON naming the real file location, then fetches that file and saves it. The
 * file goes either back to its camera-folder path or under cloudSyncDownload, using
 * isFileExistInNewDir to find a free name when one is taken.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.os.Environment;

import com.sn.cloudsync.common.SyncSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadImage {

	/**
	 * Return codes of httpClientDownload; -1 means any failure.
	 */
	private static final int FILE_WRITE_EXIST = 100;
	private static final int FILE_WRITE_OK = 300;

	/**
	 * Set by isFileExistInNewDir to the path it settles on; one field shared by all callers.
	 */
	public static File renameFile = null;

	/** -1 is fail, 100: file exist, 300: saved OK **/
	public static int httpClientDownload(final String url, final String clientPath) {
		int nRet = -1;
		// Name used when clientPath is the literal string "null".
		String fileName = "downloadimage.png";
		String filePath = "";
		
    	// The first GET carries the stored cookies and default retry handling. Its body is JSON
    	// whose data.url names the file to fetch.
    	GetMethod get = new GetMethod(url);
		HttpClient client = new HttpClient();

		/***** add cookie to the request ***/
		StringBuffer cookies = new StringBuffer();
		CookieStore cookieStore = SyncSettings.getCookieStore();
		if (cookieStore != null) {
			List<Cookie> list = cookieStore.getCookies();
			int nSize = list.size();
        	for (int k = 0; k < nSize; k++) {
        		cookies.append(list.get(k).getName()).append("=")
        				.append(list.get(k).getValue()).append(";");
        	}
        }

		get.addRequestHeader("Cookie", cookies.toString());
		
		// Provide custom retry handler is necessary
		get.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());

		try {
			client.executeMethod(get);

			String sdRoot = Environment.getExternalStorageDirectory()
					+ "";
			String dirPlacePhoto = sdRoot + "/DCIM/Camera/";
			File cameraDir = new File(dirPlacePhoto);

			// clientPath keeps its folder only when it lies directly in <root>/DCIM/Camera/ and
			// that folder exists. E.g. with root /sdcard, "/sdcard/DCIM/Camera/a.jpg" is kept,
			// while "/sdcard/DCIM/Camera/x/a.jpg" becomes "/sdcard/cloudSyncDownload/a.jpg".
			if (!(clientPath.equals("null"))) {
				fileName = clientPath.substring(clientPath.lastIndexOf("/") + 1,
						clientPath.length());
				if (((clientPath.contains(dirPlacePhoto)) && (cameraDir.exists()))) {
					String clientDir = clientPath.substring(0, clientPath.lastIndexOf("/") + 1);
					if (!(clientDir.equals(dirPlacePhoto))) {
						filePath = sdRoot + "/" + "cloudSyncDownload"
								+ "/" + fileName;
					} else {
						filePath = clientPath;
					}
				} else {
					filePath = sdRoot + "/" + "cloudSyncDownload" + "/"
							+ fileName;
				}

			} else {
				filePath = sdRoot + "/" + "cloudSyncDownload" + "/"
						+ fileName;
			}

			File targetFile = new File(filePath);
			// This branch tests only whether clientPath contains the camera path, so it is also
			// taken when the target was moved to cloudSyncDownload. An existing target returns 100
			// without the second request.
			if ((clientPath.contains(dirPlacePhoto))) {
				if (!targetFile.exists()) {
					String photo = get.getResponseBodyAsString();
					JSONObject rootjson;
					rootjson = new JSONObject(photo);
					JSONObject data = rootjson.getJSONObject("data");

					String photoUrl = data.getString("url");

					GetMethod httpGet = new GetMethod(photoUrl);
					HttpClient httpclientdown = new HttpClient();

					httpGet.addRequestHeader("Cookie", cookies.toString());
					// Provide custom retry handler is necessary
					httpGet.getParams().setParameter(
									HttpMethodParams.RETRY_HANDLER,
							new DefaultHttpMethodRetryHandler());

					/** execute http methed */
					httpclientdown.executeMethod(httpGet);

					// The camera folder's path may have led to the download folder, made here.
					targetFile.getParentFile().mkdir();
					// getResponseBody holds the whole file in memory before it is written.
					FileOutputStream fos = new FileOutputStream(targetFile);
					fos.write(httpGet.getResponseBody());

					fos.close();
					nRet = FILE_WRITE_OK;
					GlobalTool.printLog("set 300 1");
				} else {
					nRet = FILE_WRITE_EXIST;
					GlobalTool.printLog("set 100 1");
				}
			} else {
				/***** get response to http Obj *****/
				String photo = get.getResponseBodyAsString();
				JSONObject rootjson;
				rootjson = new JSONObject(photo);
				JSONObject data = rootjson.getJSONObject("data");

				String photoUrl = data.getString("url");

				GetMethod httpGet = new GetMethod(photoUrl);
				HttpClient httpclientdown = new HttpClient();

				httpGet.addRequestHeader("Cookie", cookies.toString());
				// Provide custom retry handler is necessary
				httpGet.getParams().setParameter(
								HttpMethodParams.RETRY_HANDLER,
						new DefaultHttpMethodRetryHandler());

				/** execute http methed */
				httpclientdown.executeMethod(httpGet);

				// Outside the camera case the file is always downloaded. A free target takes it
				// directly; otherwise the bytes go to an "@"-prefixed name from
				// isFileExistInNewDir, and the result is still 300.
				if (!(targetFile.exists())) {
					String dirPlace = sdRoot + "/" + "cloudSyncDownload";
					File testPlace = new File(dirPlace);

					// mkdir creates only the last folder, so the external storage root must
					// already exist.
					testPlace.mkdir();
					FileOutputStream fos = new FileOutputStream(targetFile);
					fos.write(httpGet.getResponseBody());

					fos.close();
					nRet = FILE_WRITE_OK;
					GlobalTool.printLog("set 300 2");
				} else {
					String tempFile = "@" + fileName;
					File photoForSave = isFileExistInNewDir(tempFile,
							sdRoot + "/" + "cloudSyncDownload" + "/"
									+ tempFile);
					String dirPlacePhotoSave = sdRoot + "/"
							+ "cloudSyncDownload";
					File testPlacePhotoSave = new File(dirPlacePhotoSave);

					testPlacePhotoSave.mkdir();
					FileOutputStream fosSave = new FileOutputStream(photoForSave);
					fosSave.write(httpGet.getResponseBody());
					fosSave.close();
					nRet = FILE_WRITE_OK;
					GlobalTool.printLog("set 300 3");
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing data.url, leaves nRet at -1; only a stack frame's
			// file name and line number are logged.
			GlobalTool
					.printLog(" ExceptionFileName : "
							+ Thread.currentThread().getStackTrace()[2]
									.getFileName());
			GlobalTool
					.printLog(" ExceptionLineNum : "
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber());
		}
		
		return nRet;
	}
	
	// file has a same name in the new directory
	public static File isFileExistInNewDir(String fileName, String pathFile) {
		// Each level stores its candidate in renameFile and, if that name is taken, recurses with
		// the current time in milliseconds put in front of the name. The deepest call leaves the
		// first free path in renameFile, and every level returns that field. E.g. a taken "@a.jpg"
		// becomes "<millis>@a.jpg" under cloudSyncDownload.
		renameFile = new File(pathFile);

		if (renameFile.exists()) {
			String tempName = (System.currentTimeMillis()) + fileName;
			String sdRoot = Environment.getExternalStorageDirectory()
					+ "";

			isFileExistInNewDir(tempName, sdRoot
					+ "/cloudSyncDownload/" + tempName);
		}
		return renameFile;

	}
	
	/**
	 * Returns the shared PhotoFileList.parsedPhotoDownloadList, which grows across calls, not the
	 * local list of thumbnail URLs. A JSON error returns null, but entries added before it stay in
	 * the shared list.
	 */
	public static List parseJsonMulti(Context context, String strResult) {
		List<String> parsedPhotoList = new ArrayList<String>();

		try {
			JSONObject rootjson = new JSONObject(strResult);
			JSONObject data;
			data = rootjson.getJSONObject("data");
			JSONArray picArray = data.getJSONArray("pic");
			String totalPageCount = data.getString("totalPageCount");
			String picCount = data.getString("picCount");
			// isLastPage is read only when picCount is above 0; otherwise "false" is stored. A
			// non-numeric picCount throws NumberFormatException, which is not caught here.
			String isLastPage = "false";
			if (Integer.parseInt(picCount) > 0) {
				isLastPage = data.getString("isLastPage");
			}
			SyncSettings.setPhotoPageTotal(totalPageCount);
			SyncSettings.setLastPhotoPage(isLastPage);
			SyncSettings.setPhotoListCount(picCount);

			int nSize = picArray.length();
			for (int i = 0; i < nSize; i++) {
				@SuppressWarnings("rawtypes")
				Map photoInfo = new HashMap();
				JSONObject info = picArray.getJSONObject(i);

				String id = info.getString("id");
				String sourceUri = info.getString("sourceUri");
				String trueName = info.getString("trueName");
				String imageUrlString = info.getString("thumbnailUri");
				// The ${imgSize} placeholder is filled with 120x90, e.g. ".../${imgSize}/p.jpg"
				// becomes ".../120x90/p.jpg".
				if (!(imageUrlString.isEmpty())) {
					imageUrlString = imageUrlString.replace("${imgSize}",
							"120x90");
				}

				String clientPath = info.getString("clientPath");

				photoInfo.put("id", id);
				photoInfo.put("sourceUri", sourceUri);
				photoInfo.put("thumbnailUri", imageUrlString);
				photoInfo.put("clientPath", clientPath);

				// Built from the scheme prefix and the saved global address; id and trueName are
				// inserted without URL encoding.
				String thumbnailUrl = GlobalTool.getPreHTTP(context)
						+ ModifySharedPreference.getPreferencesStringValue(context, "global", "address")
						+ "/cloud-api/files/downloadSal?fileId="
						+ id
						+ "&fileName="
						+ trueName
						+ "&applicationType=2";
				photoInfo.put("thumbnailUrl", thumbnailUrl);

				PhotoFileList.parsedPhotoDownloadList.add(photoInfo);
				parsedPhotoList.add(imageUrlString);
			}

			return PhotoFileList.parsedPhotoDownloadList;

		} catch (JSONException e1) {
			GlobalTool
					.printLog(" ExceptionFileName : "
							+ Thread.currentThread().getStackTrace()[2]
									.getFileName());
			GlobalTool
					.printLog(" ExceptionLineNum : "
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber());
		}
		return null;
	}
	
	/**
	 * Plain GET with an 8 s connect timeout, a 30 s read timeout and redirects followed. Returns
	 * the body only for status 200, and null for other statuses or an IO error. No cookies are
	 * sent.
	 */
	@SuppressWarnings("deprecation")
	public static String photoRestoreInit(final String url) {
		int ret = -1;
		String strResult = null;
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				8000);
		HttpConnectionParams
				.setSoTimeout(httpParameters, 30000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		HttpClientParams.setRedirecting(httpParameters, true);
		HttpProtocolParams.setUserAgent(httpParameters, "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16");
		HttpGet get = new HttpGet(url);
		try {

			HttpResponse httpResp = new DefaultHttpClient(httpParameters)
					.execute(get);
			ret = httpResp.getStatusLine().getStatusCode();
			// request success
			if (ret == 200) {
				// Without a charset argument, EntityUtils uses the entity's declared charset and
				// falls back to ISO-8859-1.
				strResult = EntityUtils.toString(httpResp.getEntity());
			}
		} catch (ClientProtocolException e) {
			GlobalTool
					.printLog(" ExceptionFileName : "
							+ Thread.currentThread().getStackTrace()[2]
									.getFileName());
			GlobalTool
					.printLog(" ExceptionLineNum : "
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber());
		} catch (IOException e) {
			GlobalTool
					.printLog(" ExceptionFileName : "
							+ Thread.currentThread().getStackTrace()[2]
									.getFileName());
			GlobalTool
					.printLog(" ExceptionLineNum : "
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber());
		}

		return strResult;

	}

}
