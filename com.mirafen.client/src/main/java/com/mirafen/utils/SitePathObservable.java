package com.mirafen.utils;

import java.util.Observable;

/**
 * Tells its observers (the open search dialogs) that the user changed the server path.
 */
@SuppressWarnings("deprecation")
public class SitePathObservable extends Observable {
	private static final SitePathObservable instance = new SitePathObservable();

	private volatile String currentSitePath;

	public static SitePathObservable get() {
		return instance;
	}

	public String getCurrentSitePath() {
		return currentSitePath == null ? WebConnector.getServerPath() : currentSitePath;
	}

	public void setCurrentSitePath(String sitePath) {
		currentSitePath = sitePath;
		setChanged();
		notifyObservers(sitePath);
	}
}
