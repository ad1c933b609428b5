package com.mirafen.entities;

import com.mirafen.utils.Utils;

/**
 * A name/value pair describing a snippet, e.g. Language=Java.
 */
public class SnippetProperty {
	/** The longest name or value the server takes. */
	public static final int MAX_LENGTH = 50;

	private String name;
	private String value;

	public SnippetProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public static boolean nameIsValid(String name) {
		return !Utils.isNullOrEmpty(Utils.trimNullSafe(name)) && name.length() <= MAX_LENGTH;
	}

	public static boolean valueIsValid(String value) {
		return nameIsValid(value);
	}

	/** Two properties are equal when name and value match, ignoring case. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SnippetProperty))
			return false;
		SnippetProperty p = (SnippetProperty) o;
		return name != null && name.equalsIgnoreCase(p.name) && value != null && value.equalsIgnoreCase(p.value);
	}

	@Override
	public int hashCode() {
		return (Utils.trimNullSafe(name) + "=" + Utils.trimNullSafe(value)).toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
