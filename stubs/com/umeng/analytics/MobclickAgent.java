/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: the members the game calls, each recording
 * what it is given (standin.CallLog).
 */
package com.umeng.analytics;

import android.content.Context;

import standin.CallLog;

public class MobclickAgent {
	public static void setDebugMode(boolean debug) {
		CallLog.record("MobclickAgent", "setDebugMode", debug);
	}

	public static void openActivityDurationTrack(boolean track) {
		CallLog.record("MobclickAgent", "openActivityDurationTrack", track);
	}

	public static void updateOnlineConfig(Context context) {
		// Only logged; the real call fetches online parameters from Umeng's servers.
		CallLog.record("MobclickAgent", "updateOnlineConfig", context);
	}

	public static void onResume(Context context) {
		CallLog.record("MobclickAgent", "onResume", context);
	}

	public static void onPause(Context context) {
		CallLog.record("MobclickAgent", "onPause", context);
	}
}
