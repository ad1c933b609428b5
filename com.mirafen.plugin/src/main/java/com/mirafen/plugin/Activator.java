/*
 * Bootstraps the plugin. The constructor picks an Eclipse log, loads the app configuration from
 * the client bundle's log4j file, and applies any custom server path and the proxy. It then queues
 * a UI task that waits for the workbench, marks the session logged out, may start LoginPoller, and
 * loads the search history. start() and stop() set and clear the static instance that getDefault()
 * and that task read, and log() writes through the Eclipse log.
 */
package com.mirafen.plugin;

import com.mirafen.plugin.provider.SessionSourceProvider;
import com.mirafen.plugin.utils.LoginPoller;
import com.mirafen.plugin.utils.ProxyManager;
import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.ui.swt.IS2CMainContainer;
import com.mirafen.ui.swt.SWTUIUtilities;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.ISourceProviderService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.mirafen.plugin";

	private static Activator plugin;

	private static Logger log = Logger.getLogger(Activator.class);

	private static ILog logger;
	
	public Activator() {
		//Setup ILog to log info while the Plugin fully loads (see log method)
		try {
			// The runtime bundle's log is reachable while this plugin is still loading. If that
			// lookup throws, the plugin's own log is tried, and if that also throws, logger stays
			// null.
			Bundle bundle = Platform.getBundle("org.eclipse.core.runtime");
			logger = Platform.getLog(bundle);
		} catch (Throwable e) {
			try {
				logger = getLog();
			}catch(Throwable inside) {
				
			}
		}
		String basePath = S2CPluginUtilities.getResourcePath(
				"com.mirafen.client", "log4jConfig.xml");

		AppConfig.get().initialize(basePath);
		
		//Check if custom web site is set, otherwise caught back by global defaults.
		String customSitePath=S2CPluginUtilities.getCustomSitePath();
		if(!Utils.isNullOrEmpty(customSitePath))
			 WebConnector.setServerPath(customSitePath);
		
		//Set proxy configuration.
		ProxyManager.setProxy();
		
		log.info("Starting plugin on base path: " + basePath + ";color blue is "
				+ SWTUIUtilities.BLUE);
		
		Display.getDefault().asyncExec(new Runnable() {				
			@Override
			public void run() {
				// While the workbench is still starting, this same Runnable reschedules itself on
				// the UI thread every 1000 ms, retrying until the active window can be fetched.
				if (PlatformUI.getWorkbench().isStarting()) {
					log.info("Not yet ready for workbench");
					Display.getDefault().timerExec(1000, this);
				}else {
					//PlatformUI initialized
					IWorkbenchWindow window=PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					ISourceProviderService service = window.
			            getService(ISourceProviderService.class);
				    SessionSourceProvider sessionSourceProvider = 
				        (SessionSourceProvider) service
				            .getSourceProvider(SessionSourceProvider.SESSION_STATE);
				    sessionSourceProvider.setLoggedIn(false, window);
				    
				    String[] credentials = S2CPluginUtilities.get().getCredentials();
					// Polling starts only for a credentials array with exactly CRED_INFO_NUM
					// entries; null or any other length leaves the session logged out with no
					// poller.
					if(credentials!=null && credentials.length==IS2CMainContainer.CRED_INFO_NUM)
						LoginPoller.start(sessionSourceProvider, window,
								LoginPoller.PERIOD_NOT_LOGGED);
					
					// This reads the static instance that start() sets, so this branch relies on
					// start() having run before the workbench finished starting.
					IPath searchHistoryPath = plugin.getStateLocation();
					if(searchHistoryPath!=null){
						File searchHistoryFile = searchHistoryPath.append("searchHistory.bin").toFile(); 
						SearchHistoryManager.loadSearchHistoryFromFile(searchHistoryFile);						
					}
				}
				
			}
		});
	}
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static void log(int severity, String message) {
		//Try to log via Eclipse facilities; if that fails (eg. while the plugin is loading),
		//fall back to log4j
		try {
			// A null logger, left when both lookups in the constructor failed, throws here and
			// also ends in the catch.
			logger.log(new Status(severity,PLUGIN_ID,message));
		}catch(Throwable t){
			log.error("Cannot log due to "+t,t);
		}
	}
}
