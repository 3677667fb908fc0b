/*
 * Reads a file through MD5 in 1 KB chunks and returns the digest as 32 upper-case hex digits. Any
 * exception, such as a missing file, gives null.
 */
package com.altalix.smartlock.util2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

	public static String fileMd5(String filePath) {
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		try {
			InputStream in = new FileInputStream(filePath);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while ((numRead = in.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			in.close();
			return toHex(md5.digest());
		} catch (Exception e) {
			System.out.println("error");
			return null;
		}
	}

	private static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static String toHex(byte[] bytes) {

		StringBuilder ret = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is written first; masking drops the sign, so the byte -1 (0xFF)
			// gives "FF".
			ret.append(hexDigits[(bytes[i] & 0xF0) >>> 4]);
			ret.append(hexDigits[bytes[i] & 0x0F]);
		}
		return ret.toString();
	}

}
