/*
 * Reads and writes the game's preferences and deletes the folders the game extracted under its
 * files folder. Every method needs GameActivity.gameActivity to be set.
 */
package com.minelor.engine.utils.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DeviceInfo;

import java.io.File;

/**
 * The game's preferences (named by the activity) and the data folders under its files folder.
 */
public class DataUtils {
	public static SharedPreferences getSharedPreferences() {
		return GameActivity.gameActivity.getSharedPreferences(GameActivity.gameActivity.getSharedPreferenceName(),
				Context.MODE_PRIVATE);
	}

	public static void saveBooleanValue(String key, boolean value) {
		// commit writes synchronously, and its success flag is ignored.
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * Deletes the asset files extracted into the app folder and, with withCaches, the caches folder;
	 * the documents folder is kept.
	 */
	public static void deleteExistingAssetFile(boolean withCaches) {
		File filesDir = GameActivity.gameActivity.getFilesDir();
		deleteFile(new File(filesDir, DeviceInfo.APP_SUB_PATH));
		if (withCaches) {
			deleteFile(new File(filesDir, DeviceInfo.CACHES_SUB_PATH));
		}
	}

	private static void deleteFile(File file) {
		// listFiles returns null for a plain or missing file, which ends the recursion. Children
		// are deleted first because a folder can only be deleted once it is empty; failed deletes
		// are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
