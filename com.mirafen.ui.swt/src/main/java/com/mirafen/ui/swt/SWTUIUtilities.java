/*
 * Holds the shared fonts, colors and cursors for the SWT screens, built once when the class is
 * loaded. It also has helpers for finding the display, running code on the UI thread, loading
 * classpath images and fitting CCombo text. The static fields are initialised at class load, and
 * the cursors call getDisplay, so the first use of the class obtains a display, creating the
 * default one if the current thread has none. setCComboLeftAlignedText ties a combo to
 * onSelectedCCombo and onResizeCCombo. These share the selection index stored on the combo and
 * refit the chosen item into the combo's width.
 */
package com.mirafen.ui.swt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 
 * Utilities for SWT UI purposes
 *
 */
public class SWTUIUtilities {

	protected static Logger log = Logger.getLogger(SWTUIUtilities.class);
	
	/*
	 *  FONTS - start
	 */
	public static Font BOLD_LARGE_TEXT =  SWTResourceManager.getFont("Verdana", 12, SWT.BOLD);
	public static Font BOLD_TEXT =  SWTResourceManager.getFont("Verdana", 11, SWT.BOLD);
	public static Font BOLD_SMALL_TEXT =  SWTResourceManager.getFont("Verdana", 10, SWT.BOLD);
	public static Font BOLD_SMALLER_TEXT =  SWTResourceManager.getFont("Verdana", 9, SWT.BOLD);
	public static Font BOLD_SMALLEST_TEXT =  SWTResourceManager.getFont("Verdana", 8, SWT.BOLD);
	
	private static Font robotoReg = null;
	/**
	 * Loads the bundled font file and creates the font on the first call only. Every later call
	 * returns that same instance, whatever size it is given.
	 */
	public static Font getRobotoRegular(int fontSize){
		if(robotoReg == null){
			getDisplay().loadFont("font/Roboto-Regular.ttf"); 
			robotoReg = new Font(getDisplay(), "Roboto", fontSize, SWT.NORMAL);
		}
		return robotoReg;
	}
	
	public static Font LARGEST_TEXT =  SWTResourceManager.getFont("Verdana", 14, SWT.NORMAL);
	public static Font LARGE_TEXT =  SWTResourceManager.getFont("Verdana", 12, SWT.NORMAL);
	public static Font LBL_TEXT =  SWTResourceManager.getFont("Verdana", 10, SWT.NORMAL);
	public static Font ADD_SNIP_TEXT =  SWTResourceManager.getFont("Verdana", 9, SWT.NORMAL);
	public static Font SMALL_TEXT =  SWTResourceManager.getFont("Verdana", 8, SWT.NORMAL);

	public static Font CODE_TEXT =  SWTResourceManager.getFont("Courier New", 9, SWT.NORMAL);
	
	/*
	 *  FONTS - end
	 */
	
	/*
	 *  COLORS - start
	 */

	public static Color LIGHT_GREY = SWTResourceManager.getColor(156, 155, 155);
	public static Color GREY_XTRA_LIGHT = SWTResourceManager.getColor(190, 190, 190);
        
	public static Color BLUE = SWTResourceManager.getColor(0, 0, 255);
	public static Color ORANGE = SWTResourceManager.getColor(220, 145, 27);
	public static Color ORANGE_LIGHT = SWTResourceManager.getColor(243, 146, 0);
	public static Color ORANGE_BRIGHT = SWTResourceManager.getColor(0xfd, 0xc7, 0x91);

	public static Color GREEN_BCG = SWTResourceManager.getColor(0xef, 0xfa, 0xdf);

	public static Color BLACK = SWTResourceManager.getColor(0, 0, 0);
	public static Color WHITE = SWTResourceManager.getColor(SWT.COLOR_WHITE);
	public static Color RED = SWTResourceManager.getColor(SWT.COLOR_RED);
     
	public static Color tooltipColor = SWTResourceManager.getColor(153, 204, 255);  
    
	public static Color BCG_WIDGET = SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND);
	
	/*
	 *  COLORS - end
	 */
	
	/*
	 * OTHERS
	 */
	
	public static Cursor handCursor = new Cursor(SWTUIUtilities.getDisplay(), SWT.CURSOR_HAND);
	public static Cursor normalCursor = new Cursor(SWTUIUtilities.getDisplay(), SWT.CURSOR_ARROW);
	
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		// may be null if outside the UI thread
		if (display == null)
			display = Display.getDefault();
		return display;
	}

	public static void asyncExec(Runnable r) {
		Display d = getDisplay();
		// Runs nothing when no display is found.
		if (d == null)
			return;

		d.asyncExec(r);
	}

	public static void syncExec(Runnable r) {
		Display d = getDisplay();
		if (d == null)
			return;

		d.syncExec(r);
	}
	
	public static void clearChildren(Composite parent) {
		// Disposes each direct child; the parent itself stays usable and can be filled again.
		Control[] children = parent.getChildren();
		if (children == null)
			return;

		for (Control child : children)
			child.dispose();
	}
	
	public static Image getImageFromPackagePath(String path){
		if(path == null)
			return null;
		
		Image img = null;
		// The path is resolved as a class resource: relative to this class's package, or from the
		// classpath root when it has a leading slash. A missing resource is turned into
		// FileNotFoundException so that it goes to the IOException branch, which logs the path and
		// returns null.
		try (InputStream in = SWTUIUtilities.class.getResourceAsStream(path)) {
			if (in == null)
				throw new FileNotFoundException(path);
			img = new Image(getDisplay(), in);
		} catch (IOException e) {
			log.error("Cannot find the image at path " + path);
		}
		return img;
	}
	
	public static void setCComboLeftAlignedText(final CCombo combo) {
		combo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				onSelectedCCombo(combo);
			}
		});
		
		combo.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				onResizeCCombo(combo);
			}
		});
		
		// Runs once right away so that the selectionIndex data exists before any resize event
		// reads it.
		onSelectedCCombo(combo);
	}

	protected static void onSelectedCCombo(CCombo combo) {
		// save the selection index
		combo.setData("selectionIndex", combo.getSelectionIndex());
			
		// A negative index means nothing is selected, and the text is then left alone.
		int selIndex = combo.getSelectionIndex();
		if(selIndex < 0)
			return;
		String text = combo.getItem(selIndex);
			
		GC gc = new GC(combo);
		int textWidth = gc.stringExtent(text).x;
			
        // first, reset single char limit
        combo.setTextLimit(text.length());
	        
		// Pixels taken off the client width to leave room beside the text. The fit is measured
		// against what remains.
		int magicConst = 14;
		int comboWidth = combo.getClientArea().width - magicConst;
			
		// Adjust the text
		if( textWidth > comboWidth ) {
			// Worked case: a 10-character item 100 px wide in a 64 px client area gives comboWidth
			// 50 and an average of 10 px, so the first guess is 5. The loop then measures the
			// first 6 characters (60 px, too wide), drops to 4, measures the first 5 (50 px, fits)
			// and stops at a limit of 4.
			int averageCharWidth = textWidth / text.length();
			
			// the limit will be determinate by an approximation
			// of number of chars to display
			int tempLimit = comboWidth / averageCharWidth;
			// Caps the guess at length - 1 so that substring(0, tempLimit + 1) stays inside the
			// string.
			if( tempLimit >= text.length() ) {
				tempLimit = text.length() - 1;
			}
				
			// find real char limit
			while(tempLimit > 0 && comboWidth < gc.stringExtent(text.substring(0, tempLimit + 1)).x) {
				tempLimit--;
			}
				
			// At least one character is kept even when none fits.
			if(tempLimit == 0)
				tempLimit++;
	            
			combo.setTextLimit(tempLimit);
		}
			
		combo.setText(text);
		gc.dispose();
	}

	protected static void onResizeCCombo(CCombo combo) {
		// Reads the index stored by onSelectedCCombo. The cast assumes setCComboLeftAlignedText
		// was used, since that method stores the key before any resize.
		int selIndex = (Integer) combo.getData("selectionIndex");
		if(selIndex < 0)
			return;
		
		String text = combo.getItem(selIndex);
			
        // first, reset single char limit
        combo.setTextLimit(text.length());
	        
		GC gc = new GC(combo);
		int textWidth = gc.stringExtent(text).x;

		int magicConst = 14;
		int comboWidth = combo.getClientArea().width - magicConst;
			
		// Adjust the text
		if( textWidth > comboWidth ) {
			// Same fitting as in onSelectedCCombo, run again with the new client width.
			int averageCharWidth = textWidth / text.length();
				
			// the limit will be determinate by an approximation
			// of number of chars to display
			int tempLimit = comboWidth / averageCharWidth;
			if( tempLimit >= text.length() ) {
				tempLimit = text.length() - 1;
			}
				
			// find real char limit
			while(tempLimit > 0 && comboWidth < gc.stringExtent(text.substring(0, tempLimit + 1)).x) {
				tempLimit--;
			}
				
			if(tempLimit == 0)
				tempLimit++;
	            
			combo.setTextLimit(tempLimit);
		}
			
		combo.setText(text);
		gc.dispose();
	}
	
	@Override
	protected void finalize() throws Throwable {
		robotoReg.dispose();
		super.finalize();
	}
}
