/*
 * Opens the snippet search dialog built from the shared plugin utilities, logs only an OK close,
 * and always returns null as the command result.
 */
package com.mirafen.plugin.handlers;

import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.ui.swt.SearchDialog;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;

public class SearchSnippetHandler extends AbstractHandler {
	private static Logger log = Logger.getLogger(AddSnippetHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		SearchDialog dialog = new SearchDialog( S2CPluginUtilities.get() );
		dialog.create();
		if (dialog.open() == Dialog.OK) {
			log.info("SearchDialog Dialog completed");
		}
				
		return null;
	}

}
