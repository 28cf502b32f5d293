/*
 * Stand-in for the MobileAppTracker (MAT) SDK's MATEvent: a named event holding the values set on
 * it, shown as "name{key=value, ...}".
 */
package com.mobileapptracker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MATEvent {
	private final String name;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public MATEvent(String name) {
		this.name = name;
	}

	public MATEvent withEventItems(List<MATEventItem> items) {
		return with("eventItems", items);
	}

	public MATEvent withRevenue(double revenue) {
		return with("revenue", revenue);
	}

	public MATEvent withCurrencyCode(String currencyCode) {
		return with("currencyCode", currencyCode);
	}

	public MATEvent withAdvertiserRefId(String advertiserRefId) {
		return with("advertiserRefId", advertiserRefId);
	}

	public MATEvent withContentId(String contentId) {
		return with("contentId", contentId);
	}

	public MATEvent withLevel(int level) {
		return with("level", level);
	}

	public MATEvent withQuantity(int quantity) {
		return with("quantity", quantity);
	}

	public MATEvent withRating(double rating) {
		return with("rating", rating);
	}

	private MATEvent with(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return name + values;
	}
}
