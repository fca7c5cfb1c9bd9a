/*
 * Small stateless helpers for a download path, input format checks and reading streams or files
 * fully into memory. The stream readers read to end of input and close the stream they were given.
 */
package com.sn.cloudsync.tools;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IOTool {
	/**
	 * Returns the path of the apk file in <root>/download, creating the folder if needed. When
	 * external storage is not mounted it returns null and sends message 35 to mHandler.
	 */
	public static String getSavePath(Handler mHandler){
  	   String fileName = null; 
  	//获得sd卡路径
       if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
           String path = Environment.getExternalStorageDirectory() + "/";
           String str = path + "download";
           GlobalTool.checkAndCreateDirectory(str);
           fileName = str + "/" + "SNCloudsyncphoneclient.apk";
       }else{
    	   //如果SD卡没有挂载，提醒用户  SD卡无效
           mHandler.sendEmptyMessage(35);
       }
       return fileName;
  }
  
  public static boolean isEmail(String str){  
	    String str_check="^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";  
	    Pattern pt=Pattern.compile(str_check);  
	    Matcher mt=pt.matcher(str);  
	    boolean bn=mt.matches();
	    // Strings that fail the pattern are still accepted when they end with the hard-coded
	    // domain suffix, e.g. with a local part of digits only.
	    if (!bn) {
	    	if(str.endsWith("@qq.com")){
		    	return true;
		    }
		}
	    return bn;  
	 }  
  
  public static boolean isQQ(String qq){
	  // Accepts a non-empty string of digits whose first digit is not 0, e.g. "10001" but not
	  // "0123" or "".
	  String check = "^[1-9]*[1-9][0-9]*$";
	  Pattern pt = Pattern.compile(check);
	  Matcher mt = pt.matcher(qq);
	  boolean bn = mt.matches();
	  return bn;
  }
  
  /**
	 * 输出流
	 * @param   in   输入流
	 * @return buffer  字节缓冲流 
	 * @throws IOException 
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		// Reads to end of stream in 1024-byte chunks and closes in, so the caller cannot reuse it.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while(-1 != (len = in.read(buffer))) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
	
	/**
	 * 读取输入流并转换成String
	 * @param is  输入流 
	 * @return 字符串
	 * @throws IOException 
	 */
	public static String readStreamToString(InputStream is) throws IOException {
		byte[] buffer = new byte[1024];
		int len = -1;
		//字节缓冲流保存输入流的字节
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while(-1 != (len = is.read(buffer))) {
			byteArrayOutputStream.write(buffer, 0, len);
		}
		is.close();
		//将字节缓冲流转换成String字符串
		String s = byteArrayOutputStream.toString();
		byteArrayOutputStream.close();
		return s;
	}
	
	/**
	 * 读取xml文件   
	 * @param targetFile  xml文件 
	 * @return 字符串
	 * @throws IOException 
	 */
	public static String readXMLFile(File targetFile) throws IOException {
    	// Reads the whole file as UTF-8 text in 4096-char chunks; the loop ends when read returns
    	// -1 at end of file.
    	BufferedReader fileread = new BufferedReader(new InputStreamReader(new FileInputStream(targetFile),"utf-8"));
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int readRet = -1;
		while ((readRet = fileread.read(buffer)) > 0) {
			sb.append(buffer, 0, readRet);
		}
		String result = sb.toString();
		
        if (fileread != null) {
            fileread.close();
            fileread = null;
        }
		return result;
    }
	
	
	/**
	 * 转换String 成byte数组 。 
	 * @param   str   字符串
	 * @return 字节数组，字符串为空时返回null
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] string2Byte(String str) throws UnsupportedEncodingException {

		// Null and empty strings both give null rather than an empty array.
		if (!TextUtils.isEmpty(str)) {
			return str.getBytes("utf-8");
		}
		return null;
	}
}
