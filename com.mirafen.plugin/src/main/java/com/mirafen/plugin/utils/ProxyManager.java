/*
 * Finds the proxy that the platform proxy settings select for the server address and copies its
 * host and port into WebConnector. The proxy service is reached through an OSGi ServiceTracker
 * that is opened once when the class loads.
 */
package com.mirafen.plugin.utils;

import com.mirafen.utils.WebConnector;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class ProxyManager {
	/**
	 * Opened in the static block and not closed here, so getService returns whatever IProxyService
	 * is registered at the time of each call.
	 */
	private final static ServiceTracker<IProxyService, IProxyService> proxyTracker;

	static {
		// get a handle to the proxy service
		proxyTracker = new ServiceTracker<IProxyService, IProxyService>(FrameworkUtil.getBundle(ProxyManager.class).getBundleContext(), IProxyService.class.getName(), null);
		proxyTracker.open();
	}
	
	private final static IProxyService getProxyService() {
		return proxyTracker.getService();
	}

	protected static Logger log = Logger.getLogger(ProxyManager.class);
	
	/**
	 * Setting the proxy: a necessary operation in order to work.
	 */
	public static void setProxy() {
		log.info("Setting proxy...");
		IProxyService proxyService = getProxyService();
		IProxyData []proxyDataForHost = null;
		
		try {
			// select returns the proxy entries that apply to the scheme and host of the server
			// URI.
			proxyDataForHost = proxyService.select(new URI(WebConnector.getServerPath()));
		} catch (URISyntaxException e) {
			log.error("Cannot find url for proxy service due to " + e, e);
			return;
		}
	
		if (proxyDataForHost != null) {
			log.info("proxyDataForHost not null; size=" + proxyDataForHost.length);
			for (IProxyData data : proxyDataForHost) {
				log.info("proxyDataForHost.data=" + data);
				// Entries without a host are skipped; each entry with a host is passed on in array
				// order.
				if (data.getHost() != null) {
					log.info("setting proxy to " + data.getHost() + ":" + data.getPort());
					WebConnector.setProxySettings(data.getHost(), data.getPort());
				}
			}
		}
	
		proxyService = null;		
	}
}
