package com.mirafen.ui.swt;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Base for plugin composites. Subclasses supply saveInput and setErrorMessage, which the focus
 * helpers and callers use.
 */
public abstract class S2CComposite extends Composite {


	protected static Logger log = Logger.getLogger(S2CComposite.class);

	protected IS2CMainContainer parentWindow = null;
	private IParentAction invokeParentAction = null;

	public S2CComposite(IS2CMainContainer parentWindow, Composite parent, int style) {
		super(parent, style);
		this.parentWindow = parentWindow;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Set Tab key listener to enable quick navigation.
	 * 
	 * @param currentControl 
	 * @param nextControl
	 */
	protected void setTabKeyListener(final Control currentControl, final Control nextControl) {
		currentControl.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.TAB) {
					// Cancelling doit stops the platform's own traversal, so focus lands only on
					// nextControl.
					e.doit = false;
					nextControl.setFocus();
				}
			}
		});
	}
	
	/**
	 * Set focus listener on the control using black as focus color and light grey as default text color.
	 * 
	 * @param currentControl 
	 * @param defaultVal
	 */	
	protected void setFocusListener(final Text currentControl, final String defaultVal) {
		setFocusListener(currentControl, defaultVal, SWTUIUtilities.BLACK, SWTUIUtilities.LIGHT_GREY);
	}
	
	/**
	 * Set focus listener on the control: if on focus gained the control has the default value,
	 * delete the text and assign the focusOn color; if on focus lost the control is empty, 
	 * re-insert the default value and assign the defaultTextFont color.
	 * 
	 * @param currentControl 
	 * @param defaultVal
	 * @param focusOn
	 * @param defaultTextFont
	 */
	protected void setFocusListener(final Text currentControl, final String defaultVal, 
			                        final Color focusOn, final Color defaultTextFont) {
		currentControl.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				currentControl.setForeground(focusOn);
				// Placeholder text is cleared on focus only while the field still holds the
				// default or blank text. Typed input is kept.
				if (!checkTxtChanged(currentControl, defaultVal)) currentControl.setText("");
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				// Input is saved before the placeholder is put back, so an emptied field is saved
				// as typed and not as the default value.
				saveInput();
				if (checkTxtChanged(currentControl, defaultVal)) currentControl.setForeground(focusOn);
				else {
					currentControl.setForeground(defaultTextFont);
					currentControl.setText(defaultVal);
				}
			}
		});		
	}	
	
	/**
	 * Returns false for blank or whitespace-only text, and for text that equals defaultVal after
	 * trimming, so "  Name " with default "Name" counts as unchanged. Controls other than Text and
	 * StyledText always count as unchanged.
	 */
	protected boolean checkTxtChanged(Control t, String defaultVal) {
		String text = "";
		if (t instanceof Text)
			text = ((Text) t).getText();
		else if (t instanceof StyledText)
			text = ((StyledText) t).getText();
		
		text = text.trim();
		if (text.isEmpty()) return false;
		return !text.equals(defaultVal);		
	}
	
	
	protected abstract void saveInput();
	public abstract void setErrorMessage(String msg);


	public IParentAction getInvokeParentAction() {
		return invokeParentAction;
	}

	public void setInvokeParentAction(IParentAction invokeParentAction) {
		this.invokeParentAction = invokeParentAction;
	}


}
