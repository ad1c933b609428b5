/*
 * Base for modeless JFace dialogs whose actions are carried out by doAction in subclasses. A mouse
 * press on a label button from createS2CButton, the Enter key via checkEnterKeyPressure, or a
 * selection on a button passed to setListenerForActionButton runs doAction first. doAction reports
 * failure through setErrorMessage, which sets the shared error flag. The dialog closes through
 * okPressed only when that flag is clear. The built-in button handling does nothing, so these
 * paths are the only way the dialog closes itself.
 */
package com.mirafen.ui.swt;

import com.mirafen.utils.Utils;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Abstract class for dialogs
 *
 */
public abstract class S2CDialog  extends Dialog {
	
	/**
	 * Shown only while error is set. It may be null, in which case setErrorMessage still updates
	 * the flag.
	 */
	protected Label errorMsgLabel;

    protected S2CComposite contentCompo;

    protected boolean error = false;
    /**
     * Checked only by the label buttons' mouse handler: an action without error closes the dialog
     * only if this is true.
     */
    protected boolean closeDialog = false;
    
    protected IS2CMainContainer parentWindow = null;
    
    protected boolean resizable = false;
    
    public S2CDialog(IS2CMainContainer parentWindow) {
    	this(parentWindow, false);
    }
    
    public S2CDialog(IS2CMainContainer parentWindow, boolean isResizable) {
        // A null parentWindow gives a dialog with no parent shell, but createS2CButton and
        // setWindowImage still call parentWindow to fetch images.
        super( parentWindow== null ? null : parentWindow.getShell());
        this.parentWindow = parentWindow;

        resizable = isResizable;
        if(isResizable) {
        	setShellStyle(SWT.MAX | SWT.RESIZE | SWT.MIN | SWT.CLOSE | SWT.TITLE);
        } else {
        	setShellStyle(SWT.TITLE | SWT.MIN | SWT.CLOSE | SWT.MAX);
        }
        // open() returns at once instead of waiting for the dialog to close.
        setBlockOnOpen(false);
    }
    
    protected boolean isResizable() {
		return resizable;
	}

	@Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
    }
	
	protected void setContent(S2CComposite content){
		this.contentCompo = content;
	}
    
	protected Label createS2CButton(Composite parent,String btnText,String imageName) {
    	// The parent must use a GridLayout, or this cast fails. Each call widens it by one column,
    	// so the buttons lie in one row.
    	GridLayout gl = (GridLayout) parent.getLayout();
    	gl.numColumns++;
        Label button = new Label(parent,SWT.NONE);

        button.setAlignment(SWT.CENTER);
        
        button.setBackground(SWTUIUtilities.LIGHT_GREY);
        button.setForeground(SWTUIUtilities.WHITE);
        
        button.setFont(SWTUIUtilities.BOLD_TEXT);

        button.setText(btnText);
        button.setImage(parentWindow.getPluginImage(imageName));
        
        button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				doAction();
				// doAction runs before this check, so error reflects the result of this action.
				if(!error) {
					if(closeDialog)  {
						okPressed();
					}
				}
			}
		});
			
	    button.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				handleButtonSelectionEvent(event);
			}
		});
		    
	    button.setCursor(SWTUIUtilities.handCursor);
 		
        return button;
    }

	private void handleButtonSelectionEvent(Event event) {
		if(!error) {
			okPressed();
		} else {
			// Clearing doit cancels the selection event while an error is shown.
			event.doit = false;
		}
	}
	
	protected void checkEnterKeyPressure(KeyEvent e) {
		if ( e.keyCode == SWT.CR ) {
			// Unlike the label buttons, Enter closes on success whatever closeDialog holds.
			doAction();
			if(!error) {
				okPressed();
			}
		}
	}
	
	/**
	 * The selection, from the mouse or the keyboard, runs doAction first, so by the time the
	 * selection handler checks the error flag, doAction has already set it.
	 */
	protected void setListenerForActionButton(Button button) {
	    button.addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				doAction();
				handleButtonSelectionEvent(event);
			}
		});
	}
	
    abstract protected void doAction();

    // default button handling is disabled
    @Override
    protected void buttonPressed(int buttonId) {
    }


    protected void setErrorMessage(String text) {
        // Null or empty text clears the error and hides the label. For example,
        // setErrorMessage("") after a failed action lets the next successful action close the
        // dialog.
        if (Utils.isNullOrEmpty(text)) {
            error = false;
        } else {
        	if(errorMsgLabel !=null)
        		errorMsgLabel.setText(text);
            error = true;
        }
        if(errorMsgLabel !=null)
        	errorMsgLabel.setVisible(error);
        
        // set also content composite to have this message displayed properly
        if(contentCompo !=null)
        	contentCompo.setErrorMessage(text);
    }

    protected void setWindowImage(Shell shell,String fileName){
    	// Any failure to load or set the icon is swallowed, and the shell keeps the image it had.
    	try {
			Image icon = parentWindow.getPluginImage(fileName);
			shell.setImage(icon);
		} catch (Throwable e1) {
		}
    }
    
}
