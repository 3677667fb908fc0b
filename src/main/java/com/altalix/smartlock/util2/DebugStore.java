/*
 * Writes tagged messages at error level through android.util.Log, but only while debugEnabled is
 * true.
 */
package com.altalix.smartlock.util2;

import android.util.Log;

public class DebugStore {
	
	public static String logTag = "gxm";
	public static boolean debugEnabled = true;
	
	public static void put(String msgFlag, String msg) {
		if (debugEnabled) {
			Log.e(logTag, msgFlag + "------" + msg);
		}
	}
}
