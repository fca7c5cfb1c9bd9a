/*
 * Holds a file path and content type and renders them as a VERSION 2.1 vCard-style block,
 * inserting both values unescaped.
 */
package com.sn.cloudsync.common;

public class FileAttachment {

	public String filePath;
	public String contentType;

	public final StringBuffer toVCard() {
		StringBuffer sb = new StringBuffer();
		sb.append("BEGIN:VCARD\n");
		sb.append("VERSION:2.1\n");
		sb.append("FILEPATH:" + filePath + "\n");
		sb.append("CONTENTTYPE:" + contentType + "\n");
		sb.append("END:VCARD\n");
		return sb;
	}
}
