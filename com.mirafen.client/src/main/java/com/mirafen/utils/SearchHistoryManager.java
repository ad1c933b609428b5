package com.mirafen.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The searches the user made, each with how often it was made. The history is serialized as one
 * line per entry: the count, a tab, the search text.
 */
public class SearchHistoryManager {
	private static Logger log = Logger.getLogger(SearchHistoryManager.class);

	/** Search text to uses, in the order the entries were first made. */
	private static final Map<String, Integer> history = new LinkedHashMap<String, Integer>();

	public static synchronized void loadSearchHistoryFromFile(File file) {
		if (file == null || !file.isFile())
			return;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int tab = line.indexOf('\t');
				if (tab <= 0)
					continue;
				try {
					history.merge(line.substring(tab + 1), Integer.parseInt(line.substring(0, tab)), Integer::sum);
				} catch (NumberFormatException e) {
					log.warn("Skipping history line " + line);
				}
			}
		} catch (IOException e) {
			log.error("Cannot read the search history from " + file + ": " + e);
		}
	}

	/**
	 * Counts one more use of the search.
	 * @return the serialized history, or null when the entry is empty
	 */
	public static synchronized String addSearchHistoryEntry(String entry) {
		String text = Utils.trimNullSafe(entry).replaceAll("\\s+", " ");
		if (text.isEmpty())
			return null;
		history.merge(text, 1, Integer::sum);
		StringBuilder res = new StringBuilder();
		for (Map.Entry<String, Integer> e : history.entrySet())
			res.append(e.getValue()).append('\t').append(e.getKey()).append('\n');
		return res.toString();
	}

	/**
	 * @return at most num entries that start with the prefix (ignoring case; null or empty
	 *         matches all), the most used first
	 */
	public static synchronized List<String> getTopHistoryStrings(int num, String prefix) {
		String start = Utils.trimNullSafe(prefix).toLowerCase();
		List<Map.Entry<String, Integer>> matching = new ArrayList<Map.Entry<String, Integer>>();
		for (Map.Entry<String, Integer> e : history.entrySet())
			if (e.getKey().toLowerCase().startsWith(start))
				matching.add(e);
		matching.sort((a, b) -> b.getValue() - a.getValue());
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < matching.size() && i < num; i++)
			res.add(matching.get(i).getKey());
		return res;
	}
}
