/*
 * Stand-in for the MobileAppTracker (MAT) SDK's tracker: init makes the shared instance that
 * getInstance returns; each member records what it is given (standin.CallLog), an event by its
 * name and values.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import standin.CallLog;

public class MobileAppTracker {
	private static MobileAppTracker instance;

	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		CallLog.record("MobileAppTracker", "init", context, advertiserId, conversionKey);
		instance = new MobileAppTracker();
		return instance;
	}

	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public void setAndroidId(String androidId) {
		CallLog.record("MobileAppTracker", "setAndroidId", androidId);
	}

	public void setDeviceId(String deviceId) {
		CallLog.record("MobileAppTracker", "setDeviceId", deviceId);
	}

	public void setMacAddress(String macAddress) {
		CallLog.record("MobileAppTracker", "setMacAddress", macAddress);
	}

	public void setReferralSources(Activity activity) {
		CallLog.record("MobileAppTracker", "setReferralSources", activity);
	}

	public void measureSession() {
		// Only logged; the real tracker sends a session measurement to its servers.
		CallLog.record("MobileAppTracker", "measureSession");
	}

	public void measureEvent(String eventName) {
		CallLog.record("MobileAppTracker", "measureEvent", eventName);
	}

	public void measureEvent(MATEvent event) {
		CallLog.record("MobileAppTracker", "measureEvent", event);
	}
}
