package com.mirafen.wsframework;

import com.google.gson.reflect.TypeToken;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties the server knows, and the code as it is inserted.
 */
public class PropertiesWS extends BaseWS {

	/** @return the default properties by name, or null when the server could not be asked */
	public Map<String, DefaultProperty> getDefaultProperties() {
		List<DefaultProperty> props = call("DefaultProperties", params(), new TypeToken<List<DefaultProperty>>() {}.getType());
		if (props == null)
			return null;
		Map<String, DefaultProperty> res = new LinkedHashMap<String, DefaultProperty>();
		for (DefaultProperty p : props)
			res.put(p.getName(), p);
		return res;
	}

	/**
	 * The text to insert for the snippet's code: every line after the first gets the indentation,
	 * since the first goes where the cursor is.
	 */
	public String getCodeToCopy(long snippetID, String code, String lang, String indentation) {
		String[] lines = Utils.splitByLines(code);
		if (lines == null)
			return "";
		StringBuilder res = new StringBuilder(lines[0]);
		for (int i = 1; i < lines.length; i++)
			res.append(Utils.LINE_SEPARATOR).append(lines[i].isEmpty() || indentation == null ? "" : indentation).append(lines[i]);
		return res.toString();
	}

	/** @return the names of the default properties that the given properties don't use yet */
	public static List<String> getDefaultPropertiesNames(Collection<DefaultProperty> defaults, List<SnippetProperty> used) {
		List<String> res = new ArrayList<String>();
		if (defaults == null)
			return res;
		for (DefaultProperty def : defaults) {
			boolean isUsed = false;
			if (used != null)
				for (SnippetProperty p : used)
					isUsed |= def.getName().equalsIgnoreCase(p.getName());
			if (!isUsed)
				res.add(def.getName());
		}
		return res;
	}
}
