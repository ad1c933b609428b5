/*
 * Dialog titled "Bulk Upload" with its own window icon, whose area holds a single
 * BulkUploadComposite in a fill layout on a white background. It returns no button bar and an
 * empty doAction, so all interaction happens inside the composite. It opens at 960 by 600 pixels.
 */
package com.mirafen.ui.swt;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for doing bulk uploads
 */
public class BulkUploadDialog extends S2CDialog {
	protected static Logger log = Logger.getLogger(BulkUploadDialog.class);
	private BulkUploadComposite bulkUploadComposite;
	
	public BulkUploadDialog(IS2CMainContainer parentWindow){
		super(parentWindow, true);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Bulk Upload");
		setWindowImage(shell, "bulkupload.png");
	}

	protected Control createButtonBar(Composite parent) {
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
		Composite container = (Composite)super.createDialogArea(parent);
		container.setBackground(SWTUIUtilities.WHITE);
		container.setLayout(new FillLayout());
		
		bulkUploadComposite = new BulkUploadComposite(parentWindow,container,SWT.NONE);
		setContent(bulkUploadComposite);
		
		return container;
	}

	@Override
	protected void doAction() {
	}

	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
	}

	protected Point getInitialSize() {
		return new Point(960, 600);
	}
}
