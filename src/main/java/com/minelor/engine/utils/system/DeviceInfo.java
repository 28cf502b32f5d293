/*
 * Holds path strings that are filled in elsewhere, and reads the screen metrics and the device's
 * ANDROID_ID through the running GameActivity, which must already exist.
 */
package com.minelor.engine.utils.system;

import android.provider.Settings;
import android.util.DisplayMetrics;

import com.minelor.engine.GameActivity;

/**
 * The game's paths, set by the launcher activity, and the screen of the running game activity.
 * The engine lays out in points, so a point is density pixels wide on both axes.
 */
public class DeviceInfo {
	public static String APP_SUB_PATH = "";
	public static String DOC_SUB_PATH = "";
	public static String CACHES_SUB_PATH = "";
	public static String OBB_FILE_PATH = "";

	private static DisplayMetrics getMetrics() {
		return GameActivity.gameActivity.getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	/**
	 * Both scales are the display density, so a screen 1080 pixels wide at density 3.0 is 360
	 * points wide.
	 */
	public static float getWidthScale() {
		return getMetrics().density;
	}

	public static float getHeightScale() {
		return getMetrics().density;
	}

	/**
	 * Reads Settings.Secure.ANDROID_ID through the activity's content resolver.
	 */
	public static String getUDIDExt() {
		return Settings.Secure.getString(GameActivity.gameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
