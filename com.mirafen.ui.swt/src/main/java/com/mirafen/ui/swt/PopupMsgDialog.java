package com.mirafen.ui.swt;

import com.mirafen.utils.Utils;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PopupMsgDialog extends Dialog {
		
    // Logger
    protected static Logger log = Logger.getLogger(PopupMsgDialog.class);  
		
	protected Object result;
	protected Shell shell;
	private Shell dialogShell;	
	private String msg;
	private Point displayPoint;
	
	// parent window
	private IS2CMainContainer parentWindow = null;
	
	// Constants:	 
	public static int POPUP_HEIGHT = 200;
	public static int POPUP_WIDTH = 480;
	private Text text;

	public PopupMsgDialog(IS2CMainContainer parentWindow, Shell shell, Point displayPoint, String msg) {
		this(parentWindow, shell, displayPoint, msg, true);
	}
	
	/**
	 * Create the dialog.
	 * @param parentWindow
	 * @param shell
	 * @param displayPoint
	 * @param msg
	 */
	public PopupMsgDialog(IS2CMainContainer parentWindow, Shell shell, Point displayPoint, String msg, boolean isModal) {		
		super(shell, (isModal ? (SWT.CLOSE | SWT.APPLICATION_MODAL) : SWT.CLOSE));	
		this.parentWindow = parentWindow;
		this.shell = shell;
		this.displayPoint = displayPoint;
		
		// set the font.
		shell.setFont(SWTUIUtilities.LBL_TEXT);
		this.msg = msg;				
	}	

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();		
		// The location is set before open so the dialog first appears at the computed point.
		dialogShell.setLocation(displayPoint);
    	dialogShell.open();
    	log.debug("shell location after:"+dialogShell.getLocation());
    	
    	// set icon and background.
    	dialogShell.setBackground(SWTUIUtilities.WHITE);
    	
    	// plugin image.
    	try {
    		// Any failure loading the icon is ignored so the dialog still shows.
    		dialogShell.setImage(parentWindow.getPluginImage("info.png"));	    
    	} catch (Throwable e) {
			// ignore ..
		}    	    	
    	dialogShell.layout();	    
    	dialogShell.forceActive();	 	

		// keep dispatching events until the dialog shell is disposed
		Display display = getParent().getDisplay();
		// The loop watches dialogShell: the OK button disposes the owner passed in, and with it this
		// child shell; the window's close button disposes this shell alone, so the owner goes after.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		shell.dispose();
		return result;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		dialogShell = new Shell(getParent(), getStyle());
		dialogShell.setBackground(SWTUIUtilities.WHITE);
		dialogShell.setSize(POPUP_WIDTH, POPUP_HEIGHT);
		dialogShell.setText(getText());	
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(dialogShell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// These bounds fit the 480x200 shell: 10 + 454 = 464, which matches the button's right
		// edge of 389 + 75 = 464.
		scrolledComposite.setBounds(10, 10, 454, 124);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		text = new Text(scrolledComposite, SWT.BORDER | SWT.MULTI);
		text.setBackground(SWTUIUtilities.WHITE);
		text.setEditable(false);
		text.setText(msg);
		text.setFont(SWTUIUtilities.LBL_TEXT);
		scrolledComposite.setContent(text);
		// The minimum size is the text's preferred size, so scroll bars appear once the message
		// exceeds the 454x124 area.
		scrolledComposite.setMinSize(text.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				
		Button btnOk = new Button(dialogShell, SWT.NONE);
		btnOk.setBounds(389, 136, 75, 25);
		btnOk.setText("OK");
		btnOk.setFont(SWTUIUtilities.LBL_TEXT);
		btnOk.setBackground(SWTUIUtilities.WHITE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}
	
	public static void showMsg(IS2CMainContainer parentWindow, Control source, String msg, boolean isError) {
		showMsg(parentWindow, source, msg, isError, true);
	}
	
	/**
	 * Show the popup centered on the active screen.
	 * @param parentWindow
	 * @param source
	 * @param msg
	 */
	public static void showMsg(IS2CMainContainer parentWindow, Control source, String msg, boolean isError, boolean isModal) {					
		try {			
			if(isError) {
				log.error(msg);
			}else {
				log.info(msg);
			}
			// Only the Point object is kept, since its x and y are replaced below.
			Point displayPoint = source.toDisplay(source.getLocation());	
			Shell shell = parentWindow.getShell();	
			Display d = shell.getDisplay();				
			Monitor[] monitors = d.getMonitors();
			int screenHeight = d.getClientArea().height;
			int screenWidth = d.getClientArea().width;
			int cumulatedWidth = 0;
			int cumulatedHeight = 0;
	
			// In this case, center the popup on the active screen!
			if(!Utils.isNullOrEmpty(monitors) && monitors.length > 1) {
				int activeMonitorIndex = 0;
				Monitor activeMonitor = monitors[activeMonitorIndex];
				// This picks the first monitor that overlaps the main shell, and the break keeps
				// the index in range.
				while(!activeMonitor.getBounds().intersects(shell.getBounds())) {
					activeMonitorIndex++;
					if(activeMonitorIndex >= monitors.length) {
						break;
					}
					activeMonitor = monitors[activeMonitorIndex];
				}
				// This is checked again because after the break activeMonitor is the last monitor,
				// which may not overlap. In that case the display client area at origin 0 is used.
				if(activeMonitor.getBounds().intersects(shell.getBounds())) {
					cumulatedWidth = activeMonitor.getBounds().x;
					screenWidth = activeMonitor.getBounds().width;
					cumulatedHeight = activeMonitor.getBounds().y;
					screenHeight = activeMonitor.getBounds().height;						
				}
			} 		
			
			// center the popup on the screen.	
			displayPoint.x = cumulatedWidth + ((screenWidth - POPUP_WIDTH) / 2);
			displayPoint.y = cumulatedHeight + ((screenHeight - POPUP_HEIGHT) / 2);
	
			 // show popup.
			PopupMsgDialog popup = new PopupMsgDialog(parentWindow, new Shell(d), displayPoint, msg, isModal);
			popup.open();	
		}catch(Throwable t) {
			log.error("Cannot show popup due to "+t, t);
		}
	} 
}
