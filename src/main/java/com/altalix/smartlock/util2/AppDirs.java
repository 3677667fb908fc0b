/*
 * Resolves private Log, Head and Update directories through MyApplication.instance.getDir and
 * stores their absolute paths in static fields. initDirs needs MyApplication.instance to be set
 * already. Until initDirs runs, each path field holds an empty string.
 */
package com.altalix.smartlock.util2;

import android.content.Context;

import com.altalix.smartlock.application.MyApplication;

import java.io.File;

public class AppDirs {
	
	public static String appName = Constants.appName;

	public static String logDir = "";
	public static String headDir = "";
	public static String updateDir = "";
	
	public static void initDirs(){


		logDir = MyApplication.instance.getDir("Log", Context.MODE_PRIVATE).getAbsolutePath();
		ensureDir(logDir);

		headDir = MyApplication.instance.getDir("Head", Context.MODE_PRIVATE).getAbsolutePath();
		ensureDir(headDir);

		updateDir = MyApplication.instance.getDir("Update", Context.MODE_PRIVATE).getAbsolutePath();
		ensureDir(updateDir);
	}
	
	public static void ensureDir(String path){
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
}
