package com.mirafen.ui.swt;

/*
 * Defines the operation performed by the find and replace dialog.
 * 
 *
 */
public interface IFindReplaceMouseAdapter {
	/**
	 * Method executed when the "Replace" action is confirmed, in order to update the UI
	 * @param textToFind text to search for.
	 * @param textToReplace text that replaces the searched one
	 */
	public void setNewText(String textToFind, String textToReplace);
}
