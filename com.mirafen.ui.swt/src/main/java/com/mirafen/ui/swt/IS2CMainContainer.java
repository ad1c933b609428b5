package com.mirafen.ui.swt;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Interface to be implemented by the main application class.
 */
public interface IS2CMainContainer {

	/**
	 * @return the shell representing the main application window
	 */
	Shell getShell();

	/**
	 * Open a URL address in a new window or tab
	 * 
	 * @param address
	 *            URL address
	 * @return true if success, false otherwise
	 */
	boolean openBrowser(String address);

	/**
	 * Four, the same count as the values saveCredentials takes: user name, password, OneAll ident
	 * token and OneAll flag. getCredentials may return null, so callers check for it before reading
	 * any entry.
	 */
	public final static int CRED_INFO_NUM = 4;

	/**
	 * Save the user credentials.
	 * 
	 * @param user
	 *            user name
	 * @param pass
	 *            password
	 * @param identToken
	 *            the ident token of the OneAll login
	 * @param useOneAll
	 *            whether the login went through OneAll
	 */
	public void saveCredentials(String user, String pass, String identToken,
			boolean useOneAll);

	/**
	 * Retrieve the user credentials.
	 * 
	 * @return the array of user info, or null
	 */
	public String[] getCredentials();

	/**
	 * Clear the credentials stored in the local user settings file.
	 */
	public void clearCredentials();

	/**
	 * Provide a plugin image based on the path of the image given as parameter.
	 * 
	 * @param path
	 *            the image path relative to the resource folder of this Eclipse
	 *            plugin
	 * @return instance of an Image, or null
	 */
	public Image getPluginImage(String path);

	/**
	 * Provide current version of the plugin.
	 * 
	 * @return version text
	 */
	public String getAppVersion();

	/**
	 * Update the custom site path domain.
	 * 
	 * @param customSitePath
	 *            custom site path to a mirafen compatible server
	 */
	public void setCustomSitePath(String customSitePath);

	/**
	 * Logout the user from the Eclipse plugin.
	 */
	public void logout();

	/**
	 * For the given user Id, provide the user image
	 * 
	 * @param userId
	 *            id of the user
	 * @param size
	 *            image width and height
	 * @param thumbUploadNum
	 *            the number of the user's uploaded thumbnail
	 * @return the user thumbnail Image
	 */
	public Image getImageOfUser(int userId, int size, int thumbUploadNum);

	/**
	 * Store the text of the latest search to be reused in the suggestion box.
	 * 
	 * @param newKeywords
	 *            current text of the search box
	 */
	public void saveSearchHistoryEntry(String newKeywords);

	/**
	 * Convenient way to notify the UI that a login attempt has finished.
	 * @param success true if the login attempt was successful, false otherwise.
	 */
	public void notifyLoginAttempt(boolean success);

	/**
	 * Guess the language of the given file
	 * @param file the file the snippet comes from
	 * @return the name of the language as understood by mirafen
	 */
	public String guessLanguage(Object file);
}
