/*
 * Hosts LoginComposite in a dialog titled Login that has no buttons. createDialogArea places the
 * composite in a FillLayout container and registers a parent action. That action reports each
 * attempt to the main container and closes the dialog on success. getInitialSize takes its height
 * from the composite.
 */
package com.mirafen.ui.swt;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LoginDialog extends S2CDialog {

	protected static Logger log = Logger.getLogger(LoginDialog.class);
	
	private LoginComposite loginComposite;
	
	
	public LoginDialog(IS2CMainContainer parentWindow) {
		super(parentWindow);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Login");
		setWindowImage(shell, "MiraFen16x16.png");
	}

	/**
	 * Returning null leaves the dialog without a button bar; the login starts from the composite
	 * itself.
	 */
	protected Control createButtonBar(Composite parent) {
		return null;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
		Composite container = (Composite) super.createDialogArea(parent);
		container.setBackground(SWTUIUtilities.WHITE);
		container.setLayout(new FillLayout());
		loginComposite = new LoginComposite(parentWindow, container, SWT.NONE);
		
		setContent(loginComposite);
		loginComposite.setInvokeParentAction(new IParentAction() {
			@Override
			public boolean run(boolean result) {
				parentWindow.notifyLoginAttempt(result);
				if(result){
					close();
				}
				return true;
			}
		});
		
		return container;
	}
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
	}
	
	/**
	 * The width is fixed at 360. loginComposite is set in createDialogArea, so this must be called
	 * after it.
	 */
	protected Point getInitialSize() {
		return new Point(360, loginComposite.getDialogHeight());
	}


	@Override
	protected void doAction() {
		
	}
}
