/*
 * Stand-in for the MobileAppTracker (MAT) SDK's MATEventItem: a named item holding the values set
 * on it, shown as "name{key=value, ...}".
 */
package com.mobileapptracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class MATEventItem {
	private final String name;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public MATEventItem(String name) {
		this.name = name;
	}

	public MATEventItem withQuantity(int quantity) {
		return with("quantity", quantity);
	}

	public MATEventItem withUnitPrice(double unitPrice) {
		return with("unitPrice", unitPrice);
	}

	public MATEventItem withAttribute1(String attribute1) {
		return with("attribute1", attribute1);
	}

	private MATEventItem with(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return name + values;
	}
}
