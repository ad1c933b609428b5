/*
 * Sorts groups by name, ignoring case, through one shared CaseInsensitiveComparator, which puts
 * null names before all others.
 */
package com.mirafen.entities;

import java.util.Comparator;

/**
 * Orders groups by name, ignoring case.
 */
public class GroupComparator implements Comparator<Group> {
	private static final CaseInsensitiveComparator names = new CaseInsensitiveComparator();

	@Override
	public int compare(Group g1, Group g2) {
		return names.compare(g1.getName(), g2.getName());
	}
}
