/*
 * Stacks one centred Label per entry of lines in a single-column grid on a white background, each
 * with its own font, colour and optional click listener.
 */
package com.mirafen.ui.swt;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MultiLineLabel extends Composite{

	protected static Logger log = Logger.getLogger(MultiLineLabel.class);
	
	/**
	 * fonts is indexed without a check, so it must be non-null and at least as long as lines.
	 * foregroundColors and mouseListeners may be null or hold null entries, which give black text
	 * and no listener. When present, they must also be at least as long as lines.
	 */
	public MultiLineLabel(Composite parent, String[] lines, Font[] fonts, Color[] foregroundColors, MouseListener[] mouseListeners) {
		super(parent, SWT.NONE);
		this.setBackground(SWTUIUtilities.WHITE);
		final GridLayout gInnerCont = new GridLayout(1, true);
		this.setLayout(gInnerCont);
		
		for(int i = 0; i < lines.length; i++){
			Label lbl = new Label(this, SWT.NONE);
			lbl.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, true));
			lbl.setFont(fonts[i]);
			lbl.setBackground(SWTUIUtilities.WHITE);
			if(foregroundColors != null && foregroundColors[i] != null)
				lbl.setForeground(foregroundColors[i]);
			else
				lbl.setForeground(SWTUIUtilities.BLACK);
			lbl.setAlignment(SWT.CENTER);
			lbl.setText(lines[i]);
			
			// A label with a listener also gets the hand cursor, so it reads as clickable.
			if(mouseListeners != null && mouseListeners[i] != null){
				lbl.addMouseListener(mouseListeners[i]);
				lbl.setCursor(SWTUIUtilities.handCursor);
			}
		}
	}
	
}
