package com.mirafen.plugin.utils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Images of the plug-in bundles, each loaded once and kept.
 */
public class ResourceManager {
	private static Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * @param bundleName the symbolic name of the bundle holding the image
	 * @param path the image's path inside the bundle
	 * @return the image, or null when the bundle has none there
	 */
	public static synchronized Image getPluginImage(String bundleName, String path) {
		String key = bundleName + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			Bundle bundle = Platform.getBundle(bundleName);
			URL url = bundle == null ? null : FileLocator.find(bundle, new Path(path), null);
			if (url == null)
				return null;
			image = ImageDescriptor.createFromURL(url).createImage();
			images.put(key, image);
		}
		return image;
	}
}
