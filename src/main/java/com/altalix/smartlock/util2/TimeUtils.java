/*
 * Formats and parses dates with several SimpleDateFormat patterns. Every method builds a new
 * formatter on each call, and some store it in the static formatter field before using it.
 */
package com.altalix.smartlock.util2;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

	private static SimpleDateFormat formatter = null;
	private static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
	private static String chinesePattern = "yyyy" + "\u5e74" + "MM" + "\u6708" + "dd" + "日" + " HH:mm";

	public static String formatDate(Date date, String pattern) {
		// Null or empty patterns return an empty string rather than reaching SimpleDateFormat.
		if (pattern == null || pattern.isEmpty()) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(date);
	}

	public static String formatNow(String pattern) {
		return formatDate(new Date(), pattern);
	}

	public static String formatChineseNow() {
		return formatNow("yyyy" + "\u5e74" + "MM" + "\u6708" + "dd" + "日" + " HH:mm");
	}

	public static String nowString() {
		return formatNow("yyyyMMddHHmmssSSS");
	}

	public static String getCurrentDate() {
		return formatNow("yyyy-MM-dd");
	}

	public static String getCurrentTime() {
		Date date = new Date();
		formatter = new SimpleDateFormat(dateTimePattern);
		return formatter.format(date);
	}

	public static String toDateTimeString(long millis) {
		Date date = new Date(millis);
		formatter = new SimpleDateFormat(dateTimePattern);
		return formatter.format(date);
	}

	public static String toPickerTimeString(long millis) {
		Date date = new Date(millis);
		formatter = new SimpleDateFormat(chinesePattern);
		return formatter.format(date);
	}

	public static long toMillis(String text) {
		formatter = new SimpleDateFormat(dateTimePattern);
		// On a ParseException the trace is printed and date still holds the current time, so bad
		// text returns now's milliseconds.
		Date date = new Date();
		try {
			date = formatter.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}
}
