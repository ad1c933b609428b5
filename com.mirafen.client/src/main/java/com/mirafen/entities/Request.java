package com.mirafen.entities;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A question asked to the community when no snippet answers a search.
 */
public class Request {
	/**
	 * @return the page, relative to the server path, where a question is asked with the given
	 *         properties already filled in, e.g. "Request/Ask?Language=Java&OS=Linux"
	 */
	public static String getRelativeAskUrl(List<SnippetProperty> properties) {
		StringBuilder url = new StringBuilder("Request/Ask");
		if (properties != null) {
			char sep = '?';
			for (SnippetProperty p : properties) {
				url.append(sep).append(encode(p.getName())).append('=').append(encode(p.getValue()));
				sep = '&';
			}
		}
		return url.toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}
