/*
 * Debounces repeated clicks on the same id and reports whether GPS or network location is enabled.
 * isFastClick keeps the last accepted id and time in static fields shared across the whole
 * process. A repeat of that id inside the window is rejected and does not update them, so the
 * window runs from the last accepted click.
 */
package com.altalix.smartlock.util2;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

public class ClickUtils {
    private static long lastClickTime = 0;
    private static long intervalMillis = 7000;
    private static int lastClickId = -1;

    public static boolean isFastClick(int id) {
        return isFastClick(id, intervalMillis);
    }

    /**
     *
     短时间内按钮多次触发
     * @param intervalMillis 间隔时间毫秒，小于该值为快速点击
     * @return true, 快速点击
     */
    public static boolean isFastClick(int id, long intervalMillis) {
        long curClickTime = System.currentTimeMillis();
        long timeDiff = curClickTime - lastClickTime;
        // The lastClickTime > 0 check makes the first call always pass. Example: id 5 accepted at
        // t=1000; id 5 at t=4000 gives a diff of 3000 < 7000, so it returns true; any other id is
        // accepted and becomes the new last id.
        if (lastClickId == id && lastClickTime > 0 && timeDiff < intervalMillis) {
            String ndm = "短时间内按钮多次触发";
            Log.i("isFastDoubleClick", ndm);
            return true;
        }

        lastClickTime = curClickTime;
        lastClickId = id;
        return false;
    }



    /**
     * 检查定位服务是否打开
     */
    public static final boolean isAvailable(Context context) {
        LocationManager locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isNetworkEnabled || isGPSEnabled) {
            return true;
        }else{

            return false;
        }
    }
}
