/*
 * Static helpers that read and write booleans, ints and strings in one private SharedPreferences
 * file named by Constants.PREFERENCE_NAME. Each call looks the file up again from the given
 * context. Writes go through commit(), which saves synchronously on the calling thread, and its
 * success flag is dropped.
 */
package com.altalix.smartlock.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altalix.smartlock.util2.Constants;

public class PreferenceUtils {
    /**
     * This field is static and not final, so reassigning it redirects every later read and write
     * to another file.
     */
    static String preferenceName= Constants.PREFERENCE_NAME;


    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defaultValue when the key is absent. A key stored under another type throws
     * ClassCastException instead.
     */
    public static boolean getBoolean2(Context context, String strFlag, boolean defaultValue) {

        SharedPreferences mySharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return mySharedPreferences.getBoolean(strFlag, defaultValue);
    }

    /**
     * Removing a key that is not present leaves the stored values unchanged.
     */
    public static void remove(Context context, String key){
        SharedPreferences mySharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
    /**
     * Like the other getters, this falls back to defaultValue only when the key is missing, not
     * when the stored value has another type.
     */
    public static int getInt2(Context context, String strFlag, int defaultValue) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return mySharedPreferences.getInt(strFlag, defaultValue);
    }

    public static String getString2(Context context, String strFlag, String defaultValue) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return mySharedPreferences.getString(strFlag, defaultValue);
    }


}
