package com.mirafen.entities;

import java.util.Comparator;

/**
 * Orders strings ignoring case; null comes first.
 */
public class CaseInsensitiveComparator implements Comparator<String> {
	@Override
	public int compare(String s1, String s2) {
		if (s1 == null || s2 == null)
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		return s1.compareToIgnoreCase(s2);
	}
}
