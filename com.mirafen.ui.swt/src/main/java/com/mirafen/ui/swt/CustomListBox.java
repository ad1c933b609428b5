package com.mirafen.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

/**
 * A scrolled list of rows of fixed height, each a composite the caller fills, or a message in
 * their place.
 */
public class CustomListBox extends ScrolledComposite {
	private final Composite rows;
	private final int width, height, rowHeight;
	private final IS2CMainContainer parentWindow;

	public CustomListBox(Composite parent, int style, int x, int y, int width, int height, FormData layoutData, int rowHeight,
			IS2CMainContainer parentWindow) {
		super(parent, style | SWT.V_SCROLL | SWT.BORDER);
		this.width = width;
		this.height = height;
		this.rowHeight = rowHeight;
		this.parentWindow = parentWindow;
		setBounds(x, y, width, height);
		setLayoutData(layoutData);
		setExpandHorizontal(true);
		setExpandVertical(true);
		rows = new Composite(this, SWT.NONE);
		rows.setBackground(SWTUIUtilities.WHITE);
		setContent(rows);
		setMinSize(width - 20, height);
	}

	/** How many rows show without scrolling. */
	public int getMaxResultsDisplayed() {
		return height / rowHeight;
	}

	/** Adds an empty row at the bottom; the key names it. */
	public Composite addRow(String key) {
		int index = rows.getChildren().length;
		Composite row = new Composite(rows, SWT.NONE);
		row.setData("key", key);
		row.setBackground(SWTUIUtilities.WHITE);
		row.setBounds(0, index * rowHeight, width - 20, rowHeight - 2);
		setMinSize(width - 20, Math.max(height, (index + 1) * rowHeight));
		return row;
	}

	/**
	 * Shows a message instead of the rows; a link in it (&lt;a href="..."&gt;) opens the given
	 * address in the browser.
	 */
	public void displayMessage(String msg, Font font, Color background, final String link) {
		for (Control c : rows.getChildren())
			c.dispose();
		Link message = new Link(rows, SWT.WRAP);
		message.setFont(font);
		message.setBackground(background);
		message.setText(msg);
		message.setBounds(5, 5, width - 30, height / 2);
		message.addListener(SWT.Selection, event -> parentWindow.openBrowser(event.text != null && !event.text.isEmpty() ? event.text : link));
	}
}
