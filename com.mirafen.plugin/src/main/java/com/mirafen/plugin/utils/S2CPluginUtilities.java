/*
 * Implements IS2CMainContainer on top of Eclipse services, through one eagerly created singleton.
 * Credentials and the custom site path live in the configuration-scope preference node PREF_KEY.
 * The password is the exception: it goes encrypted to the secure storage node of the same name,
 * and getCredentials moves any clear-text password it finds in the plain node over to secure
 * storage. The static login methods and logout work together with LoginPoller and the
 * SessionSourceProvider, while user pictures and search history are kept as files in the plugin
 * state location. The other methods wrap workbench lookups and map content types to language
 * names.
 */
package com.mirafen.plugin.utils;

import com.mirafen.entities.User;
import com.mirafen.plugin.Activator;
import com.mirafen.plugin.handlers.LoginHandler;
import com.mirafen.plugin.provider.SessionSourceProvider;
import com.mirafen.ui.swt.IS2CMainContainer;
import com.mirafen.ui.swt.SWTUIUtilities;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.UserWS;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.services.ISourceProviderService;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Utility class for methods which fit better in the GUI plugin level: they can be implemented here without loss of generality.
 */
public class S2CPluginUtilities implements IS2CMainContainer {
	/**
	 * Node name shared by the plain preferences and by the secure storage entry for the password.
	 */
	private static final String PREF_KEY = "com.mirafen.prefs";
	private static Logger log = Logger.getLogger(S2CPluginUtilities.class);  
	
	//Preferences: STRINGS FOR HARDCODED PREFERENCES NAME
	private static final String USER_KEY_PREF = "username", PSW_KEY_PREF = "psw", //TODO posso non salvare la password, produco un token per accedere
		IDENTTOKEN_KEY_PREF = "identTok", USEONEALL_KEY_PREF = "useOneAll", SITEPATH_KEY_PREF = "sitePath";

	/**
	 * Loaded during class initialization; it is the shared placeholder returned whenever a user
	 * picture cannot be produced.
	 */
	public static Image emptyProfilePic = getPluginImg("emptyProfilePic 50x50.png");
	
	private S2CPluginUtilities() {	}

	/**
	 * Created when the class loads; get() always returns this one instance.
	 */
	private static S2CPluginUtilities _singleton = new S2CPluginUtilities(); 
	public static S2CPluginUtilities get() {
		return _singleton;
	}
	
	/**
	 * Resolves fileName inside the plugin's images folder, joined with the platform file
	 * separator.
	 */
	private static Image getPluginImg(String fileName) {
		// retrieve images
		return ResourceManager.getPluginImage(Activator.PLUGIN_ID, "images" + File.separator + fileName);
	}
	
	@Override
	public Image getPluginImage(String fileName) {
		return getPluginImg(fileName);
	}

	@Override
	public String getAppVersion() {
		try {
			// Any Throwable, such as a missing bundle, falls back to "1.0.0"; a bundle without the
			// header returns null instead.
			return Platform.getBundle(Activator.PLUGIN_ID).getHeaders().get( "Bundle-Version" );
		} catch (Throwable e) {
		}
		return "1.0.0";
	}
	
	@Override
	public void saveCredentials(String username, String password, String identToken, boolean useOneAll) {
		IEclipsePreferences  prop = ConfigurationScope.INSTANCE.getNode(PREF_KEY);
		if (prop == null) {
			log.error("Cannot retrieve preferences from INSTANCE");
			return;
		}
		prop.put(USER_KEY_PREF, Utils.trimNullSafe(username));
		prop.put(IDENTTOKEN_KEY_PREF, Utils.trimNullSafe(identToken));
		// Stored as "true" or "false" and read back with Boolean.parseBoolean by the login poller.
		prop.put(USEONEALL_KEY_PREF, "" + useOneAll);
		try {
			// the password goes encrypted to Eclipse's secure storage, not in clear to the preferences
			ISecurePreferences secure = SecurePreferencesFactory.getDefault().node(PREF_KEY);
			secure.put(PSW_KEY_PREF, Utils.trimNullSafe(password), true);
			// If the secure write throws, the clear-text key is not removed and the plain node is
			// not flushed here.
			secure.flush();
			prop.remove(PSW_KEY_PREF);
			prop.flush();
		} catch (Exception e) {
			log.error("Cannot save credentials on secure storage due to " + e);
		}
	}
	
	@Override
	public String[] getCredentials() {
		IEclipsePreferences  prop = ConfigurationScope.INSTANCE.getNode(PREF_KEY);
		// Slots 0 to 3 hold username, password, token and flag; when the node is missing they stay
		// null.
		String res[] = new String[CRED_INFO_NUM];
		if (prop == null) {
			log.error("Cannot retrieve preferences from INSTANCE");
		} else {
			res[0] = prop.get(USER_KEY_PREF, "");
			// Reads a clear-text password from the plain node; it is normally empty, because
			// saveCredentials removes that key.
			res[1] = prop.get(PSW_KEY_PREF, "");
			res[2] = prop.get(IDENTTOKEN_KEY_PREF, "");
			res[3] = prop.get(USEONEALL_KEY_PREF, "");
			// a password that an earlier version kept in clear moves to the secure storage
			if (!res[1].isEmpty())
				saveCredentials(res[0], res[1], res[2], Boolean.parseBoolean(res[3]));
			try {
				// Overwrites slot 1 with the secure value; after a migration above this is the
				// same password, and if the read throws, slot 1 keeps the value read from the
				// plain node.
				res[1] = SecurePreferencesFactory.getDefault().node(PREF_KEY).get(PSW_KEY_PREF, "");
			} catch (Exception e) {
				log.error("Cannot read the password from secure storage due to " + e);
			}
		}
		return res;
	}
	
	@Override
	public void clearCredentials() {
		IEclipsePreferences  prop = ConfigurationScope.INSTANCE.getNode(PREF_KEY);
		if (prop == null) {
			return;
		}
		prop.remove(USER_KEY_PREF);
		// Also clears any clear-text password still kept in the plain node.
		prop.remove(PSW_KEY_PREF);
		prop.remove(IDENTTOKEN_KEY_PREF);		
		prop.remove(USEONEALL_KEY_PREF);		
		try {
			// The plain node is flushed first; if that throws, the secure password is not removed.
			prop.flush();
			ISecurePreferences secure = SecurePreferencesFactory.getDefault().node(PREF_KEY);
			secure.remove(PSW_KEY_PREF);
			secure.flush();
		} catch (Exception e) {
			log.error("Cannot clear credentials on secure storage due to " + e);
		}
	}	

	public static String getCustomSitePath() {
		IEclipsePreferences  prop = ConfigurationScope.INSTANCE.getNode(PREF_KEY);
		if (prop == null) {
			log.error("Cannot retrieve preferences from INSTANCE");
			return "";
		}
		// Returns "" when no path has been saved, as it does when the node is missing.
		return prop.get(SITEPATH_KEY_PREF, "");
	}	

	@Override
	public void setCustomSitePath(String newPath) {
		IEclipsePreferences  prop = ConfigurationScope.INSTANCE.getNode(PREF_KEY);
		if (prop == null) {
			log.error("Cannot retrieve preferences from INSTANCE");
			return;
		}
		prop.put(SITEPATH_KEY_PREF, Utils.trimNullSafe(newPath));
		try {
			// Flushed at once so the new path reaches the backing store.
			prop.flush();
		} catch (BackingStoreException e) {
			log.error("Cannot save credentials on secure storage due to " + e);
		}
	}
	
	/**
	 * Static synchronized on the class, so two logins through this method or loginWithOneAll never
	 * overlap, whether they come from the poller thread or the UI; each call uses a fresh UserWS.
	 */
	public static synchronized User login(String username, String password) {
		UserWS userRepo = new UserWS();
		return userRepo.loginUser(username, password);
	}
	
	public static synchronized User loginWithOneAll(String identToken) {
		UserWS userRepo = new UserWS();
		return userRepo.loginUserWithOneAll(identToken);
	}
		
	public synchronized void logout() {
		// Stopping the poller first means no further automatic login is scheduled while the
		// session ends; then the server logout, credential removal and UI reset follow in that
		// order.
		LoginPoller.stop();
		
		log.info("Logging out from MiraFen...");

		UserWS userRepo = new UserWS();
		userRepo.logout();

		//delete credentials from preferences
		log.info("Removing stored credentials");
		clearCredentials();
	
		log.info("Resetting button status");
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Without an active window, for example when called off the UI thread, the UI state is
		// left unchanged.
		if (window == null) {
			return;
		}

		// set the session variables
		ISourceProviderService service = window.getService(ISourceProviderService.class);
		// The provider is looked up by its SESSION_STATE name and must be a SessionSourceProvider
		// for the cast.
		SessionSourceProvider sessionSourceProvider = (SessionSourceProvider) service
		        .getSourceProvider(SessionSourceProvider.SESSION_STATE);
		sessionSourceProvider.setLoggedIn(false, window);		
				
		LoginPoller.stop();
	}
	
	/**
	 * Retrieve the actual path of file-system resources
	 * @param bundleName the name of the plug-in bundle
	 * @param fileName name of the resource whose absolute path we need
	 * @return the resource path within the file-system
	 */
	public static String getResourcePath(String bundleName, String fileName) {
		Bundle bundle = Platform.getBundle(bundleName);
		URL fileURL = bundle.getEntry(fileName);
		File file = null;

		try {
			// FileLocator.resolve turns the bundle entry URL into a URL whose file part can be
			// used as a file-system path.
			URL resolvedUrl = FileLocator.resolve(fileURL);
			file = new File(resolvedUrl.getFile());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// file stays null only after an IOException from resolve, which gives "".
		if (file == null) {
			System.err.println("Cannot find configuration files");
			return "";
		}
		// Example: an entry "conf/app.properties" resolving to /opt/plugin/conf/app.properties
		// yields "/opt/plugin/conf".
		return file.getParent();
	}	
	
	@Override
	public boolean openBrowser(String completeUrl) {
		try {
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench()
				.getBrowserSupport();
			IWebBrowser browser = browserSupport.getExternalBrowser();
			// The external browser is preferred, and createBrowser(null) is the fallback.
			if(browser == null) {
				browser = PlatformUI.getWorkbench().getBrowserSupport()
				.createBrowser(null);
			}
			if(browser != null) {
				browser.openURL(new URL(completeUrl));
			}
			// Returns true even when no browser could be obtained and no URL was opened.
			return true;
		} catch (PartInitException ex) {
			log.error("Cannot open browser due to " + ex);
		} catch (MalformedURLException ex) {
			log.error("Cannot open URL " + completeUrl + " due to " + ex);
		}
		return false;
	}
	
	@Override
	public Image getImageOfUser(int userID, int size, int thumbUploadNum) {
		// Non-positive ids have no picture and get the shared placeholder.
		if (userID <= 0) {
			return emptyProfilePic;
		}
		
		// Example: user 42, size 50, upload 3 gives "pic_42_3_50.png", so a new upload number or
		// size leads to a separate cache file.
		String localCacheName = "pic_" + userID + "_" + thumbUploadNum + "_" + size + ".png";
		
		IPath imagesPath = Activator.getDefault().getStateLocation();
		if (imagesPath == null) {
			return S2CPluginUtilities.emptyProfilePic;
		}
		File userImage = imagesPath.append(localCacheName).toFile();
		if (userImage == null) {
			return S2CPluginUtilities.emptyProfilePic;
		}
		
		// refresh the cached image when missing or expired
		if ( (!userImage.exists())
			|| userImage.lastModified() < lastModifThreshold()) {
			// The file is downloaded when it is missing or older than 15 days; a failed download
			// returns the placeholder.
			try {
				Utils.saveImageToFile(userID, size, thumbUploadNum, userImage.getAbsolutePath());
			} catch (IOException e) {
				log.error("Cannot read/write the image of user " + userID, e);
				return S2CPluginUtilities.emptyProfilePic;
			}			
		}
		
		try {
			// Apart from the shared placeholder, each return below hands out a newly created
			// Image.
			Image res = new Image(SWTUIUtilities.getDisplay(), userImage.getAbsolutePath()); 
			ImageData imgData = res.getImageData();
			if (imgData == null) {
				res.dispose();
				return  S2CPluginUtilities.emptyProfilePic;
			}
			// Only the width is compared, so an image already size pixels wide comes back unscaled
			// whatever its height; otherwise it is scaled to size by size and the unscaled Image
			// is disposed.
			if (imgData.width == size) {
				return res;
			}
			imgData = imgData.scaledTo(size, size);
			res.dispose();
			return new Image(SWTUIUtilities.getDisplay(), imgData);
		} catch (Exception e) {
			log.error("Cannot display user image", e);
			return  S2CPluginUtilities.emptyProfilePic;
		}
	}

	@Override
	public void saveSearchHistoryEntry(String entry) {
		// addSearchHistoryEntry returns the serialized history; null or empty means nothing is
		// written.
		String serializedHistory = SearchHistoryManager.addSearchHistoryEntry(entry);
		if (Utils.isNullOrEmpty(serializedHistory)) {
			return;
		}
		IPath searchHistoryPath = Activator.getDefault().getStateLocation();
		if (searchHistoryPath == null) {
			return;
		}
		File searchHistoryFile = searchHistoryPath.append("searchHistory.bin").toFile();
		try {
			// Written to searchHistory.bin in the state location, encoded with the platform
			// default charset.
			Utils.saveToFile(searchHistoryFile.getAbsolutePath(), serializedHistory.getBytes());
		} catch (IOException e) {
			log.error("Cannot save into history search " + entry);
		}
	}	
	
////////////////////// IMAGES STUFF
	private static long expirationTime = 1000*3600*24*15;
	/**
	 * Subtracts expirationTime, 1000*3600*24*15 = 1296000000 ms; the product is int arithmetic and
	 * stays below Integer.MAX_VALUE. Cached pictures modified before the returned moment are
	 * fetched again.
	 */
	private static long lastModifThreshold() {
		return System.currentTimeMillis() - expirationTime; // 15 days ago
	}
	
	@Override
	public Shell getShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// Null when there is no active workbench window, for example when called off the UI
		// thread.
		if (window == null) {
			log.error("Cannot find active window");
			return null;
		}

		return window.getShell();		
	}
	
	@Override
	public void notifyLoginAttempt(boolean result) {
		// Forwards to LoginHandler's static method.
		LoginHandler.notifyLoginAttempt(result);
	}	
	
	/**
	 * @return the active workbench page, null if not available
	 */
	public static IWorkbenchPage getActivePage() {
		// PlatformUI.getWorkbench throws IllegalStateException when no workbench is running; any
		// exception here becomes null.
		try {
			IWorkbench workbench=PlatformUI.getWorkbench();
			IWorkbenchWindow window = workbench == null ? null : workbench.getActiveWorkbenchWindow();
			return window == null ? null : window.getActivePage();
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Returns the active IFile, null if missing
	 * @return the IFile of the active editor, null if there is no active editor or its input does not adapt to an IFile
	 */
	public static IFile getActiveFile(IWorkbenchPage page) {
		if(page == null) {
			return null;
		}
		
		IEditorPart editorPart = page.getActiveEditor();
		if (editorPart == null) {
			return null;
		}
		
		IEditorInput input = editorPart.getEditorInput();
		if (input == null) {
			return null;
		}
		Object file = input.getAdapter(IFile.class);
		// getAdapter may return any object; the instanceof check also rejects null.
		if (file == null || !(file instanceof IFile)) {
			return null;
		}
		return (IFile) file;
	}
		
	// guess the type of the open file
	@Override
	public String guessLanguage(Object file) {
		// Only IFile inputs are classified; any other object gives "".
		if (file == null || !(file instanceof IFile)) {
			return "";
		}

		IContentType contentType = null;
		try {
			IContentDescription descr = ((IFile) file).getContentDescription();
			if (descr == null) {
				return "";
			}

			contentType = descr.getContentType();
		} catch (CoreException e) {
			// A CoreException is logged and treated as unknown content, which ends in "".
			log.warn("Cannot guess content type due to" + e);
			contentType = null;
		}
		
		if (contentType != null) {
			String contentTypeID = contentType.getId();
			// IDs are compared ignoring case; for example, a file whose content type is
			// org.eclipse.jdt.core.javaSource gives "Java", and an unlisted id gives "".
			if (contentTypeID.equalsIgnoreCase("org.eclipse.jdt.core.javaSource")
				|| contentTypeID.equalsIgnoreCase("org.eclipse.jdt.core.javaProperties")
				|| contentTypeID.equalsIgnoreCase("org.eclipse.jdt.core.JARManifest")) {
				return "Java";
			} else if (contentTypeID.equalsIgnoreCase("org.eclipse.cdt.core.cxxSource")
				|| contentTypeID.equalsIgnoreCase("org.eclipse.cdt.core.cxxHeader")) {
				return "C++";
			} else if (contentTypeID.equalsIgnoreCase("org.eclipse.cdt.core.cHeader")
				|| contentTypeID.equalsIgnoreCase("org.eclipse.cdt.core.cSource")) {
				return "C";
			} else if (contentTypeID.equalsIgnoreCase("org.eclipse.core.runtime.xml")
				|| contentTypeID.equalsIgnoreCase("org.eclipse.wst.xml.core.xmlsource")) {
				return "XML";
			} else if (contentTypeID.equalsIgnoreCase("org.eclipse.wst.xml.core.xslsource")) {
				return "XSL";
			} else if (contentTypeID.equalsIgnoreCase("org.eclipse.wst.dtd.core.dtdsource")) {
				return "DTD";
			} else if (contentTypeID.equalsIgnoreCase("org.eclipse.xsd")
				|| contentTypeID.equalsIgnoreCase("org.eclipse.wst.xsd.core.xsdsource")) {
				return "XSD";
			}
		}

		return "";
	}	
}
