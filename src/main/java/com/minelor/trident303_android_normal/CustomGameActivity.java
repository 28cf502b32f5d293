/*
 * Serves as the game's activity. Before handing over to GameActivity.onCreate, it fills
 * engine-wide static settings from string resources: app and game names, storage sub paths, the
 * expected expansion-file path, and analytics and market SDK keys. On KitKat and later it also
 * requests a title-less full-screen window. After super.onCreate it sends a Flurry event if the
 * expansion file is missing. On the first launch after install, it writes a marker file and
 * deletes existing asset files through DataUtils.
 */
package com.minelor.trident303_android_normal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.minelor.engine.GameActivity;
import com.minelor.engine.flurry.FlurryEvent;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.system.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;

public class CustomGameActivity extends GameActivity {

	private static final String TAG = "CustomGameActivity";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		gameActivity = this;
		GameActivity.APP_NAME = getString(R.string.app_name);
		GameActivity.Game_Name = getString(R.string.game_name);
		
		DeviceInfo.APP_SUB_PATH = getString(R.string.APP_SUB_PATH);
		DeviceInfo.DOC_SUB_PATH = getString(R.string.DOC_SUB_PATH);
		DeviceInfo.CACHES_SUB_PATH = getString(R.string.CACHES_SUB_PATH);
		 try {
		 // For example, version code 12 and package a.b give "<external
		 // storage>/Android/obb/a.b/main.12.a.b.obb". If any exception is thrown, OBB_FILE_PATH
		 // keeps its earlier value.
		 DeviceInfo.OBB_FILE_PATH = customGetObbDir(this) + "/" +
		 customGetOBBFileName(this);
		 } catch (Exception e) {
		 }
		CommonMarketSDKUtils.FLURRY_API_KEY = getString(R.string.Flurry_api_key);
		CommonMarketSDKUtils.UMENG_API_KEY = getString(R.string.Umeng_api_key);
		CommonMarketSDKUtils.ADVERTISER_ID = getString(R.string.mat_advertiser_id);
		CommonMarketSDKUtils.CONVERSION_KEY = getString(R.string.mat_conversion_key);
		CommonMarketSDKUtils.DALVOLIN_GUID = getString(R.string.dalvolin_guid);
		
		// Window features must be requested before content is added, so this block comes before
		// super.onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		
		super.onCreate(savedInstanceState);
		
		checkObbFile("Obb_Is_Not_Exisit", DeviceInfo.OBB_FILE_PATH);

		// delete cache files or not when first install app
		boolean isFirstInstall = true;
		try {
			// Only the presence of the marker file matters. Clearing app data removes it, so the
			// next launch counts as a first install again.
			File f = new File(getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/makeFirstInstall.txt");
			if (!f.exists()) {
				isFirstInstall = true;
			} else {
				isFirstInstall = false;
			}
		} catch (Exception e) {
		}

		if (isFirstInstall) {
			try {
				FileOutputStream fileOutputStream = getApplicationContext()
						.openFileOutput("makeFirstInstall.txt", MODE_PRIVATE);
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even if writing the marker failed, in which case the deletion repeats on the
			// next launch.
			DataUtils.deleteExistingAssetFile(true);
		}

	}
	
	private String customGetObbDir(Context context) {
		// Returns "" when the storage path cannot be resolved.
		String expansionFileDir = "";
		try {
			File sdCardDir = Environment.getExternalStorageDirectory();
			expansionFileDir = sdCardDir.getCanonicalPath() + "/Android/obb/" + context.getPackageName();
		} catch (Exception ex) {
		}
		return expansionFileDir;
	}
	
	private void checkObbFile(String info, String filePath) {
		File obbFile = new File(filePath);
		if (!obbFile.exists()) {
			FlurryEvent fe = new FlurryEvent();
			fe.addEvent("ObbPath", filePath);
			fe.sendEvent(info);
		}
	}

	/**
	 * Builds the same name as getOBBFileName. With a failed version lookup it becomes
	 * "main.-1.<package>.obb".
	 */
	private String customGetOBBFileName(Context context) {
		return "main." + getAppVersionCode(context) + "." + context.getPackageName() + ".obb";
	}

	@Override
	public String getProjectID() {
		return getString(R.string.APP_SUB_PATH);
	}

	@Override
	public String getSharedPreferenceName() {
		return getString(R.string.PreferenceName);
	}

	private String getOBBFileName(Context context) {
		return String.format("main.%d.%s.obb", getAppVersionCode(context), context.getPackageName());
	}

	/**
	 * Returns -1 when there is no PackageManager or the package is not found.
	 */
	public static int getAppVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null)
					return pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

}
