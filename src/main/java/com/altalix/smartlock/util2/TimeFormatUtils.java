/*
 * Formats epoch milliseconds with a caller-supplied SimpleDateFormat pattern in the default time
 * zone and locale.
 */
package com.altalix.smartlock.util2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatUtils {

	// 指定时间格式
	public static String format(long timeMillis, String pattern) {
		Date date = new Date(timeMillis);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(date);
	}
}
