/*
 * Each key names its own preferences file, which holds one firstRun flag. isFirstRun reads true
 * until saveFlag writes false; commit writes the change before it returns.
 */
package com.altalix.smartlock.util2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	public static boolean isFirstRun(Activity activity, String key) {
		SharedPreferences prefs = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		boolean isFirst = prefs.getBoolean("firstRun", true);
		return isFirst;
	}

	public static void saveFlag(Activity activity, String key) {
		SharedPreferences prefs = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstRun", false);
		editor.commit();
	}
}
