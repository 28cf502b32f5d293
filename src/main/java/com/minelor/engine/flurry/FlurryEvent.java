/*
 * Collects string pairs and logs them to Flurry as one named event.
 */
package com.minelor.engine.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * One Flurry event: the pairs added, logged under a name.
 */
public class FlurryEvent {
	private final Map<String, String> mParams = new HashMap<String, String>();

	public void addEvent(String key, String value) {
		// Adding a key again replaces its value, and the pairs are kept after sendEvent.
		mParams.put(key, value);
	}

	public void sendEvent(String eventName) {
		FlurryAgent.logEvent(eventName, mParams);
	}
}
