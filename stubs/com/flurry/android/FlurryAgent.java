/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent: the members the game calls, each recording
 * what it is given (standin.CallLog).
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

import standin.CallLog;

public final class FlurryAgent {
	public static void init(Context context, String apiKey) {
		CallLog.record("FlurryAgent", "init", context, apiKey);
	}

	public static void setReportLocation(boolean reportLocation) {
		CallLog.record("FlurryAgent", "setReportLocation", reportLocation);
	}

	public static void setLogEnabled(boolean logEnabled) {
		CallLog.record("FlurryAgent", "setLogEnabled", logEnabled);
	}

	public static void onStartSession(Context context) {
		CallLog.record("FlurryAgent", "onStartSession", context);
	}

	public static void onEndSession(Context context) {
		CallLog.record("FlurryAgent", "onEndSession", context);
	}

	/**
	 * Only logged in this stub; Flurry's agent queues the event for upload to its servers.
	 */
	public static void logEvent(String eventName, Map<String, String> params) {
		CallLog.record("FlurryAgent", "logEvent", eventName, params);
	}
}
