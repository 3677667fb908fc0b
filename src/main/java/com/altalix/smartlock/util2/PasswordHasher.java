/*
 * Computes lowercase hex MD5 digests of strings encoded as UTF-8. hash digests '@' + str + '#',
 * while md5 digests the input as is. Both return an empty string if MD5 or UTF-8 is unavailable.
 */
package com.altalix.smartlock.util2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHasher {
    public static String hash(String str) {
        String str2 = "";
        try {
            String str3 = "@";
            // Example: input abc is digested as the five characters @abc#. A null input becomes
            // @null# through string concatenation.
            str3 = str3 + str + "#";
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str3.getBytes("UTF-8"));
            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // The & 255 turns a signed byte such as -1 into 255 ("ff"). toHexString drops
                // leading zeros, so 0x0a gives "a"; the prepended "0" keeps each byte at two
                // chars, 32 in all.
                if (Integer.toHexString(digest[i] & 255).length() == 1) {
                    stringBuffer.append("0").append(Integer.toHexString(digest[i] & 255));
                } else {
                    stringBuffer.append(Integer.toHexString(digest[i] & 255));
                }
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return str2;
        } catch (UnsupportedEncodingException e2) {
            return str2;
        }
    }


    public static String md5(String str) {
        String str2 = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // Unlike in hash, a null str throws NullPointerException here instead of returning "".
            instance.update(str.getBytes("UTF-8"));
            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                if (Integer.toHexString(digest[i] & 255).length() == 1) {
                    stringBuffer.append("0").append(Integer.toHexString(digest[i] & 255));
                } else {
                    stringBuffer.append(Integer.toHexString(digest[i] & 255));
                }
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return str2;
        } catch (UnsupportedEncodingException e2) {
            return str2;
        }
    }
}
