/*
 * Holds a server property's name and its suggested values, plus the property names as string
 * constants, such as Language, which FileParser sets to "Java". Fields start as an empty name and
 * an empty list.
 */
package com.mirafen.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A property that the server knows, with the values it suggests for it.
 */
public class DefaultProperty {
	public static final String Language = "Language";
	public static final String OS = "OS";
	public static final String Framework = "Framework";
	public static final String Technology = "Technology";
	public static final String JVM = "JVM";
	public static final String Architecture = "Architecture";
	public static final String Channel = "Channel";

	private String name = "";
	private List<String> possibleValues = new ArrayList<String>();

	public DefaultProperty() {
	}

	public String getName() {
		return name;
	}

	public List<String> getPossibleValues() {
		// When the field is null, each call gets a new empty list, so anything added to it is
		// lost; otherwise the stored list itself is returned and changes to it are kept.
		return possibleValues == null ? new ArrayList<String>() : possibleValues;
	}
}
