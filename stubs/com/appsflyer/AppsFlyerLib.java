/*
 * Stand-in for the AppsFlyer attribution SDK's AppsFlyerLib: the members the game calls, each
 * recording what it is given (standin.CallLog).
 */
package com.appsflyer;

import android.content.Context;

import standin.CallLog;

public class AppsFlyerLib {
	public static void setAppsFlyerKey(String key) {
		CallLog.record("AppsFlyerLib", "setAppsFlyerKey", key);
	}

	public static void setCurrencyCode(String currencyCode) {
		CallLog.record("AppsFlyerLib", "setCurrencyCode", currencyCode);
	}

	/**
	 * Only logged here; the real SDK sends tracking to AppsFlyer's servers.
	 */
	public static void sendTracking(Context context) {
		CallLog.record("AppsFlyerLib", "sendTracking", context);
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		CallLog.record("AppsFlyerLib", "sendTrackingWithEvent", context, eventName, eventValue);
	}
}
