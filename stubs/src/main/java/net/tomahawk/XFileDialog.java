/*
 * STAND-IN for XFileDialog, a Windows-only native file chooser (not served by any registry): it hands
 * on to SWT's FileDialog (several files) and DirectoryDialog on the active shell.
 */
package net.tomahawk;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class XFileDialog {
	private String title = "";
	private String directory = null;

	public XFileDialog(String owner) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private static Shell shell() {
		Display display = Display.getDefault();
		Shell active = display.getActiveShell();
		return active != null ? active : new Shell(display);
	}

	/** Asks for files; @return their names, inside getDirectory(), or null when cancelled */
	public String[] getFiles() {
		FileDialog dialog = new FileDialog(shell(), SWT.OPEN | SWT.MULTI);
		dialog.setText(title);
		if (dialog.open() == null)
			return null;
		directory = dialog.getFilterPath();
		return dialog.getFileNames();
	}

	/** Asks for a folder; @return its path, or null when cancelled */
	public String getFolder() {
		DirectoryDialog dialog = new DirectoryDialog(shell());
		dialog.setText(title);
		directory = dialog.open();
		return directory;
	}

	/** The folder of the last choice. */
	public String getDirectory() {
		return directory;
	}

	public void dispose() {
	}
}
