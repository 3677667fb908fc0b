/*
 * Application object holding app-wide state: its own instance, the last resumed activity, the
 * package info and a list of open activities. Lifecycle callbacks set the resumed activity, count
 * started activities for isAppActive, and drop destroyed activities from the list. Activities join
 * the list only through addActivity. exit finishes every listed activity, then stops BlueService.
 */
package com.altalix.smartlock.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.util2.CrashHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口: 保存当前界面与已打开的界面, 判断前台和蓝牙服务状态
 */
public class MyApplication extends Application {

	public static MyApplication instance;
	/**
	 * This is the last resumed activity. It is not cleared on pause or stop.
	 */
	public static Activity currentActivity;
	/**
	 * Stays null if the package lookup in onCreate fails.
	 */
	public static PackageInfo appInfo;
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Counts activities between onStart and onStop. When A opens B, B starts before A stops, so
	 * the count goes 1, then 2, then 1 and the app stays active throughout.
	 */
	private int startedCount;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CrashHandler.install();
		try {
			appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
				startedCount++;
			}

			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
				startedCount--;
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}
		});
	}

	/** 是否有界面在前台 */
	public boolean isAppActive() {
		return startedCount > 0;
	}

	public boolean isBleServiceRunning() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (BlueService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAllActivities() {
		// Loops over a copy, so removals during the loop cannot disturb the iteration. The list is
		// emptied afterwards either way.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	/** 退出应用 */
	public void exit() {
		finishAllActivities();
		stopService(new android.content.Intent(this, BlueService.class));
	}
}
