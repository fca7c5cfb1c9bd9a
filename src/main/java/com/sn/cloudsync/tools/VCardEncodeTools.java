/*
 * Encodes text as quoted-printable for vCard fields, hex-escaping every byte rather than only
 * unsafe ones.
 */
package com.sn.cloudsync.tools;

import android.text.TextUtils;

import com.sn.cloudsync.common.DebugLog;

import java.io.UnsupportedEncodingException;

public class VCardEncodeTools {
	public static final String DEFAULTCHARSET = "utf-8";
	/**
	 * Quoted-printable encodes every byte of the string and inserts a soft
	 * line break after every 69 encoded characters.
	 * @param sourceString text to encode
	 * @return the encoded text, or an empty string for empty input
	 */
	public static String encodeQuotedPrintable(String sourceString) {
		if (!TextUtils.isEmpty(sourceString)) {
			final StringBuilder builder = new StringBuilder();
			final byte[] sourceByteArray;
			
			try {
				// Example: "é" in UTF-8 gives bytes C3 A9, encoded as "=C3=A9".
				sourceByteArray = sourceString.getBytes(DEFAULTCHARSET);
			} catch (UnsupportedEncodingException e) {
				// Falls back to the platform charset with the same encoding loop.
				DebugLog.debug("Charset "+ DEFAULTCHARSET + " cannot be used. "
						+ "Try default charset");
				final byte[] defaultbyte = sourceString.getBytes();
				int length = 0;
				for (int i = 0; i < defaultbyte.length; i++) {
					final String hexString = String.format("=%02X", defaultbyte[i]);
					builder.append(hexString);
					length += 3;
					if (length >= 67) {
						builder.append("=\r\n");
						length = 0;
					}
				}
				return builder.toString();
			}
			int length = 0;
			for (int i = 0; i < sourceByteArray.length; i++) {				
				// Formatter prints a negative byte as its unsigned value, so -61 becomes "C3".
				final String hexString = String.format("=%02X", sourceByteArray[i]);
				builder.append(hexString);
				length += 3;
				// Three characters per byte, so the break comes after 23 bytes; input of exactly
				// 23n bytes also ends with a soft break.
				if (length >= 67) {
					builder.append("=\r\n");
					length = 0;
				}
			}
			return builder.toString();
		} else {
			return "";
		}
	}
}
