/*
 * Shows one of three stacked children at a time through a StackLayout: an indeterminate progress
 * bar, a red wrapping error label, or a default composite the caller registers. The constructor
 * builds the bar and the label; setDefaultCompo registers the third child; setNotificationArea
 * then picks the top control on the UI thread via SWTUIUtilities.syncExec and lays the composite
 * out again.
 */
package com.mirafen.ui.swt;

import com.mirafen.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class NotificationComposite extends Composite {
	
	private StackLayout notifLayout;
	private Composite defaultCompo;
	private GridData notifLayoutData;
	
	// error text
	protected Label errorMsgLabel;
	
	// error
	protected boolean error = false;
	
	// progress bar
	protected ProgressBar progressBar = null;
	
	public NotificationComposite(Composite parent, int style, GridData notifLayoutData) {
		super(parent, style);	
		this.notifLayoutData = notifLayoutData;
		createDialogArea();
	}
	
	private void createDialogArea() {
		
       	// main dialog area.
		setBackground(SWTUIUtilities.WHITE);
		notifLayout = new StackLayout();
		this.setLayout(notifLayout);            	
		// The caller's GridData places this composite inside its parent, so the parent is expected
		// to use a GridLayout.
		setLayoutData(notifLayoutData);
		
		// progress bar
		this.progressBar = new ProgressBar(this, SWT.INDETERMINATE);		
		this.progressBar.setVisible(false);
		GridData progressBarData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		progressBarData.heightHint = 25;

		progressBar.setLayoutData(progressBarData);
				
		// error message.
		errorMsgLabel = new Label(this, SWT.WRAP);
		errorMsgLabel.setAlignment(SWT.CENTER);							
		errorMsgLabel.setFont(SWTUIUtilities.SMALL_TEXT);
		errorMsgLabel.setForeground(SWTUIUtilities.RED);
		errorMsgLabel.setBackground(SWTUIUtilities.WHITE);
		errorMsgLabel.setVisible(false);
	}	

	/**
	 * The new composite is only shown on a later setNotificationArea call that has no progress and
	 * no error text.
	 */
	public void setDefaultCompo(Composite defaultCompo) {
		this.defaultCompo = defaultCompo;
	}
	
	/**
	 * A false argument never changes anything, and a null control is skipped, so topControl
	 * changes only on a true call with a non-null control.
	 */
	private void setControlVisib(Control c, boolean visible) {
		if(c == null) {
			return;
		}
		if(visible) {
			notifLayout.topControl = c;
		}
	}
	
	public void setNotificationArea(final String errorMsg, final boolean showProgress) {
		final Composite comp = this;
	    SWTUIUtilities.syncExec(new Runnable() {
			public void run() {
				setControlVisib(progressBar, false);
				setControlVisib(errorMsgLabel, false);
				setControlVisib(defaultCompo, false);
				
				// display progress if requested.
				if(showProgress) {
					setControlVisib(progressBar, true);
				} 
				// otherwise, display error if any, or default composite.
				else {
					// A null or empty message falls back to the default composite, so ("", false)
					// shows defaultCompo.
					if(!Utils.isNullOrEmpty(errorMsg) && errorMsgLabel != null) {
						errorMsgLabel.setText(errorMsg);
						setControlVisib(errorMsgLabel, true);
					} else {
						setControlVisib(defaultCompo, true);
					}
				}
				// The new topControl is applied only when the composite is laid out again.
				comp.layout();				
			}
		});	
	}		
}
