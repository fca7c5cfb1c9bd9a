/*
 * Uploads a local file to cloud storage in two steps. httpClientPost first sends a form POST with
 * the file's metadata and the stored cookies. The JSON answer either says the server already holds
 * the file, which gives 200, or supplies upload details. startUploadImage turns those details into
 * a multipart request whose file content starts at the byte offset given by range. post writes
 * that request by hand over a raw socket and judges success from the status line. Failures come
 * back as 0 or false, except that post itself throws IOException to its caller.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.common.UploadPart;
import com.sn.cloudsync.storage.FileHashCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//0 is fail, 200 is success.
public class HttpClientImage {

	private static final int SOCKET_PORT = 80;
	
	/**
	 * Milliseconds used by post both as the connect timeout and as the socket read timeout.
	 */
	private static final int MAX_RESPONSE_TIME = 8000;
	
	/**
	 * Added to post's Content-Length after the body is counted, so the declared length is six
	 * bytes more than the multipart body assembled there.
	 */
	private static final int DATA_LENGTH_MORE = 6;
	
	/**
	 * send http request.
	 * @param url the destine address
	 * @param filepath paths of the files to upload.
	 * @param pObjectSha1 not used.
	 * @param sha1 the sha1 of the file.
	 * @param userId the user id.
	 * @param context the Context
	 * @return 200 on success, 0 on failure
	 */
	@SuppressWarnings("deprecation")
	public static int httpClientPost(final String url, final Vector filepath, 
    		String[] pObjectSha1, String sha1, String userId, final Context context) {
		// Protocol registration lives in commons-httpclient's static registry, so it is
		// process-wide and repeated on every https call; http URLs skip it.
		if (!TextUtils.isEmpty(url) && url.startsWith("https")) 
			Protocol.registerProtocol("https", new Protocol("https", new SuningSSLSocketFactory(), 443));
    		// These parameters are shared by the single client built below: NetworkTool's
    		// defaults, browser-compatible cookie handling and a fixed mobile browser user agent.
    		BasicHttpParams params = NetworkTool.initHttpParams(false);
	        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
	        HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16");
	        GlobalTool.printLog("not use https");
	        DefaultHttpClient httpclient = new DefaultHttpClient(params);
	        
	        /**** to be used to http files ****/
			Part[] parts = new Part[filepath.size()];
			// The loop overwrites filePath, mFileName and size for each entry, so afterwards they
			// describe only the last path; an empty vector leaves them as empty strings and 0.
			String filePath = "";
			String mFileName = "";
			
			// Upload details from the server; they are filled only when needUpload is "true".
			String uploadIp = null;
        	String range = null;
        	String callbackUri = null;
        	String requestId = null;
        	String bucketName = null;
        	String salAccessKeyId = null;
			try {
					long size = 0;
					Enumeration pathEnum = filepath.elements();
					int i = 0;
					while ( pathEnum.hasMoreElements() ) {
						filePath = (String) pathEnum.nextElement();

			            File file = new File(filePath);
			            String fileName = file.getName();
			            mFileName = fileName;
			            size = file.length();
			            FilePart filePart = new FilePart(filePath, file);
			            parts[i] = filePart;
			            i++;
					}
					
					HttpPost httpPost = new HttpPost(url);
				
		        	// Form fields describing the file. folderId is the user id with a leading
		        	// minus, e.g. userId "42" gives "-42". HashMap iteration means the fields go
		        	// out in no fixed order.
		        	Map<String, String> dataMap = new HashMap<String, String>();
		        	dataMap.put("userId", userId);
		        	dataMap.put("sha1", sha1);
		        	dataMap.put("fileName", mFileName);
		        	dataMap.put("fileSize", size + "");
		        	dataMap.put("applicationType", "2");
		        	dataMap.put("folderId", "-" + userId);
		        	ArrayList<BasicNameValuePair> nvps =   
			                 new ArrayList<BasicNameValuePair>();  
			        if(dataMap != null){
			        	Set<String> ks = dataMap.keySet();
			        	for(String s: ks){
			        		nvps.add(new BasicNameValuePair(s, dataMap.get(s)));
			        	}
			        }
			        // The fields are URL-encoded as UTF-8 into a form body.
			        UrlEncodedFormEntity httpbody = new UrlEncodedFormEntity(nvps, "utf-8");
			        
			        /*****  add cookie to HttpPost  *****/
					StringBuffer cookies = new StringBuffer();
					// Cookies from the shared store are flattened into one header of name=value
					// pairs, each followed by a semicolon, e.g. a=1 and b=2 give "a=1;b=2;". With
					// no store the header is empty.
					CookieStore cookieStore = SyncSettings.getCookieStore();
					if (cookieStore != null) {
						List<Cookie> list = cookieStore.getCookies();
						int nSize = list.size();
			        	for (int k = 0; k < nSize; k++) {
			        		cookies.append(list.get(k).getName()).append("=")
			        				.append(list.get(k).getValue()).append(";");
			        	}
			        }
			        HttpContext localContext = new BasicHttpContext();
			        // The same store is also handed to the client through the context, so the
			        // client's own cookie handling works on it too.
			        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			        
			        /**** http post with http request params, and add cookies *****/
			        // the header
					httpPost.setHeader("suning_header", GlobalTool.createSuningHdrInfo(context));
					/**** add cookie ****/
			        httpPost.setHeader("Cookie", cookies.toString());
			        
			        httpPost.setEntity(httpbody);
			        // IO or protocol failures during execute or the entity read land in the catch
			        // blocks below and give 0.
			        HttpResponse httpResp = httpclient.execute(httpPost, localContext);
			        
					// Any status other than 200 ends with 0 before the body is read.
					int code = httpResp.getStatusLine().getStatusCode();
					if (code != 200) {
						Log.e("sssssssss00000", "connected fail:" + code);
						return 0;
					}
					
					if(code == 200){
						// The body must be JSON with result "0" and a data object; an empty body,
						// another result or a missing key (JSONException) all give 0.
						String response = EntityUtils.toString(httpResp.getEntity(),"UTF-8"); 
			        	Log.e("sssssssss", response);
			        	if (TextUtils.isEmpty(response)) 
			        		return 0;
				        
						try {
							JSONObject json = new JSONObject(response);
							String result = json.getString("result");
							if(result.equals("0")){
								JSONObject jsonData = json.getJSONObject("data");
								String needUpload = jsonData.getString("needUpload");
								// Any needUpload value other than exactly "true" means the server
								// already has the file, so no bytes are sent and the call counts
								// as success.
								if(!needUpload.equals("true")){
									/**** file exsist, no need to upload ****/
									return 200;
								}else{
									uploadIp = jsonData.getString("uploadIp");
									range = jsonData.getString("range");
									callbackUri = jsonData
											.getString("callbackUri");
									requestId = jsonData.getString("requestId");
									bucketName = jsonData
											.getString("bucketName");
									salAccessKeyId = jsonData
											.getString("salAccessKeyId");
									// Sends the last file's path, name and size, with the server's
									// range as the start offset; the boolean maps straight to 200
									// or 0.
									boolean bool = startUploadImage(uploadIp,
											filePath, mFileName, requestId,
											callbackUri, range,
											salAccessKeyId, size, bucketName);
									if(bool){
										return 200;
									}else{
										return 0;
									}
								}
							}else{
								return 0;
							}
							
						} catch (JSONException e1) {
							e1.printStackTrace();
							return 0;
						}
					}

			} catch (HttpException he) {
				GlobalTool.printLogE(he.toString());
				return 0;
			} catch(IOException e) {
				// IO failures are logged twice, briefly and then with the full stack trace text,
				// before giving 0.
				GlobalTool.printLogE(e.toString());
				// create the print writer
	    	    StringWriter errors = new StringWriter();
	    	    PrintWriter pw = new PrintWriter(errors);
	    	        
	    	    e.printStackTrace(pw);
	    	    String errorInfo = errors.toString();
	    	        
				GlobalTool.printLog("HttpclientError"+errorInfo);
				return 0;
			}
    	return 0;
	}
	
    /**
     * Multipart boundary used by post. Each part starts with BOUNDARY_LINE and the body ends with
     * END_BOUNDARY_LINE, so this string must not occur inside any field value or file content.
     */
    private static final String BOUNDARY = "---------------------------mickzzp-12072566-zzp";
    private static final String BOUNDARY_LINE = "--" + BOUNDARY;
    private static final String END_BOUNDARY_LINE = BOUNDARY_LINE + "--";
    private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data;name=";
    private static final String CR_LN = "\r\n";
    private static final String CONTENT_TYPE = "Content-Type: ";
    /**
     * Fixed Accept and Accept-Language header lines that post writes verbatim.
     */
    private static final String ACCEPT = "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*";
    private static final String ACCEPT_LAN = "Accept-Language: zh-CN";
    /**
     * Chunk size for copying file content onto the socket; it also sets how often progress is
     * logged.
     */
    private static final int OUTPUT_BUFFER_SIZE = 1024;
    
    /**
     * @param url 第一个参数就是你要上传到哪URL
     * @param params 第二个参数就是上传所带的参数 
     * @param parts 第三个参数就是string、文件
     * @param seek 文件开始上传的位置
     * @return  返回值
     * @throws IOException * */
	public static boolean post(String url, Map<String, String> params, UploadPart[] parts, int seek) throws IOException {
		// Content-Length is computed before anything is written because the headers go out first.
		// For each part, the count is its header block plus one CR_LN, which stands for the CR_LN
		// written after its content, and then its content length.
		int length = 0;
		for (UploadPart part : parts) {
			String fileHeader = CONTENT_DISPOSITION + "\"" + part.getFileName() + "\""
					+ ";filename=\"" + part.getName() + "\"" + CR_LN;
			String fileHeader2 = CONTENT_TYPE + part.getContentType() + CR_LN
					+ CR_LN;
			String boundaryMessage = BOUNDARY_LINE + CR_LN + fileHeader + fileHeader2 + CR_LN;
			length += boundaryMessage.getBytes("UTF-8").length;
			// A part with a stream is counted by its file's length and sent from that file;
			// otherwise its byte array is counted and sent.
			if (part.getStream() != null) {
				length += part.getFile().length();
			} else {
				length += part.getBytes().length;
			}
		}
		// Plain fields precede the file parts. Each is a boundary line, a Content-Disposition
		// line, a blank line, then the value and CRLF.
		StringBuilder sb = new StringBuilder();
		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : params.entrySet()) {
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n");
			sb.append(entry.getValue());
			sb.append("\r\n");
		}

		length += sb.toString().getBytes("UTF-8").length;
		length += (END_BOUNDARY_LINE + CR_LN).getBytes().length;
		
		// The first seek bytes of the file are skipped when sending, so they come off the count;
		// e.g. a 5000-byte file with seek 1024 contributes 3976 bytes.
		length -= seek;
		
		length += DATA_LENGTH_MORE;
		
		URL urlObj = new URL(url);
		// Only host, port and path of the URL are used; the request line carries urlObj.getPath(),
		// so a query string is not sent.
		int port = urlObj.getPort() == -1 ? SOCKET_PORT : urlObj.getPort();
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(urlObj.getHost()),
				port), MAX_RESPONSE_TIME);
		socket.setSoTimeout(MAX_RESPONSE_TIME);
		OutputStream os = socket.getOutputStream();
		// The request line and headers are written by hand. The blank line after Host ends the
		// header block, and every byte after it is what the computed Content-Length describes.
		os.write(("POST " + urlObj.getPath() + " HTTP/1.1\r\n").getBytes());
		os.write((ACCEPT + "\r\n").getBytes());
		os.write((ACCEPT_LAN + "\r\n").getBytes());
		os.write(("Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n").getBytes());
		os.write(("Content-Length: " + length + "\r\n").getBytes());
		os.write(("Connection: Keep-Alive" + "\r\n").getBytes());
		os.write(("Host: " + urlObj.getHost() + ":" + port + "\r\n").getBytes());
		os.write(("\r\n").getBytes());
		os.write((sb.toString()).getBytes("UTF-8"));
		for (UploadPart part : parts) {
			String fileHeader = CONTENT_DISPOSITION + "\"" + part.getFileName()
					+ "\"" + ";filename=\"" + part.getName() + "\"" + CR_LN;
			String fileHeader2 = CONTENT_TYPE + part.getContentType() + CR_LN
					+ CR_LN;
			String boundaryMessage = BOUNDARY_LINE + CR_LN + fileHeader
					+ fileHeader2;
			os.write((boundaryMessage).getBytes("UTF-8"));

			if (part.getStream() != null) {
				byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
				int percent = 0;
				// Progress is measured against the whole file and uploaded starts at seek. E.g.
				// resuming at 1024 of a 2048-byte file logs 100% after one full 1024-byte chunk.
				int allCount = (int) part.getFile().length();
				InputStream fileIn = new FileInputStream(part.getFile());
				
				int size = 0;
				// Content is read from a new stream on getFile(), not from the part's stream. skip
				// moves to the resume offset, and the part's stream is only closed afterwards.
				fileIn.skip(seek);
				int uploaded = seek;

				while ((size = fileIn.read(buffer, 0, buffer.length)) != -1) {
					os.write(buffer, 0, size);
					
					uploaded += size;
					percent = uploaded * 100 / allCount;
					GlobalTool.printLogE("has upload:" + percent + "%  " + uploaded + "/" + allCount);
				}
				fileIn.close();
				part.getStream().close();
			} else {
				os.write(part.getBytes(), 0, part.getBytes().length);
			}

			// Closing CRLF of the part, already counted in the length pass.
			os.write((CR_LN).getBytes());
		}
		os.write((END_BOUNDARY_LINE + CR_LN).getBytes());
		os.write(("1234567890").getBytes());

		// Only the first response line, the status line, is read. The call succeeds when it
		// contains "200" anywhere; headers and body are left unread.
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String str = in.readLine();
		if (str.indexOf("200") == -1) {
			return false;
		}
		os.flush();
		os.close();
		in.close();

		socket.close();
		return true;
	}
	
	/**
	 * Builds the upload request from the server's answer and sends it with post, resuming at the
	 * byte offset in range. Any exception, including a non-numeric range, yields false.
	 */
	private static boolean startUploadImage(String uploadIp, String filePath, String fileName, String requestId, 
			String callbackUri, String range, String salAccessKeyId, long size, String bucketName) {
		
		Map<String, String> params = new HashMap<String, String>();
		String objectSha1 = null;
		try {
			objectSha1 = FileHashCollector.computeSha1(filePath);
		} catch (IOException | OutOfMemoryError ex) {
			// the sha1 is sent as null when it can not be computed
		}
		// req_params packs key*value pairs, separated by commas, into one field. E.g. range "1024"
		// ends it with ",range*1024-", and a missing sha1 appears as the text "null".
		params.put("req_params", "userId*" + SyncSettings.getUserId() + ",objectSize*" + size +
				",objectSha1*" + objectSha1 + ",requestId*" + requestId +
				",salAccessKeyId*" + salAccessKeyId +
				",policy*private,callbackUri*" + callbackUri + ",range*" + range + "-");
        
        File file = new File(filePath);
		UploadPart[] parts = { new UploadPart(fileName, file,"file", "application/octet-stream") };// 存放上传得文件
		boolean bRet = true;
		
		try {
			// The upload address is built from the server-given uploadIp, the bucket and the file
			// name, always over plain http.
			bRet = post("http://" + uploadIp + "/bpupload/" + bucketName + "/" + fileName, params, parts, Integer.parseInt(range));
		} catch(Exception ex) {
			// create the print writer
    	    StringWriter errors = new StringWriter();
    	    PrintWriter pw = new PrintWriter(errors);
    	        
    	    ex.printStackTrace(pw);
    	    bRet = false;
		}
		return bRet;
	}
	
}
