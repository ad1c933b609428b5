/*
 * Shows two fixed-position text fields, both seeded with the selected text, for the search string
 * and its replacement. Each key release and focus loss copies both fields into oldTxt and newTxt
 * through saveInput. The Replace button's doAction hands that pair to the adapter.
 */
package com.mirafen.ui.swt;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/*
 * Dialog for finding and replacing a string in the snippet.
 * 
 */
public class FindReplaceDialog extends S2CDialog {
	protected static Logger log = Logger.getLogger(FindReplaceDialog.class);	

	private Text oldText;
	private Text newText;
	private Button replaceButton;
	
	/**
	 * Copies of the field contents kept by saveInput; doAction reads these rather than the
	 * widgets.
	 */
	private String oldTxt = "";
	private String newTxt = "";
	private IFindReplaceMouseAdapter findReplaceAdapter;
	
	/**
	 * @param parentWindow the main application container
	 */
	public FindReplaceDialog(final IS2CMainContainer parentWindow, final String selText, final IFindReplaceMouseAdapter findReplaceAdapter ) {
		super(parentWindow);
		// Both start as the selection, so confirming without edits passes two identical strings to
		// the adapter.
		this.oldTxt = selText;
		this.newTxt = selText;
		this.findReplaceAdapter = findReplaceAdapter;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Find and Replace");
		setWindowImage(shell, "MiraFen16x16.png");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// With no layout manager, each control is placed by the absolute pixel bounds given to
		// setBounds.
		container.setLayout(null);

		Label lblOldText = new Label(container, SWT.NONE);
		lblOldText.setBounds(20, 10, 80, 15);
		lblOldText.setText("Search");
		oldText = new Text(container, SWT.BORDER);
		oldText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// TAB moves focus on to the replacement field. The save then runs on every
				// release, so typing keeps oldTxt and newTxt current without waiting for focus
				// loss.
				if (e.keyCode == SWT.TAB) {
					newText.setFocus();
				}
				saveInput();
				checkEnterKeyPressure(e);
			}
		});
		oldText.setBounds(100, 10, 179, 21);
		oldText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
			}
		});

		Label lblNewText = new Label(container, SWT.NONE);
		lblNewText.setText("Replace with");
		lblNewText.setBounds(20, 51, 80, 15);
		newText = new Text(container, SWT.BORDER);
		newText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.TAB) {
					// JFace builds the dialog area before the button bar, so replaceButton is
					// already assigned by the time a key can be released here.
					replaceButton.setFocus();
				}
				saveInput();
				checkEnterKeyPressure(e);
			}
		});
		newText.setBounds(100, 48, 179, 21);
		newText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
			}
		});
		
		// The fields are filled after the listeners are added; setText fires no key events, but
		// the stored values already match.
		oldText.setText(oldTxt);
		newText.setText(newTxt);
		
		// error label field
		errorMsgLabel = new Label(container, SWT.NONE);
		errorMsgLabel.setAlignment(SWT.CENTER);
		errorMsgLabel.setForeground(SWTUIUtilities.RED);
		errorMsgLabel.setBounds(20, 135, 254, 48);

		setErrorMessage(null);
		// Focus starts in the replacement field because the search field already holds the
		// selection.
		newText.setFocus();

		return container;
	}
	
	/**
	 * @return the text that should replace the searched one.
	 */
	public String getReplaceText() {
		return newTxt;
	}
	

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
		
		// The last argument false keeps Replace from being the default button.
		replaceButton = createButton(parent, IDialogConstants.OK_ID,
				"Replace", false);
		setListenerForActionButton(replaceButton);
		
	}

	@Override
	protected Point getInitialSize() {
		return new Point(306, 163);
	}
	
	private void saveInput() {
		newTxt = newText.getText();
		oldTxt = oldText.getText();
	}
	
		/**
		 * Store the changes.
		 */
		@Override
		protected void doAction() {
			// Sends the last values copied by saveInput, not a fresh read of the widgets.
			findReplaceAdapter.setNewText(oldTxt, newTxt);
		}
		
	@Override
	protected void handleShellCloseEvent() {
		// Closing the window goes straight to close() and makes no call to doAction here.
		super.close();
	}

		
}
