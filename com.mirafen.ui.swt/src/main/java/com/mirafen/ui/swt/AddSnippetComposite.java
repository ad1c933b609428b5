/*
 * Builds an SWT form for adding a new snippet or for editing or viewing an existing one, with
 * title, description and code areas, a group visibility combo, a scrolling list of name/value
 * property rows and a tags area. The constructors set the mode before createDialogArea builds the
 * widgets. In adding mode the form is pre-filled with properties guessed from the source file, the
 * default JVM, the OS and the architecture. Widget listeners call saveInput, which copies what is
 * on screen into the title, description, code, tags, targetGroup and properties fields and, for an
 * existing snippet, into that snippet. getSnippetToSave then checks those fields with isValidInput
 * and returns either a new Snippet or the updated existing one.
 */
package com.mirafen.ui.swt;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupComparator;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.utils.TempCookieMap;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * propRepo, comparator and the defaultProperties cache are static, so one load of the default
 * properties serves every instance of this form.
 */
public class AddSnippetComposite extends S2CComposite {

	protected static Logger log = Logger.getLogger(AddSnippetComposite.class);
	
	private Text titleText;
	private Text descriptionText;
	private StyledText codeStyledText;
	/**
	 * Registered on codeStyledText only while it shows real code; setCodeStyle removes it whenever
	 * the grey placeholder is shown.
	 */
	private JavaLineStyler lineStyler = new JavaLineStyler();
	private Text tagsText;
	private Combo groupsCombo;
	private ScrolledComposite scrolledProperties;
	private Composite propertiesCompo;
	private Composite compositeTitle;
	private Composite compositeDescription;
	private Composite compositeSnippet;
	private Composite compositeBottom;
	private NotificationComposite notificationArea;
	private Composite sourceCompo;
	private Text lblAuthor;
	private Link linkOrigSource;
	private static final String LN = Utils.LINE_SEPARATOR;
	/**
	 * Placeholder texts shown in light grey while a field is empty. isValidInput compares the
	 * fields against them ignoring case and blanks any match, so a field whose text equals a
	 * placeholder is saved as empty.
	 */
	public static final String DEFAULT_TITLE = "Add a short title to your snippet here!"+LN+"i.e. a method signature and where you will use it";
	public static final String DEFAULT_DESCR = "Describe your snippet here!"+LN+"i.e. a comment over a method and peculiar information needed to maximize the utility of this snippet in the future and for other people";
	public static final String DEFAULT_CODE = "Add snippet content here!"+LN+"This is the actual content you want to preserve, in order to use it in your future projects "+LN+"i.e. an utility method, a batch statement, a class, etc.";
	public static final String DEFAULT_TAGS = "Add some tags to ease the retrieval of the snippet in the future."+LN+"They schematically define the scope of the snippet."+LN+"i.e. socket communication tcp";
	public static final String TAGS_TOOLTIP = "Separate each tag with a space: socket communication tcp."+LN+"Or to join 2 words together in one tag, use double quotes: \"read USB\"";
	
	/**
	 * Editor selection with its leading tabs or spaces trimmed; in adding mode it fills the code
	 * area unless that area gets an existing snippet's code first.
	 */
	private String selectedText;
	/**
	 * Read only by guessPropertiesAndTags, which asks parentWindow to guess the file's language.
	 */
	private IFile fileSource;
	
	// Fields
	private String title = "";
	/**
	 * Last values that saveInput read from the widgets. getSnippetToSave builds from these, so
	 * they reflect the screen only as of the last saveInput call.
	 */
	private String description = "";
	private String code = "";
	private String tags = "";
	private List<SnippetProperty> properties = new ArrayList<SnippetProperty>();
	private Snippet existingSnippet = null;
	/**
	 * -1 means no group has been picked; saveInput and getSnippetToSave then fall back to the
	 * current user's personal group. 0 is the id given to the EVERYONE entry.
	 */
	private int targetGroup = -1;
	/**
	 * True only for an existing snippet that the current user cannot edit; it makes the widgets
	 * read-only and hides the remove buttons.
	 */
	private boolean viewOnlyMode = false;
	
	private static PropertiesWS propRepo = new PropertiesWS();
	private static GroupComparator comparator = new GroupComparator();
	/**
	 * Cache keyed by property name, filled lazily by checkDefaultPropertyExistence and reloaded
	 * whenever it is null or empty.
	 */
	private static Map<String, DefaultProperty> defaultProperties;
	/**
	 * Keys used with setData. PROP_DATA_NAME marks a combo as the name or the value combo of its
	 * row. PROP_DATA_ROW holds the row index, which is shared by the row composite, both combos
	 * and the remove button.
	 */
	private static final String PROP_DATA_NAME = "$$$PropName";
	private static final String PROP_DATA_ROW = "$$$PropRow";
	private static final int PROP_DATA_TYPE_NAME = 1;
	private static final int PROP_DATA_TYPE_VALUE = 2;
	/**
	 * Each row is drawn 25 pixels tall (27 - 2) at y = position * 27, so the third row starts at y
	 * 54.
	 */
	private static int PROPERTY_ROW_HEIGHT = 27;
	private int numPropRows = 0;
	/**
	 * Current millisecond count rounded down to a multiple of 1,000,000,000 when the class loads.
	 * For example, a count of 5,300,000,000 gives an offset of 5,000,000,000, so the row indices
	 * start near 300,000,000 and stay inside int range.
	 */
	private static long OFFSET_INDEX_ROW = (System.currentTimeMillis()/1000000000)*1000000000;
	/**
	 * Highest row index handed out so far; addPropertyRow keeps the indices strictly increasing
	 * within this instance.
	 */
	private int lastRowIndex = 0;
	/**
	 * Row width is 304 pixels, which fits the 141 + 141 pixel combos plus the 21 pixel remove
	 * button placed at x 282.
	 */
	private static int SCROLL_WIDTH = 307;
	private static final int ROWELEM_HEIGHT = 21;
	private static int ROW_WIDTH = SCROLL_WIDTH-3;
	/**
	 * Minimum content height of the properties pane; the bottom area asks for 50 pixels more than
	 * this.
	 */
	private static int SCROLL_MIN_HEIGHT = 175;
	
	/**
	 * Create the composite in edit mode with an existing snippet.
	 * 
	 * @param parentWindow
	 * @param parent
	 * @param style
	 * @param existingSnippet
	 * @param selectedText
	 * @param fileSource
	 */
	public AddSnippetComposite(IS2CMainContainer parentWindow, Composite parent, int style, Snippet existingSnippet, String selectedText, IFile fileSource) {
		super(parentWindow, parent, style);
		this.existingSnippet = existingSnippet;
		// The trimmed selection must be stored before createDialogArea runs, because that method
		// decides the initial code text from it.
		this.selectedText = Utils.trimStartingTabsOrSpaces(selectedText);
		this.fileSource = fileSource;
		// an existing snippet that the current user cannot edit is shown in view-only mode
		this.viewOnlyMode = (existingSnippet != null && !existingSnippet.canByEdited(BaseWS.getCurrentUser(), false));
		// createDialogArea reads existingSnippet, selectedText, fileSource and viewOnlyMode, so
		// all of them have to be assigned first.
		createDialogArea();
	}
	
	/**
	 * Create the composite in adding mode.
	 * @param parentWindow
	 * @param parent
	 * @param style
	 * @param selectedText
	 * @param fileSource
	 */
	public AddSnippetComposite(IS2CMainContainer parentWindow, Composite parent, int style, String selectedText, IFile fileSource)  {
		// With existingSnippet null, createDialogArea has already added the guessed rows and one
		// empty row. The call below adds a second trailing empty row, and the form is then sized
		// to 635 by 750.
		this(parentWindow, parent, style, null, selectedText, fileSource);
		addPropertyRow(null);
		setSize(635, 750);
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createDialogArea() {
		// Widgets are created top to bottom in a single-column grid: title, description, code, an
		// optional copy button, a spacer image and the bottom area. The order of creation is their
		// order on screen.
		setBackground(SWTUIUtilities.WHITE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginTop = 10;
		gridLayout.marginRight = 10;
		gridLayout.marginLeft = 10;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		{
			titleText = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			GridData gd_titleText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_titleText.heightHint = 35;
			titleText.setLayoutData(gd_titleText);
			titleText.setBackground(SWTUIUtilities.WHITE);
			titleText.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
			setFocusListener(titleText, DEFAULT_TITLE);
			titleText.setEditable(!viewOnlyMode);
			// For an existing snippet its name replaces the empty default; displayTitle shows the
			// grey placeholder when the title is still empty.
			if (existingSnippet != null) title = existingSnippet.getName();
			displayTitle();
		}
		{
			descriptionText = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			GridData gd_descriptionText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_descriptionText.verticalIndent = 10;
			gd_descriptionText.heightHint = 56;
			descriptionText.setLayoutData(gd_descriptionText);
			descriptionText.setBackground(SWTUIUtilities.WHITE);
			descriptionText.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
			setFocusListener(descriptionText, DEFAULT_DESCR);
			descriptionText.setEditable(!viewOnlyMode);
			if (existingSnippet != null) description = existingSnippet.getDescr();
			displayDescr();
		}
		{
			codeStyledText = new StyledText(this, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
			codeStyledText.setFont(SWTUIUtilities.CODE_TEXT);
			GridData spec= new GridData();
			spec.verticalIndent = 10;
			spec.heightHint= 250;
			spec.minimumHeight= 50;
			spec.grabExcessHorizontalSpace= true;
			spec.horizontalAlignment= GridData.FILL;
			spec.verticalAlignment= GridData.FILL;
			spec.grabExcessVerticalSpace= true;
			codeStyledText.setLayoutData(spec);
			// The code area switches between placeholder style and code style depending on
			// checkTxtChanged against DEFAULT_CODE. setCodeStyle(false) also rewrites the text to
			// the placeholder.
			codeStyledText.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					codeStyledText.setForeground(SWTUIUtilities.BLACK);
					// When the area still holds the placeholder, gaining focus switches to code
					// style and empties it, so the user starts typing into a blank area.
					if (!checkTxtChanged(codeStyledText, DEFAULT_CODE)) {
						setCodeStyle(true);
						codeStyledText.setText("");
					}
				}

				@Override
				public void focusLost(FocusEvent e) {
					// saveInput runs before the style switch, so code stores what the user typed
					// rather than the placeholder that setCodeStyle(false) may write.
					saveInput();
					setCodeStyle(checkTxtChanged(codeStyledText, DEFAULT_CODE));
				}
			});
			// Initial content follows this order: the existing snippet's code if non-empty, then
			// the editor selection, otherwise the placeholder.
			if (existingSnippet != null && !Utils.isNullOrEmpty(existingSnippet.getCode())) {
				setCodeStyle(true);
				codeStyledText.setText(existingSnippet.getCode());
			} else if (!Utils.isNullOrEmpty(selectedText)) {
				setCodeStyle(true);
				codeStyledText.setText(selectedText);
			} else {
				setCodeStyle(false);
			}
			codeStyledText.addMouseListener(new FindReplaceMouseAdapter());
			codeStyledText.setEditable(!viewOnlyMode);
			// The copy button exists only for an existing snippet. Its clipboard is disposed
			// together with this composite.
			if (existingSnippet != null) {
				final Clipboard cb = new Clipboard(getShell().getDisplay());
				addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						cb.dispose();
					}
				});
				// The text is captured here, when the form is built, and every later click copies
				// what getCodeToCopy returns for this captured value.
				final String code = codeStyledText.getText();
				final Label btnCopy = new Label(this, SWT.NONE);
				btnCopy.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
				btnCopy.setAlignment(SWT.CENTER);
				btnCopy.setBackground(SWTUIUtilities.LIGHT_GREY);
				btnCopy.setForeground(SWTUIUtilities.WHITE);
				btnCopy.setFont(SWTUIUtilities.BOLD_TEXT);
				btnCopy.setText(" COPY CODE ");
				btnCopy.setCursor(SWTUIUtilities.handCursor);
				btnCopy.addMouseListener(new MouseAdapter() {
					
					@Override
					public void mouseDown(MouseEvent e) {
						// The button turns blue on press and goes back to light grey in mouseUp,
						// which gives click feedback on a Label.
						btnCopy.setBackground(SWTUIUtilities.BLUE);
						final long snippetID = existingSnippet.getId();
						TextTransfer textTransfer = TextTransfer.getInstance();
						String lang = existingSnippet.getPropertyValue(DefaultProperty.Language);
						// The clipboard receives what propRepo.getCodeToCopy returns for the
						// snippet id, the captured code and the snippet's Language property.
						String codeToCopy = propRepo.getCodeToCopy(snippetID, code, lang, "");
						cb.setContents(new Object[] { codeToCopy }, new Transfer[] { textTransfer });
						// check if has already been stored a copy-action for this snippet
						if (!TempCookieMap.containsEntry(TempCookieMap.TempCookieEntry.CopyAction, snippetID+"")) {
							// Store also that we performed a copy-action on the target snippet
							Timer storeCopyTimer = new Timer();
					        // The store calls run on the Timer's own thread after 10 ms, so the
					        // click handler returns without waiting for them; the task cancels its
					        // timer so that thread can end.
					        storeCopyTimer.schedule(new TimerTask() {
					            @Override
					            public void run() {
					            	storeCopyTimer.cancel();
					            	SnippetsWS snipRepo = new SnippetsWS();
					            	snipRepo.storeCopyAction(snippetID);
					            	snipRepo.storeUseAction(snippetID);
					            }
					        }, 10);
					        // The entry is recorded at once, before the timer fires, so later
					        // clicks on the same snippet find it and schedule no further store
					        // calls.
					        TempCookieMap.updateEntry(TempCookieMap.TempCookieEntry.CopyAction, snippetID+"");
						}
					}

					@Override
					public void mouseUp(MouseEvent e) {
						btnCopy.setBackground(SWTUIUtilities.LIGHT_GREY);
					}
				});
			}
		}
		{
			Composite compositeSpacer = new Composite(this, SWT.NONE);
			compositeSpacer.setBackground(SWTUIUtilities.WHITE);
			compositeSpacer.setBackgroundImage(parentWindow.getPluginImage("spacerAddSnippet.png"));
			GridData gd_compositeSpacer = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_compositeSpacer.verticalIndent = 5;
			gd_compositeSpacer.heightHint = 20;
			compositeSpacer.setLayoutData(gd_compositeSpacer);
		}
		{
			// Two-column grid: the visibility row and then the tags area sit in the left column,
			// the properties pane fills the right column across both rows, and the notification
			// area spans both columns below them.
			compositeBottom = new Composite(this, SWT.NONE);
			compositeBottom.setBackground(SWTUIUtilities.WHITE);
			compositeBottom.setLayout(new GridLayout(2, false));
			GridData gd_bottom = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1);
			gd_bottom.heightHint = SCROLL_MIN_HEIGHT+50;
			gd_bottom.minimumHeight = SCROLL_MIN_HEIGHT;
			compositeBottom.setLayoutData(gd_bottom);
			Composite compositeVisibility = new Composite(compositeBottom, SWT.NONE);
			compositeVisibility.setLayout(new BorderLayout(5, 0));
			GridData gd_visib = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_visib.widthHint = 150;
			compositeVisibility.setLayoutData(gd_visib);
			compositeVisibility.setBackground(SWTUIUtilities.WHITE);
			{
				Label lblVisibleTo = new Label(compositeVisibility, SWT.NONE);
				lblVisibleTo.setLayoutData(BorderLayout.WEST);
				lblVisibleTo.setForeground(SWTUIUtilities.LIGHT_GREY);
				lblVisibleTo.setBackground(SWTUIUtilities.WHITE);
				lblVisibleTo.setFont(SWTUIUtilities.LBL_TEXT);
				lblVisibleTo.setText("Visible to ");
			}
			{
				// In view-only mode the combo is read-only; otherwise the key listener below
				// blocks typing.
				groupsCombo = new Combo(compositeVisibility, viewOnlyMode ? SWT.READ_ONLY : SWT.NONE);
				groupsCombo.setFont(SWTUIUtilities.LBL_TEXT);
				groupsCombo.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						saveInput();
					}
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						saveInput();
					}
				});
				groupsCombo.addFocusListener(new FocusAdapter() {
					@Override
					public void focusLost(FocusEvent e) {
						saveInput();
					}
				});
				if (!viewOnlyMode) {
					// Every key except Tab and Enter is cancelled, so the user can only pick an
					// existing group while Tab still moves focus.
					groupsCombo.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							// do not allow keyboard to type in the selected entry
							if (e.keyCode != SWT.TAB && e.keyCode != SWT.CR) e.doit = false;
						}
					});
				}
				// Changing the group is disabled only for a snippet already stored (id above 0)
				// whose visibility the current user may not change.
				boolean isGroupChangeEnabled = true;
				if (existingSnippet != null 
						&& (existingSnippet.getId() > 0)
						&& !existingSnippet.isAllowedToChangeVisibility(BaseWS.getCurrentUser(), false)) {
					isGroupChangeEnabled = false;
				}
				groupsCombo.setEnabled(isGroupChangeEnabled);
				// Groups are refreshed from the server only when the form is editable. If that
				// leaves no group selected, the list is loaded once more with a forced refresh.
				setGroupsCombo(!viewOnlyMode);
				if (Utils.isNullOrEmpty(groupsCombo.getText())) {
					setGroupsCombo(true);
				}
			}
			// The publish button appears only for stored snippets whose visibility is Public; it
			// opens PublishDialog for that snippet.
			if (existingSnippet != null 
					&& (existingSnippet.getId() > 0)
					&& existingSnippet.getVisib() == ShareOption.Public) {
				Label btnViewChannels = new Label(compositeVisibility, SWT.NONE);
				btnViewChannels.setLayoutData(BorderLayout.EAST);
				btnViewChannels.setImage(parentWindow.getPluginImage("publish.png"));
				btnViewChannels.setCursor(SWTUIUtilities.handCursor);
				btnViewChannels.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						PublishDialog dialog = new PublishDialog(parentWindow, existingSnippet, true);
						dialog.create();
						int status = dialog.open();
						if(status == Window.OK) {
							log.info("Publish Dialog completed");
						}
					}
				});
			}
			// Must run before any addPropertyRow call, because rows are created inside
			// propertiesCompo and sized against scrolledProperties.
			paintListProperties();
			if (existingSnippet != null) {
				// Case edit mode
				for (SnippetProperty prop : existingSnippet.getProperties()) {
					addPropertyRow(prop);
				}
				// if user can edit, add one extra empty row
				if (!viewOnlyMode) addPropertyRow(null);
			} else {
				// in order to give as input some common properties and also derive some tags, 
				// try to guess some infos given by the current environment
				guessPropertiesAndTags();
				// Paint an empty row to start
				addPropertyRow(null);
				// debug properties and property rows
				printPropertyRowData();
			}
		}
		{
			// Created after the properties pane, so it takes the second row of the left column,
			// below the visibility combo.
			tagsText = new Text(compositeBottom, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			GridData gd_tagsText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			gd_tagsText.verticalIndent = 10;
			gd_tagsText.heightHint = 50;
			tagsText.setLayoutData(gd_tagsText);
			tagsText.setBackground(SWTUIUtilities.WHITE);
			tagsText.setFont(SWTUIUtilities.LBL_TEXT);
			tagsText.setEditable(!viewOnlyMode);
			setFocusListener(tagsText, DEFAULT_TAGS);
			// The text comes from stringTags only when the snippet's tag list is non-empty;
			// otherwise displayTags shows the placeholder.
			if (existingSnippet != null && !Utils.isNullOrEmpty(existingSnippet.getTags())) {
				tags = existingSnippet.stringTags();
			}
			displayTags();
		}
		// Notification height is 20 pixels by default, 30 when an author line is shown and 50 when
		// a link to the original source is shown as well.
		int notifHeight = 20;
		if (viewOnlyMode && !Utils.isNullOrEmpty(existingSnippet.getCreatorName())) {
			notifHeight = 30;
			// make room for the link to the original source
			if (!Utils.isNullOrEmpty(existingSnippet.getLinkToSource())) notifHeight += 20;
		}
		GridData gd_notif = new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 1);
		gd_notif.widthHint = 5000;
		gd_notif.heightHint = notifHeight;
		notificationArea = new NotificationComposite(compositeBottom, SWT.NONE, gd_notif);
		// viewOnlyMode is true only when existingSnippet is non-null, so the calls on
		// existingSnippet here cannot see null.
		if (viewOnlyMode && !Utils.isNullOrEmpty(existingSnippet.getCreatorName())) {
			// automatically add an author name
			sourceCompo = new Composite(notificationArea, SWT.NONE);
			sourceCompo.setBackground(SWTUIUtilities.WHITE);
			sourceCompo.setLayout(new GridLayout(1, false));
			lblAuthor = new Text(sourceCompo, SWT.WRAP);
			lblAuthor.setFont(SWTUIUtilities.LBL_TEXT);
			lblAuthor.setForeground(SWTUIUtilities.LIGHT_GREY);
			lblAuthor.setBackground(SWTUIUtilities.WHITE);
			// in case a link is present, display the link
			if (!Utils.isNullOrEmpty(existingSnippet.getLinkToSource())) {
				setAuthorLabel("Original Source: "+existingSnippet.getCreatorName());
				linkOrigSource = new Link(sourceCompo, SWT.WRAP);
				linkOrigSource.setFont(SWTUIUtilities.LBL_TEXT);
				linkOrigSource.setForeground(SWTUIUtilities.LIGHT_GREY);
				linkOrigSource.setBackground(SWTUIUtilities.WHITE);
				linkOrigSource.setText("<a>"+existingSnippet.getLinkToSource()+"</a>");
				// Clicking the link passes the link text from the event to
				// parentWindow.openBrowser.
				linkOrigSource.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event event) {
						parentWindow.openBrowser(event.text);
					}
				});
			} else {
				setAuthorLabel("Author: "+existingSnippet.getCreatorName());
			}
			lblAuthor.setEditable(false);
			notificationArea.setDefaultCompo(sourceCompo);
		}
		//Set TAB KEY Listeners
		if (!viewOnlyMode) {
			// Tab handling is wired only from title to description and from description to code.
			setTabKeyListener(titleText, descriptionText);
			setTabKeyListener(descriptionText, codeStyledText);
		}
		// Runs once after every widget exists, so the fields hold the initial screen text,
		// placeholders included; isValidInput blanks those placeholders later. For an existing
		// snippet this also writes the values into the snippet.
		if (!viewOnlyMode) saveInput();
		
		// Clears any message, leaving the notification area in its default state.
		notificationArea.setNotificationArea(null, false);
	}

	/**
	 * Logs the row index stored on each child of the properties pane, and does nothing unless
	 * debug logging is enabled.
	 */
	private void printPropertyRowData() {
		if (!log.isDebugEnabled()) return;
		Control[] propertiesRows = propertiesCompo.getChildren();
		for (Control propRow : propertiesRows) {
			Object rowObj = propRow.getData(PROP_DATA_ROW);
			log.debug(rowObj == null ? "null" : rowObj.toString());
		}
	}

	/**
	 * The listener is removed before it is added so that repeated calls leave exactly one
	 * registration. The false branch overwrites the content with DEFAULT_CODE.
	 */
	private void setCodeStyle(boolean realCode) {
		if (realCode) {
			codeStyledText.setForeground(SWTUIUtilities.BLACK);
			codeStyledText.setFont(SWTUIUtilities.CODE_TEXT);
			codeStyledText.removeLineStyleListener(lineStyler);
			codeStyledText.addLineStyleListener(lineStyler);
		} else {
			codeStyledText.removeLineStyleListener(lineStyler);
			codeStyledText.setForeground(SWTUIUtilities.LIGHT_GREY);
			codeStyledText.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
			codeStyledText.setText(DEFAULT_CODE);
		}
	}
	@Override
	public void setErrorMessage(String errorMsg) {
		notificationArea.setNotificationArea(errorMsg, false);
	}
	public void setNotificationArea(String errorMsg, boolean showProgress) {
		// Returns without doing anything until createDialogArea has created notificationArea.
		if (notificationArea == null) return;
		notificationArea.setNotificationArea(errorMsg, showProgress);
	}

	private void displayTitle() {
		if (!Utils.isNullOrEmpty(title)) {
			titleText.setForeground(SWTUIUtilities.BLACK);
			titleText.setText(title);
		} else {
			titleText.setForeground(SWTUIUtilities.LIGHT_GREY);
			titleText.setText(DEFAULT_TITLE);
		}
	}
	
	private void displayDescr() {
		if (!Utils.isNullOrEmpty(description)) {
			descriptionText.setForeground(SWTUIUtilities.BLACK);
			descriptionText.setText(description);
		} else {
			descriptionText.setForeground(SWTUIUtilities.LIGHT_GREY);
			descriptionText.setText(DEFAULT_DESCR);
		}
	}
	private void displayTags() {
		if (!Utils.isNullOrEmpty(tags)) {
			tagsText.setForeground(SWTUIUtilities.BLACK);
			tagsText.setText(tags);
		} else {
			tagsText.setForeground(SWTUIUtilities.LIGHT_GREY);
			tagsText.setText(DEFAULT_TAGS);
		}
	}
	
	private void setAuthorLabel(String content) {
		lblAuthor.setText(content);
	}

	/**
	 * Fills the combo in this order: ONLY ME (the personal group), the user's other writable
	 * groups sorted by comparator, then EVERYONE. The existing snippet's owner group is added from
	 * the user's full group list when it is not writable, so its current group can still be shown.
	 */
	private void setGroupsCombo(boolean forceRefresh) {
		groupsCombo.removeAll();
		if (BaseWS.getCurrentUser() != null) {
			List<Group> userGroups = BaseWS.getCurrentUser().getWritableGroups(forceRefresh);
			// I need to ensure that I add the current group of the existing snippet to the combo
			if (existingSnippet != null) {
				boolean found = false;
				for (Group g : userGroups) {
					if (existingSnippet.getOwnerGroupID() == g.getId()) {
						found = true;
						break;
					}
				}
				if (!found) {
					List<Group> allUserGroups = BaseWS.getCurrentUser().getGroups(forceRefresh);
					for (Group g : allUserGroups) {
						if (existingSnippet.getOwnerGroupID() == g.getId()) {
							userGroups.add(g);
							break;
						}
					}
				}
			}
			Collections.sort(userGroups, comparator);
			// For example, a Protected snippet created by someone else, where the user may not
			// change visibility, gets neither ONLY ME nor any group other than its owner group, so
			// its group cannot be switched.
			boolean allowChangeGroup = (existingSnippet == null) || 
				(existingSnippet.getVisib() != ShareOption.Protected) || (existingSnippet.getCreatorID() == BaseWS.getCurrentUser().getId() || existingSnippet.isAllowedToChangeVisibility(BaseWS.getCurrentUser(), false));
			// Add personal group (for myself) when either snippet is new, or when it s not protected, or when the current user is the creator or can change visibility
			if (allowChangeGroup)
				addGroupToCombo("ONLY ME", BaseWS.getCurrentUser().getPersonalGroupID());
			for (Group g : userGroups) {
				// The personal group is skipped here because it is already listed as ONLY ME.
				if (BaseWS.getCurrentUser().getPersonalGroupID() == g.getId()) continue;
				if (allowChangeGroup
					|| (existingSnippet != null && (existingSnippet.getOwnerGroupID() == g.getId()))) {
					addGroupToCombo(g.getName(), g.getId());
				}
			}
		}
		// EVERYONE, with group id 0, is offered for new snippets, for snippets already public and
		// for snippets whose visibility the user may change.
		if (existingSnippet == null 
				|| (existingSnippet != null && (existingSnippet.getVisib() == ShareOption.Public || existingSnippet.isAllowedToChangeVisibility(BaseWS.getCurrentUser(), false)))) {
			//Public groupID is 0 (ZERO)
			addGroupToCombo("EVERYONE", 0);
		}
	}
	
	/**
	 * The group id is stored as data under the displayed name, and saveInput reads it back by that
	 * name. This method also selects the entry that matches the snippet's current visibility or,
	 * for a new snippet, the user's default group.
	 */
	private void addGroupToCombo(String groupName, int groupID) {
		groupsCombo.add(groupName);
		groupsCombo.setData(groupName, groupID);
		if (existingSnippet != null) {
			// A public snippet selects EVERYONE (id 0) whatever its owner group is; any other
			// snippet selects its owner group.
			if (existingSnippet.getVisib() == ShareOption.Public) {
				if (groupID == 0) {
					groupsCombo.setText(groupName);
					targetGroup = groupID;
				}
			} else {
				if (existingSnippet.getOwnerGroupID() == groupID) {
					groupsCombo.setText(groupName);
					targetGroup = groupID;
				}
			}
		} else if (BaseWS.getCurrentUser() != null && BaseWS.getCurrentUser().getDefaultGroupID() == groupID) {
			groupsCombo.setText(groupName);
			targetGroup = groupID;
		}
	}
	
	private void paintListProperties() {
		// Spans two grid rows of compositeBottom so it sits beside both the visibility row and the
		// tags area.
		scrolledProperties = new ScrolledComposite(compositeBottom, SWT.BORDER | SWT.V_SCROLL);
		scrolledProperties.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2));
		scrolledProperties.setSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
		scrolledProperties.setExpandVertical(true);
		scrolledProperties.setBackground(SWTUIUtilities.WHITE);
		scrolledProperties.setMinSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
		scrolledProperties.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				log.debug("Properties panel - focus lost");
				saveInput();
			}
		});
		
		propertiesCompo = new Composite(scrolledProperties, SWT.NONE);
		propertiesCompo.setSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
		propertiesCompo.setBackground(SWTUIUtilities.WHITE);
		scrolledProperties.setContent(propertiesCompo);
		
		
		// Every resize of this composite recalculates the minimum content height of the properties
		// pane; the notifyListeners call below runs that calculation once straight away.
		addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				resizeScrollableProperties();
			}
		});
		notifyListeners(SWT.Resize, new Event());
	}

	private void resizeScrollableProperties() {
		// For example, 5 rows need 135 pixels, which is below 175, so the minimum height stays
		// 175. 8 rows need 216 pixels, so the pane scrolls once it is shorter than 216.
		int actualHeight = numPropRows * PROPERTY_ROW_HEIGHT;
		scrolledProperties.setMinSize(SCROLL_WIDTH, Math.max(actualHeight, SCROLL_MIN_HEIGHT));
		scrolledProperties.layout();
	}
	private void addPropertyRow(SnippetProperty prop) {
		// Row identity comes from creation time, so a later row has a larger index than an earlier
		// one; a row added within the same millisecond takes the next index. The int cast keeps
		// the value only while it stays below 2,147,483,647.
		final int rowIndex = lastRowIndex = Math.max(lastRowIndex + 1, (int) (System.currentTimeMillis() - OFFSET_INDEX_ROW));
		final Composite rowCompo = new Composite(propertiesCompo, SWT.NONE);
		// The new row is placed right after the existing ones, using numPropRows before it is
		// incremented below.
		rowCompo.setLocation(0, numPropRows * PROPERTY_ROW_HEIGHT);
		rowCompo.setSize(ROW_WIDTH, PROPERTY_ROW_HEIGHT-2);
		rowCompo.setBackground(SWTUIUtilities.WHITE);
		rowCompo.setData(PROP_DATA_ROW, rowIndex);
		
		final CCombo comboPropName = new CCombo(rowCompo, SWT.BORDER);
		comboPropName.setBounds(0, 0, 141, ROWELEM_HEIGHT);
		comboPropName.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
		comboPropName.setData(PROP_DATA_NAME, PROP_DATA_TYPE_NAME);
		comboPropName.setData(PROP_DATA_ROW, rowIndex);
		// Name choices are the names that PropertiesWS.getDefaultPropertiesNames returns for the
		// default properties and the current properties list, sorted alphabetically. Each name
		// stores its DefaultProperty as item data.
		checkDefaultPropertyExistence();
		if (defaultProperties != null) {
			List<String> defPropNames = PropertiesWS.getDefaultPropertiesNames(defaultProperties.values(), properties);
			Collections.sort(defPropNames);
			for (String defPropName : defPropNames) {
				addPropToCombo(comboPropName, defPropName, defaultProperties.get(defPropName), "");
			}
		} else {
			log.warn("Default properties are null!!");
		}
		if (prop != null) {
			comboPropName.setText(prop.getName());
		}
		
		final CCombo comboPropValue = new CCombo(rowCompo, SWT.BORDER);
		comboPropValue.setBounds(141, 0, 141, ROWELEM_HEIGHT);
		comboPropValue.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
		comboPropValue.setData(PROP_DATA_NAME, PROP_DATA_TYPE_VALUE);
		comboPropValue.setData(PROP_DATA_ROW, rowIndex);
		if (prop != null) {
			addPossibValuesToCombo(comboPropValue, (defaultProperties != null) ? defaultProperties.get(prop.getName()) : null, prop.getValue());
		}
		// In an editable empty row the value combo stays hidden until a name is typed or chosen.
		comboPropValue.setVisible(viewOnlyMode || (prop != null));
		SWTUIUtilities.setCComboLeftAlignedText(comboPropValue);
		
		final Label btnRemove = new Label(rowCompo, SWT.NONE);
		btnRemove.setBounds(282, 0, ROWELEM_HEIGHT, ROWELEM_HEIGHT);
		btnRemove.setImage(parentWindow.getPluginImage("removeProperty.png"));
		btnRemove.setData(PROP_DATA_ROW, rowIndex);
		btnRemove.setVisible(prop != null);
		btnRemove.setVisible(!viewOnlyMode && prop != null);
		numPropRows++;
		
		btnRemove.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// After the row is disposed, the count drops and the remaining rows are moved to y
				// = i * 27, which closes the gap.
				rowCompo.dispose();
				// update the position of all following rows
				numPropRows--;
				// saveInput runs before refreshAvailableDefProperties because the refresh uses the
				// rebuilt properties list to decide which names to offer.
				saveInput();
				refreshAvailableDefProperties();
				Control[] propertiesRows = propertiesCompo.getChildren();
				for (int i = 0; i < propertiesRows.length; i++) {
					propertiesRows[i].setBounds(0, i * PROPERTY_ROW_HEIGHT, ROW_WIDTH, PROPERTY_ROW_HEIGHT - 2);
				}
				propertiesCompo.layout();
				resizeScrollableProperties();
			}
		});
		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The name combo's item data is looked up by the current text, so a typed name
				// that matches a listed default name also loads that property's possible values.
				CCombo combo = (CCombo)e.getSource();
				String selectedItem = combo.getText();
				Object selectedData = comboPropName.getData(selectedItem);
				if (selectedData != null) {
					DefaultProperty selectedDefProp = (DefaultProperty)selectedData;
					addPossibValuesToCombo(comboPropValue, selectedDefProp, "");
				}
				if (!Utils.isNullOrEmpty(selectedItem)) {
					Object comboType = combo.getData(PROP_DATA_NAME);
					if (comboType != null && comboType instanceof Integer) {
						switch((Integer)comboType) {
							// A non-empty name shows the value combo; a non-empty value shows the
							// remove button.
							case PROP_DATA_TYPE_NAME : {
								comboPropValue.setVisible(true);
								break;
							}
							case PROP_DATA_TYPE_VALUE : {
								btnRemove.setVisible(true);
								break;
							}
						}
					}
				}
			}
		};
		comboPropName.addModifyListener(modifyListener);
		
		if (!viewOnlyMode) {
			comboPropName.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					comboPropValue.setVisible(true);
				}
			});
			// Editable rows only: releasing a key in the value combo may add a new row, and the
			// lines after it collapse the selection to its end so the next keystroke does not
			// replace the highlighted text.
			comboPropValue.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// Enter also moves focus to the newly added row.
					onPropValueSelected(btnRemove, e.keyCode == SWT.CR);
					Point curSelection = comboPropValue.getSelection();
					curSelection.x = curSelection.y;
					comboPropValue.setSelection(curSelection);
					if (!viewOnlyMode) btnRemove.setVisible(true);
				}
			});
		}
		comboPropName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
			}
		});
		// Leaving a value combo saves the input and then refreshes every row's name and value
		// lists.
		comboPropValue.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
				refreshAvailableDefProperties();
			}
		});
		
		// Picking a value from the list may add a new row and then moves focus to it.
		comboPropValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onPropValueSelected(btnRemove, true);
			}
		});
		
		// In view-only mode both combos are disabled and the remove button is hidden whatever the
		// row holds.
		if (viewOnlyMode) {
			comboPropName.setEnabled(false);
			comboPropValue.setEnabled(false);
			btnRemove.setVisible(false);
		}
		
		rowCompo.layout();
		resizeScrollableProperties();
		
		// Scrolls the pane so the newly added row is visible.
		scrolledProperties.showControl(rowCompo);
	}

	/**
	 * Check that the static property "defaultProperties" is initialized
	 */
	private static void checkDefaultPropertyExistence() {	
		// Static because the static initializer calls it through initGuessJVM; every instance
		// shares the loaded map.
		if (defaultProperties == null || defaultProperties.isEmpty()) {
			log.warn("Default properties are null or empty, try refreshing them...");
			defaultProperties = propRepo.getDefaultProperties();
			if (defaultProperties == null || defaultProperties.isEmpty()) {
				log.warn("Default properties are still null or empty after refresh");
			}
		}
	}
	
	/**
	 * This method is called by the comboPropValue selection listener and key listener
	 * @param btnRemove
	 * @param setFocusOnNextRow
	 */
	private void onPropValueSelected(final Label btnRemove, boolean setFocusOnNextRow) {
		// A new empty row is added only when the edited row is the last one or is the only row.
		// For example, with row indices 100, 101 and 102, editing 101 adds nothing, while editing
		// 102 adds row 103.
		Control[] propertiesRows = propertiesCompo.getChildren();
		Object selectedRowObj = btnRemove.getData(PROP_DATA_ROW);
		if (selectedRowObj == null || !(selectedRowObj instanceof Integer)) {
			log.error("btn remove doesn't have PROP_DATA_ROW set as integer:" + 
					(selectedRowObj == null ? " is null" : " is of type "+selectedRowObj.getClass()));
			return;
		}
		int selectedRow = (Integer)selectedRowObj;
		int lastRow = getIndexOfLastRow();
		log.debug("lastRow:"+lastRow+";selectedRow:"+selectedRow);
		if (numPropRows > 1 && selectedRow != lastRow) return;
		
		addPropertyRow(null);
		refreshAvailableDefProperties();
		if (setFocusOnNextRow) {
			// The children are read again so the new row is included, and the last one returned
			// gets focus.
			propertiesRows = propertiesCompo.getChildren();
			propertiesRows[propertiesRows.length-1].setFocus();
		}
		// Outside view-only mode the edited row now has a value, so its remove button is shown.
		if (!viewOnlyMode) btnRemove.setVisible(true);
	}
	
	/**
	 * By analyzing the 'y' position of PROP rows, get the index of the row occupying the last position
	 * (thus, having the maximum y position)
	 */
	private int getIndexOfLastRow() {
		// Returns the row index of the child with the greatest y. A row at y 0 never passes the
		// strict comparison, so with only the first row the result is 0; onPropValueSelected
		// covers that case through its numPropRows > 1 test.
		Control[] propertiesRows = propertiesCompo.getChildren();
		int result = 0;
		int bottomY = 0;
		for (Control propRow : propertiesRows) {
			log.debug("bottomY:"+bottomY+";y:"+propRow.getLocation().y);
			if (bottomY < propRow.getLocation().y) {
				bottomY = propRow.getLocation().y;
				Object rowObj = propRow.getData(PROP_DATA_ROW);
				if (rowObj != null && rowObj instanceof Integer) {
					int row = (Integer)rowObj;
					if (row > result) result = row;
				}
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds both combos of every row. The current name is kept first, then the remaining
	 * default names are added, and the value list is reloaded for that name while the current
	 * value is kept.
	 */
	private void refreshAvailableDefProperties() {
		Control[] propertiesRows = propertiesCompo.getChildren();
		checkDefaultPropertyExistence();
		if (defaultProperties == null) return;
		List<String> defPropNames = PropertiesWS.getDefaultPropertiesNames(defaultProperties.values(), properties);
		Collections.sort(defPropNames);
		for (Control propRow : propertiesRows) {
			if (!(propRow instanceof Composite)) continue;
			Composite propCompo = (Composite) propRow;
			Control[] propFields = propCompo.getChildren();
			String propName = "", propValue = "";
			for (Control propField : propFields) {
				if (!(propField instanceof CCombo)) continue;
				CCombo propCombo = (CCombo) propField;
				String selectedText = propCombo.getText();
				int selPropIndex = propCombo.getSelectionIndex();
				// The selected list item takes priority over the combo text when an item is
				// selected.
				if (selPropIndex >= 0) selectedText = propCombo.getItem(selPropIndex);
				
				Object comboType = propCombo.getData(PROP_DATA_NAME);
				if (comboType != null && comboType instanceof Integer) {
					switch((Integer)comboType) {
						case PROP_DATA_TYPE_NAME : {
							propName = selectedText;
							// clean combo
							propCombo.removeAll();
							// Add the already selected one first
							addPropToCombo(propCombo, propName, defaultProperties.get(propName), propName);
							for (String defPropName : defPropNames) {
								addPropToCombo(propCombo, defPropName, defaultProperties.get(defPropName), propName);
							}
							break;
						}
						case PROP_DATA_TYPE_VALUE : {
							// The value list uses propName read from the name combo of the same
							// row, so it depends on the name combo being visited first among the
							// row's children.
							propValue = selectedText;
							// clean combo
							propCombo.removeAll();
							addPossibValuesToCombo(propCombo, defaultProperties.get(propName), propValue);
							break;
						}
					}
				}
			}
		}
	}
	private void addPropToCombo(CCombo combo, String propName, DefaultProperty defProp, String selectedText) {
		// Empty names and names already listed are ignored, so calling this repeatedly on the same
		// combo never creates duplicates.
		if (Utils.isNullOrEmpty(propName) || Utils.asList(combo.getItems(), String.class).contains(propName)) return;
		combo.add(propName);
		// A name without a default definition gets an empty DefaultProperty as data, so the modify
		// listener's non-null check passes for every listed name.
		combo.setData(propName, (defProp == null) ? new DefaultProperty() : defProp);
		if (propName.equalsIgnoreCase(selectedText)) combo.setText(selectedText);
	}
	private void addPossibValuesToCombo(CCombo combo, DefaultProperty defProp, String selectedText) {
		List<String> possibValues = new ArrayList<String>();
		if (defProp != null) {
			possibValues.addAll(defProp.getPossibleValues());
			
			Object comboType = combo.getData(PROP_DATA_NAME);
			if (comboType != null && comboType instanceof Integer) {
				// Values are sorted only when the target is a name combo; value combos keep the
				// order given by getPossibleValues.
				if ((Integer)comboType == PROP_DATA_TYPE_NAME) {
					Collections.sort(possibValues);
				}
			}
		}	
		combo.setItems(possibValues.toArray(new String[]{}));
		if (!Utils.isNullOrEmpty(selectedText)) {
			// A current value that is not among the possible values is appended, then shown both
			// as the text and as the tooltip.
			if (!possibValues.contains(selectedText)) combo.add(selectedText);
			combo.setText(selectedText);
			combo.setToolTipText(selectedText);
		}
	}
	
	/**
	 * On a right click (button 3) with selected code, opens FindReplaceDialog for that selection;
	 * the dialog reports back through setNewText.
	 */
	public class FindReplaceMouseAdapter extends MouseAdapter 
			                                    implements IFindReplaceMouseAdapter {
		
		@Override
		public void mouseDown(MouseEvent e) {
			// right click
		    if (e.button == 3) {
		    	String textToReplace = codeStyledText.getSelectionText();
		    	if (Utils.isNullOrEmpty(textToReplace)) return;
		    	FindReplaceDialog dialog = new FindReplaceDialog(parentWindow, textToReplace, this);
		    	dialog.create();
    			dialog.open();
		    }
		}
		
		@Override
		public void setNewText(String oldText, String newText) {
			// String.replace substitutes every occurrence in the whole code text, not only the
			// selected one.
			codeStyledText.setText(codeStyledText.getText().replace(oldText, newText));
		}
	}
	
	/**
	 * Guess as many meaningful properties and tags as possible from the current environment.
	 */
	private void guessPropertiesAndTags() {
		// Java files get JVM and Language rows, XML, XSL, DTD and XSD files get only Language, and
		// other files get Language plus OS and Architecture. Without a source file only OS and
		// Architecture are added.
		String guessedTags = ""; 
		boolean addOSAndArchitecture = true;
		if (fileSource != null) {
			String language = parentWindow.guessLanguage(fileSource);
			if (language.equals("Java")) {
				addOSAndArchitecture = false;
				// Set JVM
				String jvm = guessJVM();
				if (!Utils.isNullOrEmpty(jvm)) addPropertyRow(new SnippetProperty(DefaultProperty.JVM, jvm));
			} else if (language.equals("XML") || language.equals("XSL") || language.equals("DTD") || language.equals("XSD")) {
				addOSAndArchitecture = false;
			}
			if (!language.isEmpty()) addPropertyRow(new SnippetProperty(DefaultProperty.Language, language));
			// update the list of available properties
			refreshAvailableDefProperties();
		}
		if (addOSAndArchitecture) {
			// use the Operating System of the current machine
			String os = Utils.getOS();
			if (!Utils.isNullOrEmpty(os)) addPropertyRow(new SnippetProperty(DefaultProperty.OS, os));
			
			String arch = Utils.getArchitecture();
			if (!Utils.isNullOrEmpty(arch)) addPropertyRow(new SnippetProperty(DefaultProperty.Architecture, arch));
		}
		
		guessedTags = guessedTags.trim();
		// Guessed tags are used only when the tags field is still empty, so they never replace
		// tags that are already there.
		if (guessedTags.length() > 0 && Utils.isNullOrEmpty(tags)) tags = guessedTags;
	}

	/**
	 * Filled by reflection in initGuessJVM; a null getNameMethod or javaRuntimeObj makes guessJVM
	 * return an empty string.
	 */
	private static Method getNameMethod = null;
	private static Object javaRuntimeObj = null;
	private static List<String> jvmVersions = new ArrayList<String>();
	static {
		// This block comes after the three field initializers above it. If it came first, those
		// initializers would run afterwards and reset what initGuessJVM set.
		initGuessJVM();
	}
	/**
	 * Finds the default VM install and its getName method by reflection, so the class loads even
	 * without JDT present. Any failure, including a missing class, leaves getNameMethod null. It
	 * also loads the known JVM versions from the default JVM property.
	 */
	private static void initGuessJVM() {
		try {
			// Eclipse JDT launching classes are looked up by reflection
			Class<?> javaRuntimeClass = Class.forName("org.eclipse.jdt.launching.JavaRuntime");
			Method getDefaultVMInstallMethod = javaRuntimeClass.getDeclaredMethod("getDefaultVMInstall");
			javaRuntimeObj = getDefaultVMInstallMethod.invoke(null);
			
			Class<?> iVMInstallClass = Class.forName("org.eclipse.jdt.launching.IVMInstall");
			getNameMethod = iVMInstallClass.getDeclaredMethod("getName");
			
			// load JVMs from default properties
			checkDefaultPropertyExistence();
			// from defaultPropertiesMap, retrieve all supported JVM versions
			if (defaultProperties != null) {
				DefaultProperty jvmProp = defaultProperties.get(DefaultProperty.JVM);
				if (jvmProp != null) {
					jvmVersions = jvmProp.getPossibleValues();
					if (jvmVersions == null) jvmVersions = new ArrayList<String>();
				}
			} else {
				log.warn("Default properties are null!!");
			}
		} catch (Throwable e) {
			getNameMethod = null;
		}
	}

	private static String guessJVM() {
		// Returns an empty string when reflection setup failed or when the VM name is null or
		// empty.
		if (getNameMethod == null || javaRuntimeObj == null) return "";
		String jvm = null;
		try {
			Object jvmVersion = getNameMethod.invoke(javaRuntimeObj);
			jvm = jvmVersion.toString();
		} catch (Throwable e) {}
		if (Utils.isNullOrEmpty(jvm)) return "";
		// Example: a VM name "jdk1.8.0" splits into "jdk1", "8" and "0". The known version "8" or
		// "1.8" is returned. Names that do not split into exactly three parts are returned
		// unchanged.
		String[] tokens = jvm.split("\\.");
		if (Utils.isNullOrEmpty(tokens) || tokens.length != 3) return jvm;
		
		// match the second version token against the known JVM versions
		for (String jvmVer : jvmVersions) {
			if (jvmVer.equals(tokens[1]) || jvmVer.equals("1." + tokens[1])) return jvmVer;
		}
		return jvm;
	}


	@Override
	protected void saveInput() {
		// Copies the current widget texts into the fields; any placeholder texts are copied too
		// and are removed later by isValidInput.
		title = titleText.getText();
		description = descriptionText.getText();
		code = codeStyledText.getText();
		tags = tagsText.getText();
		// targetGroup is updated only when a combo entry is selected; otherwise it keeps its
		// previous value.
		int selIndex = groupsCombo.getSelectionIndex();
		if (selIndex >= 0) {
			String selItem = groupsCombo.getItem(selIndex);
			Object data = groupsCombo.getData(selItem);
			if (data != null) {
				targetGroup = (Integer) data;
			}
		}
		// The list is rebuilt from the rows on screen. A row is kept only when both its name and
		// value are non-empty, and both are trimmed.
		properties = new ArrayList<SnippetProperty>();
		Control[] propertiesRows = propertiesCompo.getChildren();
		for (Control propRow : propertiesRows) {
			if (!(propRow instanceof Composite)) continue;
			Composite propCompo = (Composite) propRow;
			Control[] propFields = propCompo.getChildren();
			String propName = "", propValue = "";
			for (Control propField : propFields) {
				if (!(propField instanceof CCombo)) continue;
				CCombo propCombo = (CCombo) propField;
				Object comboType = propCombo.getData(PROP_DATA_NAME);
				if (comboType == null || !(comboType instanceof Integer)) continue;
				int selPropIndex = propCombo.getSelectionIndex();
				String selectedValue = propCombo.getText();
				if (selPropIndex >= 0) selectedValue = propCombo.getItem(selPropIndex);
				switch((Integer)comboType) {
					case PROP_DATA_TYPE_NAME : {
						propName = selectedValue;
						break;
					}
					case PROP_DATA_TYPE_VALUE : {
						propValue = selectedValue;
						break;
					}
				}
			}
			if (!Utils.isNullOrEmpty(propName) && !Utils.isNullOrEmpty(propValue))
				properties.add(new SnippetProperty(propName.trim(), propValue.trim()));
		}
		if (existingSnippet != null) {
			// Called for its effects here: it blanks placeholder texts, trims the fields and
			// updates the error message before the values are copied into the snippet.
			isValidInput();
			existingSnippet.setName(title);
			existingSnippet.setDescr(description);
			existingSnippet.setCode(code);
			existingSnippet.setTags(Utils.buildTagList(tags));
			existingSnippet.setProperties(properties);
			// An existing snippet keeps its creator; the current user becomes it only for one that
			// has none.
			if (BaseWS.getCurrentUser() != null && existingSnippet.getCreatorID() <= 0) existingSnippet.setCreatorID(BaseWS.getCurrentUser().getId());
			// Target and owner group are both set to the chosen group, or to the user's personal
			// group when none was chosen and a user is logged in.
			if (targetGroup >= 0) {
				existingSnippet.setTargetGroupID(targetGroup);
				existingSnippet.setOwnerGroupID(targetGroup);
			} else if (BaseWS.getCurrentUser() != null) {
				existingSnippet.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
				existingSnippet.setOwnerGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
			}
			log.debug("Updated snippet name ["+title+"] properties ("+properties.size()+"), tags ("+tags.length()+") and more...");
			
		}
		log.debug("  ");
		log.debug("###########################################################");
		log.debug("##### Saving infos");
		log.debug("title="+title);
		log.debug("description="+description);
		log.debug("code="+code);
		log.debug("tags="+tags);
		log.debug("targetGroup="+targetGroup);
		log.debug("properties="+Utils.print(properties));
		log.debug("###########################################################");
	}
	
	/**
	 * Uses the fields from the last saveInput call. It returns null when validation fails or no
	 * user is logged in, a new Snippet in adding mode, and otherwise the existing snippet that
	 * saveInput has already updated.
	 */
	public Snippet getSnippetToSave() {
		if (isValidInput()) {
			if (BaseWS.getCurrentUser() == null) {
				setErrorMessage("Please login into the system and then retry.");
				return null;
			}
			if (existingSnippet == null) {
				Snippet toAdd = new Snippet();
				toAdd.setCode(code);
				toAdd.setCreatorID(BaseWS.getCurrentUser().getId());
				toAdd.setDescr(description);
				toAdd.setName(title);
				// A new snippet gets only a target group, either the chosen one or the creator's
				// personal group.
				if (targetGroup >= 0) {
					toAdd.setTargetGroupID(targetGroup);
				} else {
					toAdd.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
				}
				toAdd.setTags(Utils.buildTagList(tags));
				toAdd.setProperties(properties);
				return toAdd;
			}
			return existingSnippet;
		}
		return null;
	}

	private boolean isValidInput() {
		// Placeholders are compared ignoring case and blanked before trimming. Checks then run in
		// a fixed order: properties, title, description, code. The first failure shows its message
		// and returns false, and success clears the message.
		if (description.equalsIgnoreCase(DEFAULT_DESCR)) description = "";
		if (title.equalsIgnoreCase(DEFAULT_TITLE)) title = "";
		if (code.equalsIgnoreCase(DEFAULT_CODE)) code = "";
		if (tags.equalsIgnoreCase(DEFAULT_TAGS)) tags = "";
		title = title.trim();
		description = description.trim();
		code = code.trim();
		tags = tags.trim();
		// check valid properties
		if (properties != null) {
			for (SnippetProperty prop : properties) {
				// The property messages distinguish an empty name or value from one longer than
				// SnippetProperty.MAX_LENGTH.
				if (!SnippetProperty.nameIsValid(prop.getName())) {
					if (Utils.isNullOrEmpty(prop.getName())) {
						setErrorMessage("Please, remove the properties with empty name");
					} else {
						setErrorMessage(prop.getName()+" is too long (no more than "+SnippetProperty.MAX_LENGTH+" characters!!)");
					}
					return false;
				}
				if (!SnippetProperty.valueIsValid(prop.getValue())) {
					if (Utils.isNullOrEmpty(prop.getValue())) {
						setErrorMessage("Please, remove the properties with empty value");
					} else {
						setErrorMessage(prop.getValue()+" is too long (no more than "+SnippetProperty.MAX_LENGTH+" characters!!)");
					}
					return false;
				}
			}
		}
		if (!Snippet.snippetNameIsValid(title)) {
			setErrorMessage("Please, give a title (more than 3 characters!!)");
			return false;
		}
		if (!Snippet.snippetDescrIsValid(description)) {
			setErrorMessage("Please, give a description!");
			return false;
		}
		if (!Snippet.snippetCodeIsValid(code)) {
			setErrorMessage("Please, fill the code section (more than 3 characters!!)");
			return false;
		}
		setErrorMessage(null);
		return true;
	}
	
	/**
	 * Uses JFace data binding to bind the size of each of the three text widgets to the size
	 * property of its matching composite field.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		IObservableValue observeSizeTitleTextObserveWidget = WidgetProperties.size().observe(titleText);
		IObservableValue sizeCompositeTitleObserveValue = PojoProperties.value("size").observe(compositeTitle);
		bindingContext.bindValue(observeSizeTitleTextObserveWidget, sizeCompositeTitleObserveValue, null, null);
		IObservableValue observeSizeDescriptionTextObserveWidget = WidgetProperties.size().observe(descriptionText);
		IObservableValue sizeCompositeDescriptionObserveValue = PojoProperties.value("size").observe(compositeDescription);
		bindingContext.bindValue(observeSizeDescriptionTextObserveWidget, sizeCompositeDescriptionObserveValue, null, null);
		IObservableValue observeSizeCodeObserveWidget = WidgetProperties.size().observe(codeStyledText);
		IObservableValue sizeCompositeSnippetObserveValue = PojoProperties.value("size").observe(compositeSnippet);
		bindingContext.bindValue(observeSizeCodeObserveWidget, sizeCompositeSnippetObserveValue, null, null);
		return bindingContext;
	}
}
