/*
 * Converts between bytes and hex, pads strings, masks the middle of a string, and derives a
 * 16-digit key from the MD5 of a string.
 */
package com.altalix.smartlock.util2;

import android.util.Log;

public class StringUtils {

	/**
	 * Output is upper case, unlike bytesToHex and toHex, which come from Integer.toHexString and
	 * are lower case.
	 */
	public static String bytesToAsciiHex(byte[] bytArray) {
		byte[] bytHex = new byte[2 * bytArray.length];
		for (int i = 0; i < bytArray.length; i++) {
			bytHex[2 * i] = hexDigits[(bytArray[i] >> 4) & 0xF];
			bytHex[2 * i + 1] = hexDigits[bytArray[i] & 0xF];
		}
		String strHex = new String(bytHex);
		return strHex;
	}

	private final static byte[] hexDigits = "0123456789ABCDEF".getBytes();
	private static int hex2num(char c) {
		// Nothing is validated: any character from 'a' upward is read as a lower-case digit and
		// masked to four bits, so bad characters give a value, not an error.
		if (c >= 'a') {
			return ((c - 'a') + 10) & 0x0F;
		}
		if (c >= 'A') {
			return ((c - 'A') + 10) & 0x0F;
		} else {
			return (c - '0') & 0x0F;
		}
	}

	public static byte[] hexToBytes(String strHex) {
		int nHexLen = strHex.length();
		byte[] bHex = new byte[nHexLen / 2];
		for (int i = 0, j = 0; j < bHex.length; j++) {
			// High nibble first: "A5" gives (10<<4)|5 = 165, stored as byte -91; an odd final
			// character is ignored.
			bHex[j] = (byte) ((hex2num(strHex.charAt(i++)) << 4) | (hex2num(strHex.charAt(i++))));
		}
		bytesToAsciiHex(bHex);
		return bHex;
	}

	// 数组转换成十六进制字符串
	public static String bytesToHex(byte[] byteArray) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			sb.append(byteToHexPadded(byteArray[i]));
		}
		return sb.toString();
	}

	// convert byte to hex value, padding 1 leading 0 if necessary
	public static String byteToHexPadded(byte b) {
		String toHex = Integer.toHexString(b & 0xff);
		if (toHex.length() == 1) {
			toHex = "0" + toHex;
		}
		return toHex;
	}

	public static String padRight(String s, int n, String c) {
		if(s.length() < n){
			// A multi-character c can overshoot n: padRight("ab", 5, "xy") gives "abxyxy".
			while(s.length() < n){
				StringBuffer sb = new StringBuffer();
				sb.append(s).append(c);
				s = sb.toString();
			}
			return s;
		}else{
			return s;
		}
	}

	public static String padLeft(String s, int n, String c) {
		if(s.length() < n){
			while(s.length() < n){
				StringBuffer sb = new StringBuffer();
				sb.append(c).append(s);
				s = sb.toString();
			}
			return s;
		}else{
			return s;
		}
	}

	public static String mask(String str,String mask){
		// Keeps the first three and last four characters, so str needs at least seven;
		// "abcdefghijk" with "*" gives "abc****hijk".
		String mStr=mask+mask+mask+mask;
		return str.substring(0,3)+mStr+str.substring(str.length()-4,str.length());
	}
	
	public static String byteToHex(byte b) {
		String hex = Integer.toHexString(b & 0xFF);
		if (hex.length() == 1) {
			hex = '0' + hex;
		}
		return hex;
	}

	public static String toHex(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input returns null, not an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	// 字符串的字节转换成十六进制字符串
	public static String toHex(String str) {
		return bytesToHex(str.getBytes());
	}

	/**
	 * 根据原始字符串的MD5生成16位令牌：每个字节加0x73后取低两位十六进制
	 * @param orignalCode	原始字符串
	 * @return
	 */
	public static String deriveKey(String orignalCode) {
		
		String temp = "";
		String d_md5 = PasswordHasher.md5(orignalCode);
		Log.e(Constants.TAG, "md5-------"+d_md5);
		long sum = -1;
		
		// 0x73 is 115. Each sum is at least 0x73, so it has two or three hex digits. Keeping only
		// the last two makes this addition modulo 256; digest pair "A0" gives 160+115=275=0x113,
		// and the key gets "13".
		long sum2er = Long.valueOf("73", 16);
		for(int i=0;i<d_md5.length();i++){
			if(i%2 == 0){
				sum = Long.valueOf(d_md5.substring(i,i+2), 16);
				sum += sum2er;
				String l = Long.toHexString(sum).toUpperCase();
				if(l.length() > 2){
					l = l.substring(l.length()-2,l.length());
				}
				temp += l;
			}
		}
		
		// The 16 kept digits come from the first eight digest bytes.
		return temp.substring(0, 16);
	}
	
}
