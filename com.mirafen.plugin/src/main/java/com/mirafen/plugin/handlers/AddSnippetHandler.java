/*
 * Opens the Add Snippet dialog prefilled with the active editor's file and its selected text. Any
 * exception while reading the active window, page or selection is only logged as a warning, so the
 * dialog still opens, with whatever was read before the failure.
 */
package com.mirafen.plugin.handlers;

import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.ui.swt.AddSnippetDialog;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddSnippetHandler extends AbstractHandler{

	private static Logger log = Logger.getLogger(AddSnippetHandler.class);
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String selectedText="";
		IFile file=null;
		try {
			IWorkbenchPage activePage=HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();

			file= S2CPluginUtilities.getActiveFile(activePage);
			ISelection selection=activePage.getSelection();
			// Only a text selection supplies the prefill; any other selection kind keeps the empty
			// string.
			if(selection!=null && selection instanceof TextSelection){
				TextSelection text=(TextSelection) selection;
				selectedText=text.getText();
			}
		}catch(Exception e){
			log.warn("Cannot guess properties of active edited page due to "+e);
		}
		// Without an active file or a text selection, file stays null and the text stays empty,
		// and the dialog receives them as is.
		AddSnippetDialog dialog=new AddSnippetDialog( S2CPluginUtilities.get(), selectedText, file, null);
		dialog.create();
		if (dialog.open() == Dialog.OK) {
			log.info("Add Snippet Dialog completed");
		}
				
		return null;
	}

}
