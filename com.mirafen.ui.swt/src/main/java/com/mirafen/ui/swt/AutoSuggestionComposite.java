/*
 * Shows either a grey prompt label or a text box in a stacked panel, and fills a table in a
 * separate popup shell from the suggestion callback, placing it just under the text box. Clicking
 * the prompt, gaining focus or typing a character reloads the suggestions. Escape hides the popup,
 * the arrow keys cycle through its rows, and Enter or a default selection on a row copies the
 * chosen row into the text box. It then hands the trimmed text to the enter callback. The text
 * box, popup shell and table carry the same ID, so a deferred focus check keeps the popup open
 * while focus stays among them.
 */
package com.mirafen.ui.swt;

import com.mirafen.utils.Utils;

import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Autosuggest component, consisting of a textbox (or a tooltip if textbox is empty) and a popup with suggestions.
 * Pressing enter or double-clicking a suggestion runs the enter action.
 */
public class AutoSuggestionComposite extends Composite {
	protected static Logger log = Logger.getLogger(AutoSuggestionComposite.class);
	
	private Composite textBoxStackPanel;
	private StackLayout textboxLayout = new StackLayout();
	private Text textBox;
	private Label tooltip;
	private Shell popupShell;
	/**
	 * Kept so dispose can remove it from the dialog shell, which outlives this composite.
	 */
	private Listener moveListener;
	private Table table;
	private String tooltipMsg;
	
	private ICallback<String,List<String>> loadSuggestionAction;
	private ICallback<String,String> onEnterAction;
	
	/**
	 * Trimmed copy of the text box content taken by saveInput and returned by getText; setText
	 * stores its argument untrimmed.
	 */
	private String text;
	/**
	 * Number of empty rows created up front; loadSuggestions later resizes the table to the
	 * suggestion count.
	 */
	private int numOfDisplayedSuggestions;
	
	/**
	 * Key under which the text box, popup shell and table store uniqueID; handleFocusLost reads it
	 * from the focused control.
	 */
	private static final String POPUPVISIB = "$$$POPUP_VISIB";
	
	private String uniqueID;
	private static Random rdn = new Random();
	
	public AutoSuggestionComposite(final Composite parent, final int style,String tooltipMsg,int numOfDisplayedSuggestions, 
			ICallback<String,List<String>> loadSuggestionAction, ICallback<String,String> onEnterAction) {
		super(parent, style);
		this.loadSuggestionAction = loadSuggestionAction;
		this.onEnterAction = onEnterAction;
		this.numOfDisplayedSuggestions = numOfDisplayedSuggestions;
		this.tooltipMsg = tooltipMsg;
		
		// A random int joined to the prompt, e.g. 17 and "Name" give "17Name", so two components
		// with the same prompt still get different tags.
		uniqueID = rdn.nextInt() + tooltipMsg;
		
		createDialogArea();
	}
	
	private void createDialogArea(){
		setBackground(SWTUIUtilities.WHITE);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		textBoxStackPanel = new Composite(this,SWT.NONE);
		textBoxStackPanel.setLayout(textboxLayout);
		GridData gdPanel = new GridData(SWT.FILL, SWT.FILL, true, false,1,1);
		gdPanel.verticalIndent = 2;
		textBoxStackPanel.setLayoutData(gdPanel);
		
		tooltip = new Label(textBoxStackPanel,SWT.NONE);
		tooltip.setBackground(SWTUIUtilities.WHITE);
		tooltip.setForeground(SWTUIUtilities.LIGHT_GREY);
		tooltip.setFont(SWTUIUtilities.LBL_TEXT);
		tooltip.setText(" " + tooltipMsg);
		tooltip.addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent e){
				setControlVisib(textBox,true);
				textBoxStackPanel.layout();
				textBox.setFocus();
				// Passes null rather than the box text as the prefix.
				loadSuggestions(null);
			}
		});
		
		textBox = new Text(textBoxStackPanel,SWT.NONE);
		textBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		textBox.setFont(SWTUIUtilities.LBL_TEXT);
		textBox.setBackground(SWTUIUtilities.WHITE);
		// Tagged so that focus on the text box counts as staying inside this component.
		textBox.setData(POPUPVISIB, uniqueID);
		
		// The popup is a shell of the dialog's shell rather than a child of this composite, so it
		// can float over other controls; neither it nor its table takes the focus from the dialog.
		popupShell = new Shell(getShell(),SWT.ON_TOP | SWT.NO_FOCUS);
		popupShell.setLayout(new FillLayout());
		popupShell.setData(POPUPVISIB, uniqueID);
		popupShell.setBackground(SWTUIUtilities.WHITE);
		
		table = new Table(popupShell, SWT.SINGLE | SWT.NO_FOCUS);
		table.getVerticalBar().setVisible(false);
		table.setFont(SWTUIUtilities.LBL_TEXT);
		table.setData(POPUPVISIB, uniqueID);
		for(int i=0;i<numOfDisplayedSuggestions;i++){
			new TableItem(table,SWT.NONE);
		}
		
		textBox.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				// Escape and Enter clear this so the popup is not reopened right after being
				// hidden.
				boolean loadSuggestions = true;
				// Runs on every key release so text tracks the box before any action reads it.
				saveInput();
				switch(e.keyCode){
					case SWT.ESC:
						displayPopup(false);
						loadSuggestions = false;
						break;
					case SWT.CR:
					case SWT.LF:
					case SWT.KEYPAD_CR:
						// enter: take the selected suggestion, if any
						if(popupShell.isVisible()) {
							if(table.getSelectionIndex()!=-1) {
								textBox.setText(table.getSelection()[0].getText());
							}
						}
						loadSuggestions = false;
						execEnterAction();
						break;
					case SWT.ARROW_UP:
						// Wraps upward: with 5 rows, selection 0 or no selection (-1) gives a
						// negative index, which becomes row 4.
						int index = table.getSelectionIndex()-1;
						if (index<0){
							index = table.getItemCount()-1;
						}
						table.setSelection(index);
						e.doit = false;
						break;
					case SWT.ARROW_DOWN:
						if (table.getItemCount() > 0) {
							// Wraps downward: no selection (-1) gives row 0, and the last row 4 of
							// 5 gives 5 % 5 = 0.
							index = (table.getSelectionIndex()+1) % table.getItemCount();
							table.setSelection(index);
						}
						e.doit = false;
						break;
				}
				
				// SWT gives arrow and other special keys codes above 255, so only character keys
				// reload the list and arrow navigation keeps its selection.
				if (loadSuggestions && e.keyCode < 256 ){ //TODO do it also with paste
					loadSuggestions(textBox.getText());
				}
				log.debug("End of key listener");
			}
		});
		
		textBox.addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e){
				log.debug("Focus lost by textbox of autosugg from " + tooltipMsg);
				saveInput();
				
				checkTooltipVisib();
				//remove popup only if click didn't land on it
				handleFocusLost();
			}
			public void focusGained(FocusEvent e){
				// Focus events can still arrive while the widget or its shell is being torn down.
				if (AutoSuggestionComposite.this.isDisposed() || (AutoSuggestionComposite.this.getShell().isDisposed()) || (AutoSuggestionComposite.this.getShell().getDisplay().isDisposed())){
					return;
				}
				log.debug("Focus gained by textbox of autosugg from " + tooltipMsg);
				loadSuggestions(textBox.getText());
			}
		});
		
		textBox.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				checkTooltipVisib();
			}
		});
		
		// Fires on double-click or Enter on a row, committing that row like Enter in the text box.
		table.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				textBox.setText(table.getSelection()[0].getText());
				execEnterAction();
			}
		});

		// The same listener goes on every part of the component; the decision whether to hide is
		// deferred to handleFocusLost.
		Listener focusOutListener = new Listener() {
			public void handleEvent(Event event) {
				handleFocusLost();
			}
		};
		table.addListener(SWT.FocusOut, focusOutListener);	
		textBox.addListener(SWT.FocusOut, focusOutListener);	
		textBoxStackPanel.addListener(SWT.FocusOut, focusOutListener);		
		popupShell.addListener(SWT.FocusOut, focusOutListener);		
		addListener(SWT.FocusOut, focusOutListener);
		
		//hide when moving window
		getShell().addListener(SWT.Move, moveListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				displayPopup(false);
				checkTooltipVisib();
			}
		});
		
		checkTooltipVisib();
	}
	
	/**
	 * Called when textbox or popup losing focus : hide popup unless the focused control belongs to this
	 * autosuggest component
	 */
	private void handleFocusLost(){
		if (AutoSuggestionComposite.this.isDisposed() || (AutoSuggestionComposite.this.getShell().isDisposed()) || (AutoSuggestionComposite.this.getShell().getDisplay().isDisposed())){
			return;
		}
		// Deferred so that, by the time this runs, the display reports the control that took the
		// focus rather than the one losing it.
		getShell().getDisplay().asyncExec(new Runnable(){
			public void run(){
				log.debug("Running handleFocusLost for " + tooltipMsg);
				// Checked again because the component may have been disposed between scheduling
				// and running.
				if (isDisposed() || (getShell().isDisposed()) || (getShell().getDisplay().isDisposed())){
					return;
				}
				Control control = getShell().getDisplay().getFocusControl();
				log.debug("handleFocusLost for " + tooltipMsg + ": control is " + control + ";uniqueID:" + uniqueID);
				//do not hide if control of the same autosugg
				
				if (control == null || control.getData(POPUPVISIB)==null || !control.getData(POPUPVISIB).toString().equals(uniqueID)) {
					displayPopup(false);
				}
			}
		});
	}
	
	/**
	 * show or hide popup
	 * @param visible
	 */
	private void displayPopup(boolean visible){
		if (visible){
			//only show the popup when there are items
			visible = table.getItemCount()>0;
		}
		popupShell.setVisible(visible);
	}
	
	/**
	 * The prompt label is the top control when the box is empty, and the text box otherwise.
	 */
	public void checkTooltipVisib(){
		if (Utils.isNullOrEmpty(textBox.getText())){
			setControlVisib(tooltip,true);
		} else {
			setControlVisib(textBox,true);
		}
		textBoxStackPanel.layout();
	}
	
	private void execEnterAction(){
		saveInput();
		displayPopup(false);
		onEnterAction.exec(text);
	}
	
	private void loadSuggestions(String prefix){
		log.debug("loading suggestions for " + prefix);
		// Converted to display coordinates because the popup is a separate shell placed by
		// absolute bounds.
		Rectangle textBounds = getShell().getDisplay().map(textBoxStackPanel, null, textBox.getBounds());
		
		List<String> suggestions = loadSuggestionAction.exec(prefix);
		
		log.debug("loaded " + suggestions.size() + " suggestions");
		table.setItemCount(suggestions.size());
		TableItem[] items = table.getItems();
		int maxWidthOfItem = 0;
		log.debug("Changing " + items.length + " items in TablePopup");
		// Rows whose suggestion is null or empty get no new text and don't count toward the widest
		// width.
		for (int i = 0; i < items.length; i++) {
			if (i < suggestions.size()){
				String sugg = suggestions.get(i);
				if (!Utils.isNullOrEmpty(sugg)) {
					items[i].setText(sugg);
					int w = items[i].getBounds().width;
					if (w>maxWidthOfItem) maxWidthOfItem = w;
				}
			}
		}
		
		//adjust display :
		int popupHeight = (suggestions.size()+1) * 23;
		
		log.debug("popupHeight for [" + tooltipMsg + "]:" + popupHeight);
		if (popupHeight<=46) popupHeight = 46;
		if (popupHeight>391){
			popupHeight = 391;
			table.getVerticalBar().setVisible(true);
		} else {
			// The table is packed only when the widest row plus 10 pixels is narrower than the
			// text box.
			if (maxWidthOfItem+10<textBounds.width) table.pack();
			table.getVerticalBar().setVisible(false);
		}
		log.debug("setBounds popup:" + textBounds.x + ";" + (textBounds.y+textBounds.height+4) + ";" + textBounds.width + ";" + popupHeight);
		// Placed 4 pixels below the text box, with the same width.
		popupShell.setBounds(textBounds.x,textBounds.y+textBounds.height+4,textBounds.width,popupHeight);
		displayPopup(true);
	}
	
	/**
	 * change layout top control when visible is true
	 * @param c
	 * @param visible
	 */
	private void setControlVisib(Control c,boolean visible){
		// Only switches the top control; false does nothing, and callers must lay out the panel
		// afterwards.
		if (c==null) return;
		if (visible) {
			textboxLayout.topControl = c;
		}
	}
	
	private void saveInput(){
		text = textBox.getText();
		if (text==null) text = "";
		text = text.trim();
	}
	
	public String getText(){
		return text;
	}
	
	/**
	 * Shows the text box even for an empty string, and does not reload suggestions.
	 */
	public void setText(String s){
		this.text = s;
		textBox.setText(text);
		setControlVisib(textBox, true);
		textBoxStackPanel.layout();
	}
	
	public void hideSuggestions(){
		displayPopup(false);
	}
	
	@Override
	public void dispose(){
		// The popup shell is a child of the dialog shell, not of this composite, so it must be
		// disposed here.
		if (popupShell!=null) {
			hideSuggestions();
			popupShell.dispose();
		}
		getShell().removeListener(SWT.Move, moveListener);
		super.dispose();
	}
}
