/*
 * Command handler whose execute() ignores the event, builds the dialog's shell with create()
 * before open(), and returns null as the command result.
 */
package com.mirafen.plugin.handlers;

import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.ui.swt.BulkUploadDialog;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;

/**
 * Handles bulk upload command by opening BulkUploadDialog
 * and writing to log if completed successfully. 
 *
 */
public class BulkUploadHandler extends AbstractHandler {
	private static Logger log = Logger.getLogger(BulkUploadHandler.class);

	public Object execute(ExecutionEvent event) throws ExecutionException {

		BulkUploadDialog dialog = new BulkUploadDialog(S2CPluginUtilities.get() );
		dialog.create();
		// Dialog.OK is the code for a confirmed close; any other return code, such as a cancel,
		// leaves no log entry.
		if (dialog.open() == Dialog.OK) {
			log.info("Bulk Upload Dialog completed");
		}
				
		return null;
	}

}
