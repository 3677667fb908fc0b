/*
 * Pushes a command to a lock connection's connector and turns bytes into lowercase hex text. Both
 * sendMessage overloads end in the byte-array form, which logs the command before writing it.
 */
package com.altalix.smartlock.ble;

import android.content.Context;
import android.util.Log;

import com.altalix.smartlock.util2.StringUtils;

public class BleUtils {

    /**
     * 发送
     * @param cmd
     * @param context
     * @param currentDevice
     */
    public static void sendMessage(byte[] cmd, final Context context, final BleConnection currentDevice) {
        Log.e("TAG", "sendMessage ======= "+StringUtils.toHex(cmd));
        // With no connection the command is dropped after a console message; nothing is written
        // and no exception is raised.
        if (currentDevice != null) {
            BleLockConnector connector = currentDevice.getConnector(context);
            connector.writeBytes(cmd);
        } else {
            System.out.println("currentDevice 为空");
        }
    }

    /**
     * Sends a command given as hex text.
     */
    public static void sendMessage(String cmdHex, final Context context, final BleConnection currentDevice) {
        sendMessage(StringUtils.hexToBytes(cmdHex), context, currentDevice);
    }

    /**
     * 字节转16进制
     *
     * @param b
     * @return
     */
    public static String bytesToHex(byte[] b) {
        String hs = "";
        String stmp = "";
        if (b != null) {
            if (b.length > 0) {
                for (int n = 0; n < b.length; n++) {
                    // Masking with 0XFF maps a negative byte into 0–255, so -1 becomes "ff"; a
                    // value below 16, such as 10, gives "a" and gets a leading 0 to make "0a".
                    stmp = (Integer.toHexString(b[n] & 0XFF));
                    if (stmp.length() < 2) {
                        hs += 0;
                    }
                    hs += stmp;
                }
            } else {
                // Null and empty input both yield null.
                hs = null;
            }
        } else {
            hs = null;
        }
        return hs;
    }

}
