/*
 * dip2px scales by the display density and rounds half up; for example, 9 dp at density 1.5 gives
 * 13.5 + 0.5 = 14 px. The other two methods return Build fields.
 */
package com.altalix.smartlock.util2;

import android.content.Context;
import android.os.Build;

public class DensityUtils {

	// dp 转 px
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 手机型号
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	// 设备序列号
	public static String getDeviceSerial() {
		return Build.SERIAL;
	}
}
