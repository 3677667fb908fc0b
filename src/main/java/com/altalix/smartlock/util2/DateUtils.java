/*
 * Works with dates held as strings. It can move a yyyy-MM-dd date back by a number of days, and
 * split the gap between two "yyyy-MM-dd HH:mm:ss" times into days, hours and minutes. It can also
 * parse yyyyMMddHHmm into epoch milliseconds. getTimeDiff and toTimestamp report parse failures as
 * -1 values.
 */
package com.altalix.smartlock.util2;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static String getDateBefore(String date, int day) {
		// Reads fixed positions 0-4, 5-7 and 8-10 without checking the separators, so the input
		// needs at least ten characters.
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(5, 7));
		int dayOfMonth = Integer.parseInt(date.substring(8, 10));
		Calendar minusDay = Calendar.getInstance();
		// Calendar months are zero-based. A negative offset rolls across month ends, so day 1
		// minus one day gives the previous month's last day, and a negative day moves forward.
		minusDay.set(year, month - 1, dayOfMonth);
		minusDay.add(Calendar.DAY_OF_MONTH, -day);
		Date newDate = minusDay.getTime();
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
		return dft.format(newDate);
	}

// 返回两日期之间有多少天,小时,分钟---传过来的格式："yyyy-MM-dd HH:mm:ss"
	
	// 介绍：日期date1与时间date2   相差多少天、小时、分钟
	public static int[] getTimeDiff(String date1, String date2) {
		int[] dateInfo = new int[3];
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Date d1 = dateFormat.parse(date1);
			Date d2 = dateFormat.parse(date2);
			// 毫秒ms
			long diff = d1.getTime() - d2.getTime();

			// Each unit is the remainder left after the larger unit, truncated toward zero, and
			// signs are dropped below; 90061000 ms gives 1 day, 1 hour, 1 minute.
			long diffMinutes = diff / (60 * 1000) % 60; // 分钟
			long diffHours = diff / (60 * 60 * 1000) % 24; // 小时
			long diffDays = diff / (24 * 60 * 60 * 1000); // 天数

			dateInfo[0] = (int) Math.abs(diffDays);// 相差多少天
			dateInfo[1] = (int) Math.abs(diffHours);// 相差多少小时
			dateInfo[2] = (int) Math.abs(diffMinutes);// 相差多少分钟
			
			Log.i(Constants.TAG, "--------" + diffDays + "天" + diffHours + "小时" + diffMinutes + "分");
		} catch (Exception e) {
			e.printStackTrace();
			dateInfo = new int[] { -1, -1, -1 };
		}
		return dateInfo;
	}

	/**
	 * yyyyMMddHHmm
	 */
	public static Long toTimestamp(String date) {
		Long time = -1l;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			Date d = sdf.parse(date);
			time = d.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

}
