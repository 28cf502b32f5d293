/*
 * Keeps one Activity in a static field, and other code reads it to get the application context or
 * the files directory. setMainActivity must be called first. Until then, both getters log an error
 * and return null.
 */
package com.minelor.googleplay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GameAppInfo {
	private static final String TAG = "Facebook";
	private static Activity main_activity = null; 

	public static void setMainActivity(Activity main) {
		main_activity = main;
	}

	public static Context getAppContext() {
		if (main_activity != null) {
			return main_activity.getApplicationContext();
		} else {
			Log.e(TAG, "please set main activity before call this method!");
			return null;
		}

	}

	public static String getAppDir() {
		String dir = null;
		if (main_activity != null) {
			dir = main_activity.getFilesDir().getAbsolutePath();
		} else {
			Log.e(TAG, "please set main activity before call this method!");
		}
		return dir;
	}

	/**
	 * Returns the stored Activity without any null check, so callers such as GooglePlayInterface
	 * fail on a null result if it was never set.
	 */
	public static Activity getMainActivity() {
		return main_activity;
	}
}
