/*
 * Holds one SMS and renders it as a VERSION 2.1 vCard-style block.
 */
package com.sn.cloudsync.common;

import com.sn.cloudsync.tools.VCardEncodeTools;

public class SmsMessage {

	public int messageId;
	public String address;
	public String body;
	public long time;
	public int type;

	public StringBuffer toVCard() {
		StringBuffer sb = new StringBuffer();
		sb.append("BEGIN:VCARD\n");
		sb.append("VERSION:2.1\n");
		sb.append("ADDRESS_VCARD:" + address + "\n");
		sb.append("TIME:" + time + "\n");
		sb.append("TYPE:" + type + "\n");
		// Only the body is quoted-printable encoded, between BEGIN:BODY: and END:BODY markers; the
		// other fields are written raw.
		sb.append("BEGIN:BODY:"
				+ VCardEncodeTools.encodeQuotedPrintable(body) + "END:BODY\n");

		sb.append("END:VCARD\n");
		return sb;
	}
}
