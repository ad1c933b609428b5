package com.mirafen.utils;

import java.util.Map;

/**
 * A search filter of the user interface: a property name and the values the user selected.
 */
public interface IS2CGUIFilter {

	/** The property the filter is on, e.g. Language, Channel or Keyword. */
	String getFilterName();

	/** The selected values, each mapped to its id on the server or to null. */
	Map<String, Object> getSelectedValues();

	/** Replaces the values the filter suggests. */
	void setDefaultValues(String[] possibleValues);
}
