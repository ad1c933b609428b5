package com.mirafen.utils;

/**
 * Where a search looks: every snippet the user can see, the user's own, those of the channels or of
 * the groups the user is in.
 */
public enum SearchContext {
	All("All Snippets", true),
	My_Own("My Own Snippets", false),
	Channels("Channels", false),
	Groups("Groups", false);

	private final String friendlyName;
	private final boolean availForLoggedOut;

	private SearchContext(String friendlyName, boolean availForLoggedOut) {
		this.friendlyName = friendlyName;
		this.availForLoggedOut = availForLoggedOut;
	}

	public boolean isAvailForLoggedOut() {
		return availForLoggedOut;
	}

	/** The name shown to the user; without " Snippets" and with '_' for spaces it is the constant's name. */
	public String toFriendlyString() {
		return friendlyName;
	}
}
