/*
 * Caches colours by RGB and fonts by name, size and style on the default display, so repeated
 * requests return the same instance; the synchronized methods guard the two maps.
 */
package com.mirafen.ui.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Fonts and colours shared by the dialogs: each is made once and kept.
 */
public class SWTResourceManager {
	private static Map<RGB, Color> colors = new HashMap<RGB, Color>();
	private static Map<String, Font> fonts = new HashMap<String, Font>();

	/**
	 * System colours come straight from the display and aren't cached here.
	 */
	public static Color getColor(int systemColorID) {
		return Display.getDefault().getSystemColor(systemColorID);
	}

	public static synchronized Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getDefault(), rgb));
	}

	public static synchronized Font getFont(String name, int size, int style) {
		// Name "Sans", size 10, style 1 give the key "Sans|10|1".
		return fonts.computeIfAbsent(name + '|' + size + '|' + style,
				key -> new Font(Display.getDefault(), new FontData(name, size, style)));
	}
}
