/*
 * Converts a string to hex. It takes the string's platform-default-charset bytes, passes them
 * through ByteConverter encode then decode, applies StringUtils.toHex, logs the result and returns
 * it.
 */
package com.altalix.smartlock.util2;

import android.util.Log;

public class HexUtils {

    public static String stringToHex(String str) {
        String str2= ByteConverter.decode(ByteConverter.encode(str.getBytes()).toCharArray());
        String str3=StringUtils.toHex(str2);
        Log.e(Constants.TAG,"name2Hex--str---------"+str3);
        return str3;
    }

}
