package com.mirafen.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The client's settings: logging from log4jConfig.xml and the values of mirafen.properties, both
 * in the folder given to initialize.
 */
public class AppConfig {
	public static final String LOG_CONFIG_FILE = "log4jConfig.xml";
	public static final String SETTINGS_FILE = "mirafen.properties";

	private static Logger log = Logger.getLogger(AppConfig.class);
	private static final AppConfig instance = new AppConfig();

	private final Properties settings = new Properties();

	public static AppConfig get() {
		return instance;
	}

	/**
	 * Sets up logging and reads the settings from the given folder.
	 */
	public void initialize(String folder) {
		File logConfig = new File(folder, LOG_CONFIG_FILE);
		if (logConfig.isFile())
			DOMConfigurator.configure(logConfig.getAbsolutePath());
		try (InputStream in = new FileInputStream(new File(folder, SETTINGS_FILE))) {
			settings.load(in);
		} catch (IOException e) {
			log.warn("Cannot read the settings in " + folder + ": " + e);
		}
	}

	/** The server's URL, ending with '/'. */
	public String getSiteBasePath() {
		String path = settings.getProperty("siteBasePath", "http://localhost:8765/").trim();
		return path.endsWith("/") ? path : path + "/";
	}

	public int getSearchHistoryNumItemToDisplay() {
		try {
			return Integer.parseInt(settings.getProperty("searchHistoryNumItemToDisplay", "5").trim());
		} catch (NumberFormatException e) {
			return 5;
		}
	}
}
