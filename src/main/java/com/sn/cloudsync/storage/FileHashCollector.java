/*
 * Turns a list of file-path maps into image attachments, and then into hash records. scanFiles
 * reads the "fname" of each map, runs computeMd5 on that file and appends a FileAttachment to the
 * static fileList through addFileItem. buildHashResults then walks fileList, hashes each file with
 * computeSha1 and toHex, and adds one ContactItem per distinct SHA-1 to the static resultList.
 * Both lists are static, so every instance shares them until clearFileLists empties and nulls
 * them. scanFiles, or another addFileItem call, has to run before buildHashResults, which reads
 * fileList without a null check.
 */
package com.sn.cloudsync.storage;

import android.content.Context;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.FileAttachment;
import com.sn.cloudsync.tools.GlobalTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects image files and computes their hashes.
 */
public class FileHashCollector {
    /**
     * Each element is cast to a Map in scanFiles and must hold its path under the key "fname".
     */
    private ArrayList fileMaps;
    /**
     * ContactItem records from buildHashResults; created on first use and kept across calls until
     * clearFileLists.
     */
    public static List resultList;
    /**
     * Attachments appended through addFileItem and read by index in buildHashResults.
     */
    public static List fileList;

    public FileHashCollector (Context context, ArrayList lstFileMaps) {
        super();
        fileMaps =lstFileMaps;
    }

    /**
     * 读取文件并生成SHA1的哈希值
     */
    public static String computeSha1(String srcfile) throws IOException {
        byte[] sha1 = null;
        File curfile = new File(srcfile);
        // The stream is opened outside the try, so a missing file throws before any hashing
        // starts.
        FileInputStream fis = new FileInputStream(curfile);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // A 10 MB buffer means a 25 MB file needs at least three reads; the OutOfMemoryError
            // catch below passes a failed allocation on to the caller.
            byte[] buffer = new byte[1024 * 1024 * 10];
            int read;
            while ( (read = fis.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            sha1 = md.digest();
        } catch (NoSuchAlgorithmException e) {
        }catch(OutOfMemoryError e) {
            throw e;
        } finally{
            fis.close();
        }
        // sha1 stays null only when SHA-1 is unavailable, so the caller gets null instead of an
        // exception; a 20-byte digest becomes 40 hex characters.
        if (null != sha1) {
            return toHex(sha1);
        }
        return null;
    }

    /*
     * 把byte转化成16进制的形式
     */

    public static String toHex(byte[] buffer) {
        // The capacity is only a starting size; the output has two characters per byte.
        StringBuffer builder = new StringBuffer(buffer.length);
        for (byte ch : buffer) {
            // Masking with 0xFF maps a negative byte into 0..255, e.g. -1 gives "ff"; values below
            // 16, such as 10 giving "a", get a leading zero to become "0a".
            String hexstr = Integer.toHexString(ch & 0xFF);
            if(hexstr.length()==1){
                builder.append("0").append(hexstr);
            }else {
                builder.append(hexstr);
            }
        }
        return builder.toString();
    }

    public static void addFileItem(FileAttachment photoitem) {
        // The list is created lazily, so the first item after clearFileLists starts a new list.
        if (null == fileList) {
            createFileList();
        }
        if (null != fileList) {
            fileList.add(photoitem);
        }
    }

    /*
     * 获取MD5哈希值
     */
    public static byte[] computeMd5(File file) throws IOException, 
    NoSuchAlgorithmException {
        byte[] digest = null;
        DigestInputStream digestInputStream = null;
        FileInputStream fis = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            digestInputStream = new DigestInputStream(fis, md5);
            // The total comes from available() once and is read through the DigestInputStream in
            // 4096-byte chunks with a smaller last chunk: 10000 bytes give 4096, 4096 and 1808.
            // For an exact multiple such as 8192, a final zero-length read ends the loop; an empty
            // file gives one zero-length read and the digest of no data.
            int length = fis.available();
            int rlen = 0;
            boolean more = true;
            while (more) {
                byte[] buf;
                if ((length - rlen) < 4096) {
                    buf = new byte[length - rlen];
                    more = false;
                } else {
                    buf = new byte[4096];
                }
                digestInputStream.read(buf, 0, buf.length);
                if (!more) {
                    rlen += (length - rlen);
                } else {
                    rlen += 4096;
                }
            }
            fis.close();
            digestInputStream.close();
            // The digest is taken from md5 itself because the DigestInputStream updated it during
            // the reads.
            digest = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            // Both failures are rethrown wrapped in a new exception of the same type, with the
            // original as its cause.
            throw new NoSuchAlgorithmException(e);
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return digest;
    }

    /**
     * Each call replaces fileList with a new empty list, dropping items already collected.
     */
    public static List createFileList() {
        fileList = new ArrayList();
        return fileList;
    }




    /**
     * Clearing before nulling also empties the list for any code still holding the old reference.
     */
    public static void clearFileLists() {
        if (fileList != null) {
            fileList.clear();
            fileList = null;
        }
        if (resultList != null) {
            resultList.clear();
            resultList = null;
        }
    }

    public void scanFiles(){
    	for(Map fileitem:(ArrayList<Map>) fileMaps){
    		String fname = (String)fileitem.get("fname");
    		FileAttachment attachment = new FileAttachment();
    		File file = new File(fname);
    		// Failures here are only logged; the attachment is still built and added below.
    		try {
               computeMd5(file);
           } catch (NoSuchAlgorithmException e) {
        	   GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
               GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
           } catch (IOException e) {
        	   GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
               GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
           }
    		attachment.filePath = fname;
    		attachment.contentType = "img";
    		 addFileItem(attachment);
    	}
    }
    
    public void buildHashResults() {
        List hashList = new ArrayList();
        for(int i=0;i<fileList.size();i++){
        	StringBuffer sb = new StringBuffer();
        	ContactItem record = new ContactItem();
        	String fileitem = ((FileAttachment) fileList.get(i)).filePath;
        	// Paths containing "photo_filling_item" produce no record.
        	if(fileitem.contains("photo_filling_item")){
        		continue;
        	}
			File file = new File(fileitem);
        	String sha1 = null;
        	try {
				sha1 = computeSha1(file.getPath());
			} catch (IOException e) {
				GlobalTool.printLog(" ExceptionFileName : " + Thread.currentThread().getStackTrace()[2].getFileName());
		        GlobalTool.printLog(" ExceptionLineNum : " + Thread.currentThread().getStackTrace()[2].getLineNumber());
				sha1 = null;
			}
			// A file whose SHA-1 cannot be computed is left out; the record carries the hash as
			// displayName and the attachment's vCard text as phoneNumber.
			if (sha1 != null)
			{
				StringBuffer appendStringBuffer = sb.append(((FileAttachment) fileList.get(i)).toVCard());
				record.displayName = sha1;
				// hashList is local to this call, so two copies of the same image give one record,
				// the first in fileList order.
				if (!hashList.contains(record.displayName))
				{
					hashList.add(record.displayName);	
					record.syncType = 0;
					record.phoneNumber = appendStringBuffer.toString(); 
					if (null == resultList)
					{
						resultList = new ArrayList();
					}
					if (null != resultList)
					{
						if(!resultList.contains(record))
						{
							resultList.add(record);
						}
					}
				}	
			}
        }
    }
}
