/*
 * Opens the About dialog built from the shared plugin utilities. create() builds its shell before
 * open(), only an OK close is logged, and the command result is always null.
 */
package com.mirafen.plugin.handlers;

import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.ui.swt.AboutDialog;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;

/**
 * Opens the About dialog.
 *
 */
public class AboutUsHandler extends AbstractHandler {
	private static Logger log = Logger.getLogger(AboutUsHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		AboutDialog dialog = new AboutDialog( S2CPluginUtilities.get() );
		dialog.create();
		if (dialog.open() == Dialog.OK) {
			log.info("About us Dialog completed");
		}
				
		return null;
	}

}
