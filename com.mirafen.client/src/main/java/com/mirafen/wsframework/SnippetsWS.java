package com.mirafen.wsframework;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.mirafen.entities.Snippet;

import java.util.List;

/**
 * Search, save, publish and the counters of the snippets.
 */
public class SnippetsWS extends BaseWS {

	/**
	 * @param query e.g. {@code (Language=Java) AND (sort list)}
	 * @return one page of snippets, or null when the server could not be asked
	 */
	public PaginatedList<Snippet> getSnippetsForSearch(String query, int max, int start) {
		return call("Search", params("query", query, "max", max, "start", start),
				new TypeToken<PaginatedList<Snippet>>() {}.getType());
	}

	/**
	 * Adds a new snippet (id 0) or updates one.
	 * @return the snippet's id, 0 when it was not saved
	 */
	public long saveSnippet(Snippet snippet) {
		JsonElement id = call("SaveSnippet", snippet);
		return id == null || id.isJsonNull() ? 0 : id.getAsLong();
	}

	/** Counts a view of the snippet. */
	public boolean storeHit(long snippetID) {
		return call("StoreHit", params("id", snippetID)) != null;
	}

	/** Counts a copy of the snippet's code. */
	public boolean storeCopyAction(long snippetID) {
		return call("StoreCopy", params("id", snippetID)) != null;
	}

	/** Counts a use of the snippet's code. */
	public boolean storeUseAction(long snippetID) {
		return call("StoreUse", params("id", snippetID)) != null;
	}

	public boolean deleteSnippetProperty(long snippetID, String name, String value) {
		return call("DeleteProperty", params("id", snippetID, "name", name, "value", value)) != null;
	}

	/** Publishes the snippet on the channels, which makes it public. */
	public boolean publishSnippet(long snippetID, List<Integer> channels) {
		return call("Publish", params("id", snippetID, "channels", channels)) != null;
	}
}
