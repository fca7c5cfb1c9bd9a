/*
 * Downloads one URL to the save path and reports each stage to the handler as a message code.
 * onPreExecute posts the start codes. doInBackground connects, streams the body, posts progress
 * through publishProgress and returns the path or null. onPostExecute then posts 51 with that
 * result.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the new version to IOTool.getSavePath and reports to UpdateManager's handler:
 * 34 started, 50 show progress, 54 percent, 52 all read, 51 done (obj: the file, null on failure),
 * 36 no network, 53 no file size, 19 timeout, 21 failure.
 */
class DownloadFileAsync extends AsyncTask<String, Integer, String> {

	private final Context mContext;
	private final Handler mHandler;

	DownloadFileAsync(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		mHandler.sendEmptyMessage(34);
		mHandler.sendEmptyMessage(50);
	}

	@Override
	protected String doInBackground(String... urls) {
		// On hardware that isMTKPhone matches, the download goes ahead even when no connection is
		// reported.
		if (!NetworkTool.isConnect(mContext) && !GlobalTool.isMTKPhone(mContext)) {
			mHandler.sendEmptyMessage(36);
			return null;
		}
		String path = IOTool.getSavePath(mHandler);
		if (path == null) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			int size = conn.getContentLength();
			// A length of -1 (unknown, as with chunked responses) or 0 ends the download, because
			// the percent needs the size.
			if (size <= 0) {
				mHandler.sendEmptyMessage(53);
				return null;
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// done is a long so that done * 100 cannot overflow: 30,000,000 bytes times
					// 100 is beyond the int range. Example: 4,096 of 8,192 bytes gives 50.
					publishProgress((int) (done * 100 / size));
				}
			}
			// A cancelled task stops between reads, and AsyncTask then calls onCancelled instead
			// of onPostExecute, so 51 is not sent.
			if (isCancelled()) {
				return null;
			}
			mHandler.sendEmptyMessage(52);
			return path;
		} catch (SocketTimeoutException e) {
			mHandler.sendEmptyMessage(19);
		} catch (IOException e) {
			GlobalTool.printLogE(e.toString());
			mHandler.sendEmptyMessage(21);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mHandler.obtainMessage(54, values[0]).sendToTarget();
	}

	@Override
	protected void onPostExecute(String path) {
		mHandler.obtainMessage(51, path).sendToTarget();
	}
}
