/*
 * Shows an about box with the application version, contact and website links, and a
 * connection-settings area where the user can switch the web-service server URL. createDialogArea
 * places every widget at fixed pixel positions and keeps the URL box, CHANGE label and web-app
 * link in fields. setNewServerUrl uses them as a two-step toggle: the first call unlocks the URL
 * box, and the second checks the typed URL, applies it across the application and logs in again.
 * The web-app link appears only while the active server differs from the base path captured when
 * the class loaded.
 */
package com.mirafen.ui.swt;

import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SitePathObservable;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.UserWS;

import org.apache.log4j.Logger;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing version info, contacts and connection settings
 */
public class AboutDialog extends S2CDialog {
	
	protected static Logger log = Logger.getLogger(AboutDialog.class);
	// the base path as configured before the user manually set a custom path
	private static String s_originalBasePath = AppConfig.get().getSiteBasePath();
	/**
	 * Horizontal centering uses (WINDOW_WIDTH - width) / 2, e.g. a 240-pixel widget starts at x =
	 * (480 - 240) / 2 = 120.
	 */
	private final int WINDOW_WIDTH = 480;
	
	/**
	 * Filled in createDialogArea; setWebAppLink writes to it, so it may only run after the link
	 * widget exists.
	 */
	private Link webAppLink = null;
	private Text apiServerUrlTxt;
	private Label changeServerUrlBtn;
	
	public AboutDialog(IS2CMainContainer parentWindow) {
		super(parentWindow);
	}
	
	protected void configureShell(Shell shell) {
	   super.configureShell(shell);
	   shell.setText("About Us");
	   setWindowImage(shell, "MiraFen16x16.png");
	}
	
	protected Control createButtonBar(Composite parent) {
		// Returning null leaves the dialog without a button bar; settings are applied through the
		// CHANGE label and the Enter key instead.
		return null;
	}
	
	// the page body
	protected Control createDialogArea(Composite parent) {
		
		parent.setBackground(SWTUIUtilities.WHITE);
		final Composite container = (Composite) super.createDialogArea(parent);
		container.setBackground(SWTUIUtilities.WHITE);
		// With no layout, each child must be placed with setBounds in pixels, sized against the
		// 480-pixel width from getInitialSize.
		container.setLayout(null);
		
		Label s2cLogo = new Label(container, SWT.NONE);
		s2cLogo.setBackground(SWTUIUtilities.WHITE);
		s2cLogo.setText("S2C Logo");
		s2cLogo.setImage(parentWindow.getPluginImage("MiraFen40x240.png"));
		int width = 240;
		s2cLogo.setBounds((WINDOW_WIDTH-width)/2, 40, width,40);
		
		String ver = parentWindow.getAppVersion();
		Text lblVersion = new Text(container, SWT.CENTER);
		lblVersion.setBackground(SWTUIUtilities.WHITE);
		lblVersion.setForeground(SWTUIUtilities.LIGHT_GREY);
		lblVersion.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		width = 240;
		lblVersion.setBounds((WINDOW_WIDTH-width)/2, 95, width, 20);
		lblVersion.setText("Version: " + ver);
		lblVersion.setEditable(false);
		
		Text contactUsMailLink = new Text(container, SWT.CENTER);
		contactUsMailLink.setBackground(SWTUIUtilities.WHITE);
		contactUsMailLink.setForeground(SWTUIUtilities.ORANGE);
		contactUsMailLink.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		width = 280;
		contactUsMailLink.setBounds((WINDOW_WIDTH-width)/2, 130, width, 20);
		contactUsMailLink.setText("Contact us at: info@contact.example");
		contactUsMailLink.setEditable(false);
		
		Link webSiteLink = new Link(container, SWT.CENTER);
		webSiteLink.setBackground(SWTUIUtilities.WHITE);
		webSiteLink.setForeground(SWTUIUtilities.ORANGE);
		webSiteLink.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		width = 200;
		webSiteLink.setBounds((WINDOW_WIDTH-width)/2, 165, width, 20);
		webSiteLink.setText("<a>Visit " + "www.site.example" + "</a>");
		webSiteLink.setCursor(SWTUIUtilities.handCursor);
		webSiteLink.addSelectionListener(new SelectionAdapter() 	{
	        @Override
	        public void widgetSelected(SelectionEvent e) 	{
	        	// Always opens the base path read at class load, even after the user has switched
	        	// to a custom server.
	        	parentWindow.openBrowser(s_originalBasePath);
	        }
		});
		
		webAppLink = new Link(container, SWT.CENTER);
		webAppLink.setBackground(SWTUIUtilities.WHITE);
		webAppLink.setForeground(SWTUIUtilities.ORANGE);
		webAppLink.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		width = 190;
		webAppLink.setBounds((WINDOW_WIDTH-width)/2, 200, width, 20);
		setWebAppLink();
		webAppLink.setCursor(SWTUIUtilities.handCursor);
		webAppLink.addSelectionListener(new SelectionAdapter() 	{
	        @Override
	        public void widgetSelected(SelectionEvent e) 	{
	        	// Reads the server path at click time, so it follows any change made later in this
	        	// dialog.
	        	String completeUrl = WebConnector.getServerPath();
	        	parentWindow.openBrowser(completeUrl);
	        }
		});
		webAppLink.setVisible(!s_originalBasePath.equalsIgnoreCase(WebConnector.getServerPath()));
		
		// the separator
		Label label = new Label(container, SWT.NONE | SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setBounds(0, 250, WINDOW_WIDTH, 10);
		
		// the connection settings part
		Label settingsTitleLbl = new Label(container, SWT.CENTER);
		settingsTitleLbl.setText("Connection settings");
		settingsTitleLbl.setForeground(SWTUIUtilities.LIGHT_GREY);
		settingsTitleLbl.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		settingsTitleLbl.setBackground(SWTUIUtilities.WHITE);
		width = 240;
		settingsTitleLbl.setBounds((WINDOW_WIDTH-width)/2, 270, width, 28);
		
		Label apiServerUrlLbl = new Label(container, SWT.RIGHT);
		apiServerUrlLbl.setText("Server URL:");
		apiServerUrlLbl.setForeground(SWTUIUtilities.ORANGE);
		apiServerUrlLbl.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		apiServerUrlLbl.setBackground(SWTUIUtilities.WHITE);
		apiServerUrlLbl.setBounds(0 , 312, 102, 20);
		
		// the text box containing the server URL
		apiServerUrlTxt = new Text(container, SWT.NONE);
		apiServerUrlTxt.setText(WebConnector.getServerPath());
		apiServerUrlTxt.setForeground(SWTUIUtilities.ORANGE);
		apiServerUrlTxt.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		apiServerUrlTxt.setBackground(SWTUIUtilities.WHITE);
		apiServerUrlTxt.setBounds(108 , 312, 236, 20);
		// Starts read-only; setNewServerUrl makes it editable, and the editable flag is also what
		// tells that method which step it is on.
		apiServerUrlTxt.setEditable(false);
		apiServerUrlTxt.addKeyListener(new KeyListener(){
			public void keyReleased(KeyEvent e) {
				// Releasing Enter on the read-only box also switches it to edit mode, just like
				// CHANGE.
				if (e.keyCode==SWT.CR){
					setNewServerUrl();
				}
			}
			public void keyPressed(KeyEvent e) {
			}
		});
		
		// A Label styled as a button, so the click is handled in mouseDown and fires on press
		// rather than on release.
		changeServerUrlBtn = new Label(container, SWT.NONE);
		changeServerUrlBtn.setAlignment(SWT.CENTER);
		changeServerUrlBtn.setBackground(SWTUIUtilities.LIGHT_GREY);
		changeServerUrlBtn.setForeground(SWTUIUtilities.WHITE);
		changeServerUrlBtn.setFont(SWTUIUtilities.BOLD_LARGE_TEXT);
		changeServerUrlBtn.setBounds(361, 310 , 83, 25);
		changeServerUrlBtn.setText("CHANGE");
		changeServerUrlBtn.setImage(parentWindow.getPluginImage("change.png"));
		changeServerUrlBtn.setCursor(SWTUIUtilities.handCursor);
		changeServerUrlBtn.addMouseListener(new MouseAdapter()
        		{
					public void mouseDown(MouseEvent e) 
					{
						setNewServerUrl();
					}
				});
		
		// the error message label
		errorMsgLabel = new Label(container, SWT.CENTER);
		errorMsgLabel.setBackground(SWTUIUtilities.WHITE);
		errorMsgLabel.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		errorMsgLabel.setAlignment(SWT.CENTER);
		errorMsgLabel.setForeground(SWTUIUtilities.RED);
		width = 300;
		errorMsgLabel.setBounds((WINDOW_WIDTH-width)/2, 360, width, 50);
		
		setErrorMessage(null);
		webSiteLink.setFocus();
		
		return container;
	}
	
	/** Called when user presses the CHANGE/UPDATE button or Enter in Settings section. */
	private void setNewServerUrl(){
		// Clears any earlier message first, so a new attempt never shows a stale error.
		setErrorMessage("");
		// Read-only means this is the first press: unlock the box and relabel the button UPDATE.
		// Editable means the user is submitting the typed URL.
		if (!apiServerUrlTxt.getEditable()){
			apiServerUrlTxt.setEditable(true);
			apiServerUrlTxt.setBackground(SWTUIUtilities.BCG_WIDGET);
			apiServerUrlTxt.setFocus();
			changeServerUrlBtn.setText("UPDATE");
			changeServerUrlBtn.setImage(parentWindow.getPluginImage("update.png"));
	  }else{
			String cleanUrl = apiServerUrlTxt.getText().trim();
			if (!cleanUrl.endsWith("/")) cleanUrl += "/";
			// On a failed ping the method returns with the box still editable and the button still
			// reading UPDATE, so the user can correct the URL and try again.
			if(!WebConnector.get().pingServer(cleanUrl)){
			   setErrorMessage("Cannot connect to the given server, please try another URL, or return to " + AppConfig.get().getSiteBasePath());
			   return;
			}else{
				// The new path goes to WebConnector, the parent window and SitePathObservable. It
				// must be set here because setWebAppLink and the visibility check below both read
				// WebConnector.getServerPath.
				WebConnector.setServerPath(cleanUrl);
				parentWindow.setCustomSitePath(cleanUrl);
				SitePathObservable.get().setCurrentSitePath(cleanUrl);
				apiServerUrlTxt.setEditable(false);
				apiServerUrlTxt.setBackground(SWTUIUtilities.WHITE);
				apiServerUrlTxt.setText(cleanUrl);
				changeServerUrlBtn.setText("CHANGE");
				changeServerUrlBtn.setImage(parentWindow.getPluginImage("change.png"));
				setWebAppLink();
				webAppLink.setVisible(!s_originalBasePath.equalsIgnoreCase(WebConnector.getServerPath()));

				// Logs in again against the new server with the stored credentials after clearing
				// the old login status. A null result logs the parent out and opens a modal
				// LoginDialog.
				UserWS userRepo = new UserWS();
				WebConnector.get().resetLoginStatus();
				if (userRepo.loginUser(UserWS.getUsername(), UserWS.getPassword()) == null) {
					parentWindow.logout();
					final LoginDialog s = new LoginDialog(parentWindow);
					s.create();
					if (s.open() == Window.OK) 	{
						log.info("Login Dialog completed");
					}
				}
			}
	 }
	}
	
	private void setWebAppLink(){
		String textLink = WebConnector.getServerPath().replace("http://", "").replace("https://", "");
		if (textLink.endsWith("/")) textLink = Utils.trimEnd(textLink, "/");
		
		textLink = Utils.trimWithDots(textLink, 20);
		webAppLink.setText("<a>Visit " + textLink + "</a>");
	}
	
	// The OK button is removed
	protected void createButtonsForButtonBar(Composite parent) {
		// Only paints the area white and creates no OK button.
		parent.setBackground(SWTUIUtilities.WHITE);
	}
	
	protected Point getInitialSize() {
		return new Point(WINDOW_WIDTH, 450);
	}
	
	protected void doAction() {
		// Nothing to do, because the dialog has no action button.
		return;
	}
}
