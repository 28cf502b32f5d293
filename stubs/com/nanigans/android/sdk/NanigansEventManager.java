/*
 * Stand-in for the Nanigans SDK's NanigansEventManager: one shared instance with the members the
 * game calls, each recording what it is given (standin.CallLog).
 */
package com.nanigans.android.sdk;

import android.content.Context;

import standin.CallLog;

public class NanigansEventManager {
	private static final NanigansEventManager INSTANCE = new NanigansEventManager();

	public static NanigansEventManager getInstance() {
		return INSTANCE;
	}

	public void onApplicationCreate(Context context, String fbAppId, int nanAppId) {
		CallLog.record("NanigansEventManager", "onApplicationCreate", context, fbAppId, nanAppId);
	}

	public void setUserId(String userId) {
		CallLog.record("NanigansEventManager", "setUserId", userId);
	}

	public void trackPurchase(float purchaseValue, String currency, double eventValue) {
		// Only logged; the real manager sends the purchase event to its servers.
		CallLog.record("NanigansEventManager", "trackPurchase", purchaseValue, currency, eventValue);
	}

	public void onDestroy() {
		CallLog.record("NanigansEventManager", "onDestroy");
	}
}
