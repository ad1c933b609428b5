package com.mirafen.utils;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, while the program runs, which actions were already recorded for which keys, so that
 * an action is sent to the server once.
 */
public class TempCookieMap {
	public enum TempCookieEntry {
		CopyAction
	}

	private static final Map<TempCookieEntry, Set<String>> entries = new EnumMap<TempCookieEntry, Set<String>>(TempCookieEntry.class);

	public static synchronized boolean containsEntry(TempCookieEntry entry, String key) {
		Set<String> keys = entries.get(entry);
		return keys != null && keys.contains(key);
	}

	public static synchronized void updateEntry(TempCookieEntry entry, String key) {
		entries.computeIfAbsent(entry, e -> new HashSet<String>()).add(key);
	}
}
