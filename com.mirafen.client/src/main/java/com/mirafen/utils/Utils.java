package com.mirafen.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Small helpers on strings, lists, files and the local machine.
 */
public class Utils {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	/** The trimmed text, or "" for null. */
	public static String trimNullSafe(String s) {
		return s == null ? "" : s.trim();
	}

	public static String printNullSafe(Object o) {
		return o == null ? "null" : o.toString();
	}

	/** Removes the tabs and spaces at the start of the text; null gives "". */
	public static String trimStartingTabsOrSpaces(String s) {
		if (s == null)
			return "";
		int i = 0;
		while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
			i++;
		return s.substring(i);
	}

	/** Removes every trailing occurrence of end. */
	public static String trimEnd(String s, String end) {
		if (s == null || isNullOrEmpty(end))
			return s;
		while (s.endsWith(end))
			s = s.substring(0, s.length() - end.length());
		return s;
	}

	/** Cuts the text to maxLength characters, the last three being "...". */
	public static String trimWithDots(String s, int maxLength) {
		if (s == null || s.length() <= maxLength)
			return s;
		return s.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	public static String[] splitByLines(String s) {
		return s == null ? null : s.split("\r\n|\r|\n", -1);
	}

	/**
	 * Splits the text at white space; words between double quotes stay one word (without the
	 * quotes): {@code socket "read USB"} gives [socket, read USB].
	 */
	public static List<String> splitWords(String s) {
		List<String> words = new ArrayList<String>();
		if (s == null)
			return words;
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		for (char c : s.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (Character.isWhitespace(c) && !quoted) {
				addWord(words, word);
			} else {
				word.append(c);
			}
		}
		addWord(words, word);
		return words;
	}

	private static void addWord(List<String> words, StringBuilder word) {
		String w = word.toString().trim();
		if (!w.isEmpty())
			words.add(w);
		word.setLength(0);
	}

	/** The distinct words of the text, in order, as splitWords makes them. */
	public static List<String> buildTagList(String s) {
		return new ArrayList<String>(new LinkedHashSet<String>(splitWords(s)));
	}

	/** e.g. "1 snippet", "3 snippets"; the label takes an 's' when plural is asked and num isn't 1. */
	public static String printNumAndLabel(Long num, String label, boolean plural) {
		long n = num == null ? 0 : num;
		return n + " " + label + (plural && n != 1 ? "s" : "");
	}

	public static String print(List<?> list) {
		return list == null ? "null" : Arrays.toString(list.toArray());
	}

	public static <T> List<T> asList(T[] array, Class<T> type) {
		List<T> res = new ArrayList<T>();
		if (array != null)
			for (T t : array)
				res.add(type.cast(t));
		return res;
	}

	public static int[] getArrayFromIntList(List<Integer> list) {
		int[] res = new int[list == null ? 0 : list.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = list.get(i);
		return res;
	}

	/** The operating system's family, as the server names it: Windows, Linux or Mac OS. */
	public static String getOS() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return "Windows";
		if (os.startsWith("mac"))
			return "Mac OS";
		if (os.contains("linux"))
			return "Linux";
		return System.getProperty("os.name", "");
	}

	/** The processor architecture, as the server names it: x86, x86_64 or aarch64. */
	public static String getArchitecture() {
		String arch = System.getProperty("os.arch", "");
		switch (arch) {
			case "amd64":
			case "x86_64":
				return "x86_64";
			case "arm64":
			case "aarch64":
				return "aarch64";
			case "i386":
			case "i686":
			case "x86":
				return "x86";
			default:
				return arch;
		}
	}

	public static void saveToFile(String path, byte[] content) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(content);
		}
	}

	/** Saves the picture of the user, of the given size, as a PNG file. */
	public static void saveImageToFile(int userId, int size, int thumbNum, String path) throws IOException {
		saveToFile(path, WebConnector.get().getBytes("UserPicture?userId=" + userId + "&size=" + size + "&thumb=" + thumbNum));
	}

	/**
	 * Copies the stream into a new file and closes it.
	 * @return false when there is no stream or the copy fails
	 */
	public static boolean copyFileFromStream(InputStream in, String path) {
		if (in == null)
			return false;
		try (InputStream src = in; OutputStream out = new FileOutputStream(path)) {
			src.transferTo(out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Every file under the folder, its subfolders included, sorted by path. */
	public static List<File> getFileListing(File folder) throws FileNotFoundException {
		if (folder == null || !folder.isDirectory())
			throw new FileNotFoundException("Not a folder: " + folder);
		List<File> res = new ArrayList<File>();
		File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File f : children) {
				if (f.isDirectory())
					res.addAll(getFileListing(f));
				else
					res.add(f);
			}
		}
		return res;
	}
}
