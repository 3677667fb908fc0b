/*
 * Converts between bytes and Base64 text with no line breaks; decode makes its String from the
 * bytes with the platform's default charset.
 */
package com.altalix.smartlock.util2;

import android.util.Base64;

/**
 * Base64 编码/解码
 */
public class ByteConverter {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decode(char[] data) {
		return new String(Base64.decode(new String(data), Base64.NO_WRAP));
	}
}
