/*
 * Builds the login form as an absolutely positioned SWT composite and runs each login against the
 * server off the UI thread. Key, focus and click listeners copy the field texts into username and
 * psw through saveInput. Enter, or a click on the LOGIN label, calls doAction, which starts a
 * thread that calls loginUser on the shared UserWS. An embedded browser offers OneAll login: when
 * its page opens a window, another thread calls loginUserWithOneAll with the ident token. Both
 * paths store curUser and end in checkLoggedUser, which saves credentials or shows an error and
 * then reports the outcome through the parent action.
 */
package com.mirafen.ui.swt;

import com.mirafen.entities.User;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.UserWS;

import java.security.SecureRandom;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginComposite extends S2CComposite {

	protected static Logger log = Logger.getLogger(LoginComposite.class);
	
	private Text usernameText;
	private Text pswText;
	private Label loginButton;
	
	/**
	 * Last values copied from the text fields by saveInput. doAction and checkLoggedUser read
	 * these rather than the widgets, so saveInput must run before a login starts.
	 */
	private String username = "";
	private String psw = "";
	
	/**
	 * Written by the login threads and read by checkLoggedUser; it stays null until a login call
	 * returns.
	 */
	private User curUser = null;
	private NotificationComposite notificationArea;
	/**
	 * Static, so every LoginComposite instance shares one UserWS together with its last error code
	 * and message.
	 */
	private static UserWS userRepo = new UserWS();
	
	
	//dimensions
	private final int LEFT_MARGIN = 30;
	/**
	 * Placeholder labels sit 9 pixels right of the text fields (x = 39), so they appear inside the
	 * field border.
	 */
	private final int LEFT_MARGIN_TOOTTIP = LEFT_MARGIN + 9;
	private final int USUAL_WIDTH = 290;
	
	private final int TOOTIP_HEIGHT = 20;
	private final int USER_PSW_HEIGHT = 25;
	/**
	 * Vertical chain: username at 100, password at 135, the help labels at 260 and 280, the OneAll
	 * label at 310 and the browser at 330.
	 */
	private final int USERNAME_Y = TOOTIP_HEIGHT + 80;
	private final int PSW_Y = USERNAME_Y + USER_PSW_HEIGHT + 10;
	private final int FORGOT_PSW_LBL_LEN = 135;
	private final int BOTTOM_LBL_HEIGHT = 21;
	private final int SIGNUP_LBL_LEN = 215;
	private final int FORGOT_PSW_Y = PSW_Y + USER_PSW_HEIGHT + 100;
	private final int SIGNUP_Y = FORGOT_PSW_Y + 20;
	private final int ONEALL_LBL_Y = SIGNUP_Y + 30;
	private final int ONEALL_Y = ONEALL_LBL_Y + 20;
	/**
	 * Not final: 330 + 224 = 554 by default, lowered to 354 when the OneAll browser cannot be
	 * created.
	 */
	private int dialogHeight = ONEALL_Y + 224;

	
	public LoginComposite(IS2CMainContainer parentWindow, Composite parent,	int style) {
		super(parentWindow, parent, style);
		createDialogArea();
	}	
	
	/**
	 * Passes a null container, so createDialogArea sets no images and reads no stored credentials.
	 */
	public LoginComposite(Composite parent, int style) {
		super(null, parent, style);
		createDialogArea();
	}

	/**
	 * Gives every child explicit bounds instead of a layout, so each position comes from the
	 * dimension constants or from literal pixels.
	 */
	private void createDialogArea() {
		this.setBackground(SWTUIUtilities.WHITE);
		
		Label s2cLogo = new Label(this, SWT.NONE);
		s2cLogo.setBackground(SWTUIUtilities.WHITE);
		s2cLogo.setText("S2C Logo");
		if (parentWindow != null) s2cLogo.setImage(parentWindow.getPluginImage("MiraFen40x240.png"));
		s2cLogo.setBounds(LEFT_MARGIN + 20, 40, 240, 40);
		
		final Label lblUsername = new Label(this, SWT.NONE);
		lblUsername.setBackground(SWTUIUtilities.WHITE);
		lblUsername.setForeground(SWTUIUtilities.LIGHT_GREY);
		lblUsername.setFont(SWTUIUtilities.LBL_TEXT);
		// Placeholder laid over the username field; clicking it moves focus into the field
		// underneath.
		lblUsername.setBounds(LEFT_MARGIN_TOOTTIP, USERNAME_Y + 3, 82, TOOTIP_HEIGHT);
		lblUsername.setText("Username");
		lblUsername.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				usernameText.setFocus();
			}
		});
		
		usernameText = new Text(this, SWT.BORDER);
		usernameText.setFont(SWTUIUtilities.LBL_TEXT);
		usernameText.setBounds(LEFT_MARGIN, USERNAME_Y, USUAL_WIDTH, USER_PSW_HEIGHT);
		// On every key release, Tab moves focus to the password field, the text is saved, Enter
		// starts the login, and the placeholder shows only while the field is empty.
		usernameText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.TAB)
					pswText.setFocus();
				
				// saveInput runs before checkEnterKeyPressure, so doAction sends text that already
				// includes this keystroke.
				saveInput();
				checkEnterKeyPressure(e);
				lblUsername.setVisible(Utils.isNullOrEmpty(usernameText.getText()));
			}
			
		});
		// Also saves on focus loss, so text that changed without a key release in this field still
		// reaches username.
		usernameText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
			}
		});

		final Label lblPassword = new Label(this, SWT.NONE);
		lblPassword.setBackground(SWTUIUtilities.WHITE);
		lblPassword.setForeground(SWTUIUtilities.LIGHT_GREY);
		lblPassword.setFont(SWTUIUtilities.LBL_TEXT);
		lblPassword.setBounds(LEFT_MARGIN_TOOTTIP, PSW_Y + 3, 90, TOOTIP_HEIGHT);
		lblPassword.setText("Password");
		lblPassword.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				pswText.setFocus();
			}
		});
		
		pswText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		pswText.setBounds(LEFT_MARGIN, PSW_Y, USUAL_WIDTH, USER_PSW_HEIGHT);
		pswText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if(e.keyCode == SWT.TAB)
					loginButton.setFocus();
				
				saveInput();
				checkEnterKeyPressure(e);
				lblPassword.setVisible(Utils.isNullOrEmpty(pswText.getText()));
			}
		});
		pswText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
			}
		});
		
		// A Label used as a button. It has no selection event, so a mouse-down listener saves the
		// input and then starts the login.
		loginButton = new Label(this, SWT.NONE);
		loginButton.setAlignment(SWT.CENTER);
		loginButton.setBackground(SWTUIUtilities.LIGHT_GREY);
		loginButton.setForeground(SWTUIUtilities.WHITE);
		loginButton.setFont(SWTUIUtilities.BOLD_TEXT);
		loginButton.setBounds(137, 173, 61, 25);
		loginButton.setText("LOGIN");
		if (parentWindow != null) loginButton.setImage(parentWindow.getPluginImage("login.png"));
		loginButton.setCursor(SWTUIUtilities.handCursor);
		loginButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				saveInput();
				doAction();
			}
		});
		
		
		// The GridData hints go to NotificationComposite, while the area itself is placed with
		// setBounds just below the LOGIN label, at y 210.
		GridData gd_notif =new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_notif.widthHint = 5000;
		gd_notif.heightHint = 30;
		notificationArea = new NotificationComposite(this, SWT.NONE, gd_notif);
		notificationArea.setBounds(LEFT_MARGIN, 210, USUAL_WIDTH, 25);
		
		Label lblForgotYourPassword = new Label(this, SWT.NONE);
		lblForgotYourPassword.setBackground(SWTUIUtilities.WHITE);
		lblForgotYourPassword.setForeground(SWTUIUtilities.LIGHT_GREY);
		lblForgotYourPassword.setFont(SWTUIUtilities.BOLD_SMALLEST_TEXT);
		lblForgotYourPassword.setBounds(LEFT_MARGIN, FORGOT_PSW_Y, FORGOT_PSW_LBL_LEN, BOTTOM_LBL_HEIGHT);
		lblForgotYourPassword.setText("Problem logging in?");
		
		Link retrievePswLink = new Link(this, SWT.NONE);
		retrievePswLink.setBackground(SWTUIUtilities.WHITE);
		retrievePswLink.setForeground(SWTUIUtilities.ORANGE);
		retrievePswLink.setFont(SWTUIUtilities.BOLD_SMALLEST_TEXT);
		retrievePswLink.setBounds(LEFT_MARGIN + FORGOT_PSW_LBL_LEN + 1, FORGOT_PSW_Y, 161, BOTTOM_LBL_HEIGHT);
		retrievePswLink.setText("<a>Retrieve your password</a>");
		retrievePswLink.setCursor(SWTUIUtilities.handCursor);
		retrievePswLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String completeUrl = WebConnector.getServerPath() + "Access/RetrievePassword";
				parentWindow.openBrowser(completeUrl);
			}
		});

		Label lblSignup = new Label(this, SWT.NONE);
		lblSignup.setBackground(SWTUIUtilities.WHITE);
		lblSignup.setForeground(SWTUIUtilities.LIGHT_GREY);
		lblSignup.setFont(SWTUIUtilities.BOLD_SMALLEST_TEXT);
		lblSignup.setBounds(LEFT_MARGIN, SIGNUP_Y, SIGNUP_LBL_LEN, BOTTOM_LBL_HEIGHT);
		lblSignup.setText("Don't have already an account?");
		
		Link linkSignup = new Link(this, SWT.NONE);
		linkSignup.setBackground(SWTUIUtilities.WHITE);
		linkSignup.setForeground(SWTUIUtilities.ORANGE);
		linkSignup.setFont(SWTUIUtilities.BOLD_SMALLEST_TEXT);
		linkSignup.setBounds(LEFT_MARGIN + SIGNUP_LBL_LEN + 6, SIGNUP_Y, 55, BOTTOM_LBL_HEIGHT);
		linkSignup.setText("<a>Signup!</a>");
		linkSignup.setCursor(SWTUIUtilities.handCursor);
		linkSignup.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String completeUrl = WebConnector.getServerPath() + "Access/Signup";
				parentWindow.openBrowser(completeUrl);
			}
		});
		
		setErrorMessage(null);

		
		String[] credentials = parentWindow == null ? null : parentWindow.getCredentials();
		// Prefills when the container gives all CRED_INFO_NUM entries. setText does not fire the key
		// listeners, so the placeholders are updated here by hand.
		if(credentials != null && credentials.length == IS2CMainContainer.CRED_INFO_NUM){
			usernameText.setText(credentials[0]);
			pswText.setText(credentials[1]);
			lblUsername.setVisible(Utils.isNullOrEmpty(usernameText.getText()));
			lblPassword.setVisible(Utils.isNullOrEmpty(pswText.getText()));
			loginButton.setFocus();
		}
		
		
		Label lblOneAll = new Label(this, SWT.NONE);
		lblOneAll.setBackground(SWTUIUtilities.WHITE);
		lblOneAll.setForeground(SWTUIUtilities.LIGHT_GREY);
		lblOneAll.setFont(SWTUIUtilities.BOLD_SMALLEST_TEXT);
		lblOneAll.setBounds(LEFT_MARGIN, ONEALL_LBL_Y, USUAL_WIDTH + 10, BOTTOM_LBL_HEIGHT);
		lblOneAll.setText("Or login using your account with:");
		
		try{
			// SWT throws when no browser engine can be created; the catch below then hides the
			// OneAll section.
			Browser browser = new Browser(this, SWT.NONE);
			browser.setBounds(LEFT_MARGIN, ONEALL_Y, USUAL_WIDTH + 10, 200);
			browser.setBackground(SWTUIUtilities.ORANGE);
			browser.setJavascriptEnabled(true);
			// A token is made only when BaseWS holds none, from the current time and a random
			// long. The same token goes into the page URL and into loginUserWithOneAll, which
			// links the web login to this client's check.
			if(Utils.isNullOrEmpty(BaseWS.getIdentToken()))
				BaseWS.setIdentToken(System.currentTimeMillis() + "_" + new SecureRandom().nextLong() + "_Ecl");
				
			browser.setUrl(WebConnector.getServerPath() + "Access/LoginOneAll?identToken=" + BaseWS.getIdentToken());
			
			// When the OneAll page opens a new window, the handler starts the server check and
			// also supplies a new Shell whose Browser becomes event.browser, so the popup renders
			// in that shell.
			browser.addOpenWindowListener(new OpenWindowListener() {
	                public void open(WindowEvent event) {
	                	notificationArea.setNotificationArea(null, true);
	                	log.debug("Opening browser:" + event);
	                	//start the thread to check the user
	                	new Thread(new Runnable() {
							@Override
							public void run() {
								log.debug("verifying user with OneAll");
								curUser = userRepo.loginUserWithOneAll(BaseWS.getIdentToken());
								log.debug("Retrieved curUser with OneAll:" + Utils.printNullSafe(curUser));
								checkLoggedUser(true);
								log.debug("checkLoggedUser completed");
							}
						}).start();
	                	
	                    final Shell shell = new Shell(event.display);
	                    shell.setText("Login into the system");
	                    shell.setLayout(new FillLayout());
	                    event.browser = new Browser(shell, SWT.NONE);
	                    shell.open();
	                    event.browser.addCloseWindowListener(new CloseWindowListener() {
	                            public void close(WindowEvent event) {
	                            	log.debug("closing");
	                                // Closes the shell, which disposes it with its browser.
	                                shell.close();
	                            }
	                    });
	            }
			});
		}catch(Throwable e){
			lblOneAll.setVisible(false);
			// Shrinks the dialog to end 44 pixels below the OneAll label: 310 + 44 = 354.
			dialogHeight = ONEALL_LBL_Y + 44;
		}
	}
	
	

	/*************    SAVE LOGIC IMPLEMENTATION   ****************/
	@Override
	protected void saveInput() {
		// Copies both fields as they are, empty strings included; no trimming or validation
		// happens here.
		username = usernameText.getText();
		psw = pswText.getText();
		log.debug("save credentials input:" + username);
	}

	protected void checkEnterKeyPressure(KeyEvent e) {
		if(e.keyCode == SWT.CR) 
			doAction();
	}

	/**
	 * Returns at once. The notification area is reset with its flag true (checkLoggedUser resets
	 * it with false), then a new thread calls loginUser with the saved values, stores curUser and
	 * calls checkLoggedUser with useOneAll false.
	 */
	protected void doAction() {
		log.debug("Logging with user:" + username);
		notificationArea.setNotificationArea(null, true);
		//start the thread to check the user
		new Thread(new Runnable() {
			@Override
			public void run() {
				curUser = userRepo.loginUser(username, psw);
				checkLoggedUser(false);
			}
		}).start();
		
	}
	
	/**
	 * Hands the outcome handling to SWTUIUtilities.asyncExec as a Runnable instead of touching
	 * widgets from the login thread. A user counts as logged in only when curUser is non-null and
	 * isValid. The credentials, ident token and useOneAll flag then go to saveCredentials.
	 */
	protected void checkLoggedUser(final boolean useOneAll) {
		SWTUIUtilities.asyncExec(new Runnable() {
			@Override
			public void run() {
				notificationArea.setNotificationArea(null, false);
				boolean result = false;
				if(curUser != null && curUser.isValid()){
					//save credentials
					log.debug("Saving credentials -> user:" + Utils.trimNullSafe(username) + ";useOneAll: " + useOneAll);
					parentWindow.saveCredentials(username, psw, BaseWS.getIdentToken(), useOneAll);
					
					setErrorMessage(null);
					result = true;
				}else{
					//error message cannot log
					 if(!Utils.isNullOrEmpty(userRepo.getLastErrorMessage())){
						 log.error(userRepo.getLastErrorMessage());
					 }
					 log.error("Cannot login into the system -> user:" + username);
					 // The code comes from the shared UserWS's last call. OK clears the message,
					 // the three credential codes share one generic text, and any other code shows
					 // its own message, wrapped by the loop below.
					 ErrorCodes errCode = userRepo.getLastErrorCode();
						switch(errCode){
						case OK:
							setErrorMessage(null);
							break;
						case FAIL:
						case NOT_LOGGED_IN:
						case WRONG_INPUT:
							setErrorMessage("Cannot login into the system. " +
									Utils.LINE_SEPARATOR + "Please check credentials!!");
							break;
						default:
							// Wraps lines at about 35 characters. Words of 35 or more are cut to
							// 31 characters plus "..." (34). A line break goes before any word
							// that would push the count past 35. For example, with 30 used, a
							// 6-letter word makes 36, so it starts a new line and the count
							// becomes 7, the word plus its trailing space.
							StringBuffer msg = new StringBuffer();
							StringTokenizer tok = new StringTokenizer(errCode.getErrMsg());
							int numChars = 0;
							while(tok.hasMoreTokens()){
								String word = tok.nextToken();
								if(Utils.isNullOrEmpty(word))
									continue;
								if(word.length() >= 35)
									word = word.substring(0, 31) + "...";
								if(numChars + word.length() > 35){
									msg.append(Utils.LINE_SEPARATOR);
									numChars = 0;
								}
								msg.append(word).append(' ');
								numChars += word.length() + 1;
							}
							setErrorMessage(msg.toString());
							break;
						}
				}
				if(result)
					log.info("Login successful " + curUser.getEmail());
				
				// Runs on both success and failure; LoginDialog's action closes the dialog only
				// when result is true.
				IParentAction action = getInvokeParentAction();
				if(action != null)
					action.run(result);
			}
		});
	}
	
	@Override
	public void setErrorMessage(String errorMsg) {
		notificationArea.setNotificationArea(errorMsg, false);
	}


	/**
	 * Read by LoginDialog.getInitialSize. The value is settled only after createDialogArea has
	 * run, because a failed Browser creation lowers it.
	 */
	public int getDialogHeight() {
		return dialogHeight;
	}

}
