/*
 * Hashes text with MD5 and spells the 16-byte digest as 32 lowercase hex digits.
 */
package com.milania.newhh.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * Lowercase hex MD5 of the text's UTF-8 bytes.
	 */
	public static String MD5Encode(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Masking gives 0 to 255, so each byte becomes exactly two digits: -1 gives ff, 10
				// gives 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
