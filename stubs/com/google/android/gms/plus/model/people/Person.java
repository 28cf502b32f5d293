/*
 * Stand-in for Google Play services' Plus person model: an id and a display name.
 */
package com.google.android.gms.plus.model.people;

/**
 * The real Person is a much larger interface.
 */
public final class Person {
	private final String id;
	private final String name;

	public Person(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return name;
	}
}
