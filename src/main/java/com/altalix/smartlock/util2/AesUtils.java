/*
 * Encrypts and decrypts 16-byte blocks with AES/ECB/NoPadding, taking and returning hex strings.
 * encrypt pads a hex string to 32 digits, decodes it, encrypts it and re-encodes the result as
 * upper-case hex. decrypt reverses this. The key string's bytes are used directly as the AES key,
 * so their count must be a valid AES key length such as 16.
 */
package com.altalix.smartlock.util2;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {


	public static String encrypt(String key,String data) throws InvalidKeyException,NoSuchAlgorithmException, BadPaddingException,IllegalBlockSizeException, NoSuchPaddingException { //加密
		// Padding only lengthens the string, so "1234" becomes "1234" plus 28 'F' digits, which is
		// 16 bytes. Longer input is kept as is, and NoPadding makes doFinal throw
		// IllegalBlockSizeException unless the decoded length is a multiple of 16.
		data = StringUtils.padRight(data, 32, "F");;
		byte[] result = aesEncrypt(key.getBytes(),StringUtils.hexToBytes(data));
		return bytesToHex(result);
	}

	public static String decrypt(String key,String data) throws NoSuchAlgorithmException, NoSuchPaddingException,InvalidKeyException, IllegalBlockSizeException, BadPaddingException { //解密

		Log.e("TAG", "11111111====="+data.getBytes());
		Log.e("TAG", "22222222====="+hexToBytes(data));
		byte[] result = aesDecrypt(key.getBytes(),hexToBytes(data));
		return StringUtils.bytesToAsciiHex(result);
	}
	
	
	
	public static String encryptText(String key,String str) throws InvalidKeyException,NoSuchAlgorithmException, BadPaddingException,IllegalBlockSizeException, NoSuchPaddingException { //加密
		str = StringUtils.padRight(str, 32, "F");;
		// The padded text is encrypted as its default-charset bytes, not decoded as hex, so 32
		// one-byte characters form two AES blocks.
		byte[] result = aesEncrypt(key.getBytes(),str.getBytes());
		return bytesToHex(result);
	}
	
	
	private static byte[] aesEncrypt(byte[] keyBytes,byte[] content) throws InvalidKeyException,NoSuchAlgorithmException, BadPaddingException,IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");// 创建密码器
		cipher.init(Cipher.ENCRYPT_MODE, key);// 初始化
		byte[] result = cipher.doFinal(content);
		return result; // 加密
	}

	private static byte[] aesDecrypt(byte[] keyBytes, byte[] content) throws NoSuchAlgorithmException, NoSuchPaddingException,InvalidKeyException, IllegalBlockSizeException, BadPaddingException { //解密

		 SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); // 创建密码器
		cipher.init(Cipher.DECRYPT_MODE, key); // 初始化
		byte[] result = cipher.doFinal(content);
		return result; // 解密
	}
	
	
	/**
	 * An odd trailing digit is ignored, and a non-hex pair throws NumberFormatException; "80"
	 * parses to 128, which byteValue narrows to -128.
	 */
	public static byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			String substr = str.substring(i * 2, i * 2 + 2);
			bytes[i] = Integer.valueOf(substr, 16).byteValue();
		}
		return bytes;
	}
	
	private static final String HEX = "0123456789ABCDEF";
	public static String bytesToHex(byte[] raw) {
		if (raw == null) {
			return "";
		}
		final StringBuffer hex = new StringBuffer(2 * raw.length);
		for (int i = 0; i < raw.length; i++) {
			appendHexByte(hex, raw[i]);
		}
		return hex.toString();
	}
	
	private static void appendHexByte(StringBuffer sb, byte b) {
		// Masking after the shift removes sign extension, so byte -1 gives "FF".
		sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
	}
	
	
	
}
