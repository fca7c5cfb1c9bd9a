/*
 * Encrypts bytes with a key derived from a password and turns the result into hex text. encrypt
 * builds the key from the password and passes the salt and iteration count as cipher parameters.
 * Decryption therefore needs the same password, salt and count. byte2hex renders the ciphertext as
 * text.
 */
package com.sn.cloudsync.tools;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of the sign-in data parameter.
 */
public class PBECoder {
	private static final String ALGORITHM = "PBEWithMD5AndDES";
	/**
	 * Part of the key derivation, so changing it changes every ciphertext.
	 */
	private static final int ITERATION_COUNT = 100;

	/** Fixed 8-byte salt shared with the server. */
	public static final byte[] salt = { 0x53, 0x4e, 0x43, 0x6c, 0x6f, 0x75, 0x64, 0x31 };

	public static byte[] encrypt(byte[] data, String password, byte[] salt) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM)
				.generateSecret(new PBEKeySpec(password.toCharArray()));
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, ITERATION_COUNT));
		return cipher.doFinal(data);
	}

	/** Upper-case hex, two digits a byte. */
	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// The mask keeps a negative byte from sign-extending, so the bytes 0x0A and -1 give
			// "0AFF".
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
