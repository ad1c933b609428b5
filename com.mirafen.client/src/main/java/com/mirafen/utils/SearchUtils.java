package com.mirafen.utils;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.Snippet;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the searches of the search dialog and the values its filters suggest.
 */
public class SearchUtils {
	private static SnippetsWS snipRepo = new SnippetsWS();
	private static PropertiesWS propRepo = new PropertiesWS();
	private static Map<String, DefaultProperty> defaultProperties = null;

	/** The web service the searches go through: its last error is the last search's. */
	public static SnippetsWS getSnippetsWS() {
		return snipRepo;
	}

	/**
	 * Searches the server for one page of snippets.
	 * @param context where to look
	 * @param filters the filters whose selected values narrow the search
	 * @param search the text typed by the user
	 * @param start the offset of the first snippet wanted
	 * @param max the page size
	 * @return the page, or null when the server could not be asked
	 */
	public static BaseWS.PaginatedList<Snippet> callRemoteSearch(SearchContext context, List<? extends IS2CGUIFilter> filters,
			String search, int start, int max) {
		return snipRepo.getSnippetsForSearch(buildQuery(context, filters, search), max, start);
	}

	/**
	 * The query in the form the server takes, e.g.
	 * {@code (Context=My_Own) AND (Language=Java OR Language=C++) AND (sort list)}: the context
	 * (unless All), one condition per filter with values, the text last.
	 */
	public static String buildQuery(SearchContext context, List<? extends IS2CGUIFilter> filters, String search) {
		List<String> parts = new ArrayList<String>();
		if (context != null && context != SearchContext.All)
			parts.add("(Context=" + context.name() + ")");
		if (filters != null) {
			for (IS2CGUIFilter filter : filters) {
				List<String> conditions = new ArrayList<String>();
				for (Map.Entry<String, Object> sel : filter.getSelectedValues().entrySet())
					conditions.add(filter.getFilterName() + "=" + (sel.getValue() != null ? sel.getValue() : sel.getKey()));
				if (!conditions.isEmpty())
					parts.add("(" + String.join(" OR ", conditions) + ")");
			}
		}
		if (!Utils.trimNullSafe(search).isEmpty())
			parts.add("(" + search.trim() + ")");
		return String.join(" AND ", parts);
	}

	/** @return the filter with that name, or null */
	public static IS2CGUIFilter findFilter(List<? extends IS2CGUIFilter> filters, String filterName) {
		if (filters != null)
			for (IS2CGUIFilter filter : filters)
				if (filter.getFilterName().equals(filterName))
					return filter;
		return null;
	}

	/**
	 * The values a filter suggests: the user's channels or groups mapped to their ids, else the
	 * server's values for the property of that name mapped to null.
	 */
	public static Map<String, Object> retrieveDefaultValues(String filterName) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if ("Channel".equals(filterName) || "Group".equals(filterName)) {
			if (BaseWS.getCurrentUser() != null) {
				List<Group> groups = "Channel".equals(filterName) ? BaseWS.getCurrentUser().getChannels(false)
						: BaseWS.getCurrentUser().getGroups(false);
				for (Group g : groups)
					res.put(g.getName(), g.getId());
			}
			return res;
		}
		synchronized (SearchUtils.class) {
			if (defaultProperties == null || defaultProperties.isEmpty())
				defaultProperties = propRepo.getDefaultProperties();
		}
		DefaultProperty prop = defaultProperties == null ? null : defaultProperties.get(filterName);
		if (prop != null)
			for (String value : prop.getPossibleValues())
				res.put(value, null);
		return res;
	}
}
