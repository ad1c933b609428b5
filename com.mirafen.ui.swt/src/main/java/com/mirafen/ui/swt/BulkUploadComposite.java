/*
 * Builds an SWT panel that collects code snippets from user-chosen Java source files and sends
 * them, one at a time or all at once, through SnippetsWS. The add-files and add-folder buttons
 * open an XFileDialog and pass the chosen files to populateSnippets. That method reads tags, group
 * and property rows from the right bar on the UI thread, then parses the files with FileParser on
 * a worker thread and posts count, progress and view refreshes back through
 * SWTUIUtilities.asyncExec. Found snippets go into snippetList, keyed by code hash and guarded by
 * synchronizing on the map itself. viewSnippetIndex picks the entry the left panel shows, and
 * displayRightBar rebuilds the right bar while carrying its entered values across collapse and
 * expand.
 */
package com.mirafen.ui.swt;

import com.mirafen.codeanalysis.FileParser;
import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tomahawk.XFileDialog;

import org.apache.log4j.Logger;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;
import swing2swt.layout.FlowLayout;

/**
 * Composite containing the whole display of bulk snippets upload. Includes group of functions to manage the 
 * source files selection (for the bulk upload). 
 */
public class BulkUploadComposite extends S2CComposite {

	/**
	 * Static, so one logger is shared by every instance.
	 */
	protected static Logger log = Logger.getLogger(BulkUploadComposite.class); 
	
	/**
	 * Keyed by code hash, so the same code found twice is stored once. Insertion order is kept, so
	 * the position used by viewSnippetIndex through values().toArray() or keySet().toArray() stays
	 * stable. The map is also the lock object for every synchronized block on snippet state.
	 */
	private Map<String, Snippet> snippetList = new LinkedHashMap<String, Snippet>(); // List of snippets currently selected
	/**
	 * Stays null until the constructors' deferred task loads it; addPropertyRow only fills the
	 * property-name list while it is non-null.
	 */
	private Map<String, DefaultProperty> defaultProperties = null; // List of supported properties 
	/**
	 * Snapshot taken by readPropertiesFromComposite when files are added or an apply-to-all button
	 * is pressed. The same list reference is passed to setProperties of every snippet found in
	 * that run.
	 */
	private List<SnippetProperty> properties = new ArrayList<SnippetProperty>(); // Properties read from the properties section 
	private PropertiesWS propRepo = new PropertiesWS();
	/**
	 * Shared by uploadSnippet; the send-all worker makes its own SnippetsWS for each snippet.
	 */
	private static SnippetsWS snipRepo = new SnippetsWS(); 
	/**
	 * Group ID read from the groups combo: -1 when nothing is selected or the combo is gone, 0 for
	 * the public group, otherwise a group ID.
	 */
	private int targetGroup = -1;
	/**
	 * Row n is placed at y = n * 27, and each row composite is 25 px high, which leaves a 2 px gap
	 * between rows.
	 */
	private static int PROPERTY_ROW_HEIGHT = 27; // Height (in Px) for each property row in the composite dealing with properties
	private int numPropRows = 0; // Number of rows currently visualized in the properties section
	/**
	 * Shared width of the tags text box, the scroll area and its minimum content size.
	 */
	private final int SCROLL_WIDTH = 330; 
	private final int ROW_WIDTH = 310;
	/**
	 * Floor for the scrollable content height: 3 rows give 3 * 27 = 81, so 170 is used; 8 rows
	 * give 216, which exceeds it and lets the area scroll.
	 */
	private final int SCROLL_MIN_HEIGHT = 170;
	/**
	 * updateProgressBar turns this pair into a bar position; a file scan sets the total to the
	 * number of files, and a send-all sets it to the number of snippets.
	 */
	private int currentProgress = 0; // Variables used to manage the progress bar. Indicates the current step
	private int totalProgressNum = 100; // Variables used to manage the progress bar. Indicates the total amount of steps
	/**
	 * Class-load time in milliseconds, rounded down to a whole multiple of 1,000,000,000. For
	 * example, 5,700,000,123 becomes 5,000,000,000, so elapsed time minus this offset starts at
	 * 700,000,123. The int cast in addPropertyRow stays exact while that difference is below
	 * 2,147,483,647.
	 */
	private static long OFFSET_INDEX_ROW = System.currentTimeMillis() / 1000000000L * 1000000000L;
	/**
	 * Last row index handed out. addPropertyRow takes the larger of this plus one and the elapsed
	 * milliseconds, so indices strictly increase even for two rows created in the same
	 * millisecond.
	 */
	private int lastRowIndex = 0;
	private static final int ROWELEM_HEIGHT = 21; // Height of widgets (such as combo boxes) of each row in the snippet property section
	/**
	 * Set by any edit or row removal, cleared when propertiesCompo gains focus, and read when it
	 * loses focus.
	 */
	private boolean propertiesModified = false;
	/**
	 * -1 means no snippet is shown and the left panel offers source selection. The field is
	 * volatile because worker threads write it.
	 */
	private volatile int viewSnippetIndex = -1; // Index of the snippet currently selected among the snippetsList
	/**
	 * Data key on each CCombo whose value tells whether that combo holds a property name (1) or a
	 * value (2).
	 */
	private static final String PROP_DATA_NAME = "$$$PropName"; 
	/**
	 * Data key holding the row index; it is set on the row composite, on both of its combos and on
	 * its remove label, so any of them can find its row.
	 */
	private static final String PROP_DATA_ROW = "$$$PropRow";
	private static final int PROP_DATA_TYPE_NAME = 1; 
	private static final int PROP_DATA_TYPE_VALUE = 2;
	private Composite compositeLeftPanel = null;
	private ScrolledComposite scrolledProperties;
	private Composite propertiesCompo;
	private Composite compositeUploadActions;
	private Text tagsTxt;
	private ProgressBar progressBar; // Progress bar used to show the advancements in uploading the snippets 
	private Combo groupsCombo;
	private Label lblTot;
	private Label lblCurr;
	private Label lblIconize;
	private RolloverButton btnSend; // Button used to send the single snippet currently selected
	// string fields to hold the selected tags, group and the selected properties list
	// this is used for displaying the compositeUploadActions
	private String currentTags; 
	/**
	 * Holds the combo's selection index, not a group ID; displayRightBar restores it with select
	 * after repopulating the combo.
	 */
	private int currentGroup;
	/**
	 * May contain null entries for rows that had no name; addPropertyRow(null) turns each of them
	 * back into an empty row.
	 */
	private List<SnippetProperty> currentProps;
	/**
	 * Constructor by its parent containing S2CWindow object
	 * 
	 * @param parentWindow
	 *            The containing object
	 * @param SWT_directive
	 *            styles of the composite
	 */
	public BulkUploadComposite(IS2CMainContainer parentWindow, int SWT_directive) {
		// The composite is created directly on the container's shell.
		super(parentWindow, parentWindow.getShell(), SWT_directive);
		// Checks if the environment is correctly configured
		setJavaLibraryPath(); 

		createDialogArea();
		this.parentWindow = parentWindow;
		// The task runs later on the UI thread. During construction displayRightBar skips
		// guessPropertiesAndTags because defaultProperties is still null, so the first property
		// rows are only added here, once the defaults are loaded and the name combos can list
		// them.
		SWTUIUtilities.asyncExec(new Runnable() {
			@Override
			public void run() {
				defaultProperties = propRepo.getDefaultProperties();
				guessPropertiesAndTags(); 
			}
		});
	}

	/**
	 * Constructor used when the composite is placed inside a given parent composite
	 * @param windowCompo the containing object
	 * @param parentComposite the parent composite
	 * @param SWT_directive: styles of the composite
	 */
	public BulkUploadComposite(IS2CMainContainer windowCompo, Composite parentComposite, int SWT_directive) {
		super(windowCompo, parentComposite, SWT_directive); 
		// Checks if the environment is correctly configured
		setJavaLibraryPath(); 

		// This panel is created before createDialogArea, so displaySourceSelection clears and
		// reuses it instead of making a second centre panel.
		compositeLeftPanel = new Composite(this, SWT.NONE);
		compositeLeftPanel.setLayoutData(BorderLayout.CENTER);
		compositeLeftPanel.setBackground(SWTUIUtilities.ORANGE_LIGHT);
		createDialogArea();
		SWTUIUtilities.asyncExec(new Runnable() {
			@Override
			public void run() {
				defaultProperties = propRepo.getDefaultProperties();
				guessPropertiesAndTags(); 
			}
		});
		
		// A fixed starting size is needed because this constructor places the composite inside an
		// arbitrary parent.
		this.setSize(800, 600);
	}
	
	/**
	 * SWT's Widget.checkSubclass rejects subclasses from outside SWT for widget classes that
	 * forbid subclassing; this no-op override lifts that check for this class.
	 */
	protected void checkSubclass() {
		return; 
	}

	/**
	 * All four source paths are computed once at class load: 32-bit and 64-bit, each as a plain
	 * directory path and as a jar-named path.
	 */
	private static String dllPath = getDllPath(false, false);
	private static String dllPath64 = getDllPath(true, false);
	private static String dllJarPath = getDllPath(false, true);
	private static String dllJarPath64 = getDllPath(true, true);
	private static String getDllPath(boolean bits64, boolean jarFile) {
		try {
			// Having my local directory, now set the path for the xFileDialog DLL
			File userDir = new File(System.getProperty("user.dir"));
			// retrieving the parent dir
			String parentPath = userDir.getParent();
			// Example: with user.dir set to /a/b, this gives
			// /a/com.mirafen.ui.swt/xfiledialog.dll. With both flags set it gives
			// /a/com.mirafen.ui.swt.jar/xfiledialog64.dll.
			return parentPath + File.separator + "com.mirafen.ui.swt" + (jarFile ? ".jar" : "") + File.separator + "xfiledialog" + (bits64 ? "64" : "") + ".dll";
		} catch (Throwable e) {
			// Any failure, such as an unset user.dir making new File throw, yields an empty path.
			// FileInputStream then fails on it, and loadDll moves on to the class-path copy.
			return ""; 
		}
	}
	
	/**
	 * Copy targets in the working directory; a file already present at either path stops loadDll
	 * for that DLL.
	 */
	private static String localDllPath64 = System.getProperty("user.dir") + File.separator + "xfiledialog64.dll";
	private static String localDllPath = System.getProperty("user.dir") + File.separator + "xfiledialog.dll";
	
	private static File localDll = new File(localDllPath);
	private static File localDll64 = new File(localDllPath64);
	/**
	 * Runs on every construction, but after the first successful copy both loadDll calls return at
	 * once because the local files exist.
	 */
	private void setJavaLibraryPath() {
		// copies the 32 and 64 bit dlls into the working directory when missing
		loadDll(localDll, dllPath, localDllPath, dllJarPath);
		loadDll(localDll64, dllPath64, localDllPath64, dllJarPath64);
	}
	/**
	 * copies (if necessary) a dll from a path to the local destination
	 * @param localDll the file destination of the dll. If it already exists, the dll will not be loaded
	 * @param dllPath the path to load the dll from
	 * @param localDllPath the destination path of the copied dll
	 * @param dllJarPath the resource path to load the dll from when dllPath fails
	 */
	private void loadDll(File localDll, String dllPath, String localDllPath, String dllJarPath) {
		// An existing file is never overwritten, even if it differs from the source.
		if (localDll.exists())
			// already loaded
			return; 
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(dllPath);
		} catch (FileNotFoundException e) {
			// A missing source becomes a null stream, which is still handed to
			// Utils.copyFileFromStream; the class-path fallback runs whenever that call returns
			// false.
			fis = null; 
		}
		// first trying to copy from local dll path
		if (!Utils.copyFileFromStream(fis, localDllPath)) {
			log.info("Cannot load dll from " + dllPath + ": trying from " + dllJarPath); 
			// we can run only from a jar file: try to get the stream itself
			if (!Utils.copyFileFromStream(BulkUploadComposite.class.getResourceAsStream("/" + new File(dllJarPath).getName()), localDllPath))
				log.warn("Cannot load dll from " + dllJarPath); 
		}
	}	
	
	
	
	
	/**
	 * Clears the state that displayRightBar would carry over, so the first right bar starts with
	 * placeholder tags, no group index and no saved rows. It then builds the top bar, the right
	 * bar and the left panel in that order. groupsCombo only exists after displayRightBar has run,
	 * which is why the key listener and populateGroups come last.
	 */
	private void createDialogArea() {
		currentTags=null;
		currentGroup=-1;
		currentProps=null;
		this.setBackground(SWTUIUtilities.WHITE);		
		setLayout(new BorderLayout(0, 0));
		Composite compositeFileSelection = new Composite(this, SWT.NONE);
		compositeFileSelection.setLayoutData(BorderLayout.NORTH);
		compositeFileSelection.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);		
		compositeFileSelection.setLayout(new GridLayout(19, false));
		
		// Spacer labels grab the extra horizontal space, which spreads the groups of buttons
		// across the bar.
		Label spacer = new Label(compositeFileSelection, SWT.NONE);
		spacer.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblAddSnippets = new Label(compositeFileSelection, SWT.NONE);
		lblAddSnippets.setFont(SWTUIUtilities.getRobotoRegular(9));
		lblAddSnippets.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		lblAddSnippets.setText("ADD OTHER SNIPPETS");
		
		Image addFilesImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfiles.png");
		Image addFilesImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfiles_over.png");

		RolloverButton btnAddFiles = new RolloverButton(compositeFileSelection, SWT.NONE, addFilesImage);
		btnAddFiles.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		btnAddFiles.setOnMouseOverImage(addFilesImageOver);
		btnAddFiles.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFilesClicked();
			}
		});
		
		Image addFolderImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfolder.png");
		Image addFolderImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfolder_over.png");

		RolloverButton btnAddFolder = new RolloverButton(compositeFileSelection, SWT.NONE, addFolderImage);
		btnAddFolder.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		btnAddFolder.setOnMouseOverImage(addFolderImageOver);
		btnAddFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFolderClicked();
			}
		});
		
		Label spacerAfterAddFolder = new Label(compositeFileSelection, SWT.NONE);
		spacerAfterAddFolder.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		spacerAfterAddFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblCollectSnippet = new Label(compositeFileSelection, SWT.NONE);
		lblCollectSnippet.setFont(SWTUIUtilities.getRobotoRegular(9));
		lblCollectSnippet.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		lblCollectSnippet.setText("COLLECT SNIPPET");
		
		Image sendImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/send.png");
		Image sendImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/send_over.png");

		btnSend = new RolloverButton(compositeFileSelection, SWT.NONE, sendImage);
		btnSend.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		btnSend.setOnMouseOverImage(sendImageOver);
		btnSend.setToolTipText("Save and send the current snippet to your remote basket on " + WebConnector.getServerPath());
		btnSend.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				uploadSnippet(); 
			}
		});
		
		Image discardImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/delete.png");
		Image discardImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/delete_over.png");
		
		RolloverButton btnDiscard = new RolloverButton(compositeFileSelection, SWT.NONE, discardImage);
		btnDiscard.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		btnDiscard.setOnMouseOverImage(discardImageOver);
		btnDiscard.setToolTipText("Discard this snippet");
		btnDiscard.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (BaseWS.getCurrentUser() == null) {
					setErrorMessage("Please login into the system and then retry.");
					return;
				}
				discardSnippet();
			}
		});
		
		Label spacerAfterDiscard = new Label(compositeFileSelection, SWT.SINGLE);
		spacerAfterDiscard.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		spacerAfterDiscard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite compositeSnippetCount = new Composite(compositeFileSelection, SWT.NONE);
		compositeSnippetCount.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		compositeSnippetCount.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		// Absolute placement makes the counter read like "3 of 12 SNIPPETS": lblCurr at x=40, "of"
		// at 82, lblTot at 99, and the word at 141.
		compositeSnippetCount.setLayout(null);
		
		Label lblSnippets = new Label(compositeSnippetCount, SWT.NONE);
		lblSnippets.setBounds(141, 5, 62, 15);
		lblSnippets.setFont(SWTUIUtilities.getRobotoRegular(9));
		lblSnippets.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		lblSnippets.setText("SNIPPETS");
		
		// Set by updateCurrentSnippet to viewSnippetIndex + 1, so it shows 0 while no snippet is
		// displayed.
		lblCurr = new Label(compositeSnippetCount, SWT.NONE);
		lblCurr.setAlignment(SWT.CENTER);
		lblCurr.setBounds(40, 5, 36, 15);
		lblCurr.setFont(SWTUIUtilities.getRobotoRegular(9));
		lblCurr.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		lblCurr.setText("0");
		
		Label lblOf = new Label(compositeSnippetCount, SWT.NONE);
		lblOf.setBounds(82, 5, 11, 15);
		lblOf.setFont(SWTUIUtilities.getRobotoRegular(9));
		lblOf.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		lblOf.setText("of");
		
		lblTot = new Label(compositeSnippetCount, SWT.NONE);
		lblTot.setAlignment(SWT.CENTER);
		lblTot.setBounds(99, 5, 36, 15);
		lblTot.setFont(SWTUIUtilities.getRobotoRegular(9));
		lblTot.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		lblTot.setText("0");
		
		Label spacerAfterSnippetCount = new Label(compositeFileSelection, SWT.NONE);
		spacerAfterSnippetCount.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		spacerAfterSnippetCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Image backImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/back.png");
		Image backImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/back_over.png");

		RolloverButton btnPrev = new RolloverButton(compositeFileSelection, SWT.NONE, backImage);
		btnPrev.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		btnPrev.setOnMouseOverImage(backImageOver);
		btnPrev.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnPrev.setToolTipText("Go to the previous snippet");
		btnPrev.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// At index 0 or -1 there is nothing earlier, so the click does nothing.
				if (viewSnippetIndex < 1)
					return;
				if (BaseWS.getCurrentUser() == null) {
					setErrorMessage("Please login into the system and then retry.");
					return;
				}
				viewSnippetIndex--;
				// The index changes now on the UI thread, and the left panel is rebuilt in a later
				// UI task.
				SWTUIUtilities.asyncExec(new Runnable() {
					public void run() {
						updateCurrentSnippet();
					}
				});
			}
		});

		Image forwardImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/forward.png");
		Image forwardImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/forward_over.png");

		RolloverButton btnNext = new RolloverButton(compositeFileSelection, SWT.NONE, forwardImage);
		btnNext.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		btnNext.setOnMouseOverImage(forwardImageOver);
		btnNext.setToolTipText("Go to the next snippet");
		btnNext.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnNext.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (BaseWS.getCurrentUser() == null) {
					setErrorMessage("Please login into the system and then retry.");
					return;
				}
				synchronized (snippetList) {
					// With 5 snippets the highest index is 4: index 3 passes (3 > 3 is false) and
					// moves to 4, while index 4 stops here. With an empty list the bound is -2, so
					// index -1 also stops.
					if (viewSnippetIndex > snippetList.size() - 2)
						return;
					viewSnippetIndex++;
				}
				SWTUIUtilities.asyncExec(new Runnable() {
					public void run() {
						updateCurrentSnippet();
					}
				});	
			}
		});
		
		Label spacerEnd = new Label(compositeFileSelection, SWT.NONE);
		spacerEnd.setBackground(SWTUIUtilities.GREY_XTRA_LIGHT);
		spacerEnd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Creates right bar with collected snippets, tags, etc...
		displayRightBar(true); 
	
		// Creates main area to select source files where the snippet will be gathered from
		displaySourceSelection(); 
		
		// Listener for combo box associated with groups, to include also Tab key
		groupsCombo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Consume every key other than Tab and Enter
				if (e.keyCode != SWT.TAB && e.keyCode != SWT.CR) {
					e.doit = false; 
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.TAB)
					tagsTxt.setFocus();
			}
		});
		
		// Set Groups from Composite in which the Combo is contained: rather than from the current Snippet!
		populateGroups(); 
	}
	
	/**
	 * 
	 * Populates the combo box containing the available groups. Includes the "public" group
	 */
	private void populateGroups() {
		// Rebuilds the list from scratch: "Only me" with the personal group ID first, then the
		// user's writable groups, then "Everyone" with ID 0. Without a logged-in user only
		// "Everyone" is listed.
		if (groupsCombo == null || groupsCombo.isDisposed())
			return; 
		groupsCombo.removeAll();
		if (BaseWS.getCurrentUser() != null) {
			List<Group> userGroups = BaseWS.getCurrentUser().getWritableGroups(false);

			addGroupToCombo("Only me",BaseWS.getCurrentUser().getPersonalGroupID());
			for (Group g: userGroups) {
				// The personal group is already listed as "Only me", so it is skipped here to
				// avoid listing it twice.
				if (BaseWS.getCurrentUser().getPersonalGroupID() == g.getId())
					continue; 
				addGroupToCombo(g.getName(), g.getId()); 
			}
		}
		// add the public group (ID 0) at the end
		addGroupToCombo("Everyone", 0);
	}
	
	/**
	 * Populates the list of snippets from the given files
	 * @param path path from which find the files
	 * @param files the list of files to be added (inside the given path)
	 */
	private void populateSnippets(final String path, String files[]) {	
		// Joins the dialog's directory with each chosen name; for example "/src" and "A.java" give
		// "/src/A.java".
		List<File> absoluteFiles = new ArrayList<File>(); 
		for (String f: files) {
			absoluteFiles.add(new File(path + File.separator + f)); 
		}
		populateSnippets(absoluteFiles); 
	}
	
	/**
	 * Populates the list of snippets given the files to parse for snippets
	 * @param files
	 */
	private void populateSnippets(final List<File> files) {
		if (BaseWS.getCurrentUser() == null) {
			setErrorMessage("Please login into the system and then retry.");
			return;
		}		
		// Queued before parsing starts, so the view refreshes to its current state right away.
		SWTUIUtilities.asyncExec(new Runnable() {
			@Override
			public void run() {
				updateCurrentSnippet(); 
			}
		});
		String rightTags = "";
		if (tagsTxt != null && !tagsTxt.isDisposed()) {
			rightTags = tagsTxt.getText().trim();
		}
		// Placeholder or blank text means no tags.
		final String tags = rightTags.equals(AddSnippetComposite.DEFAULT_TAGS) || ("").equals(rightTags) ? "" : rightTags; // Gets the Tags selected  
		
		// Widgets may only be read on the UI thread, so tags, group and properties are captured
		// here and the worker uses only these fields.
		targetGroup =  readTargetGroupIdFromCombobox(); 
		properties = readPropertiesFromComposite(); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = "";
				// A null list ends the worker before the progress counters are touched.
				if (files == null)
					return; 
				// Every entry in the list advances progress by one, directories included, so the
				// bar reaches its end after files.size() steps.
				totalProgressNum = files.size();
				currentProgress = 0;
				int snippetsFoundInFiles = 0, snippetsFoundInFilesNotYetListed = 0; 
				for (final File f: files) {
					if (f.isFile()) {
						ArrayList<Snippet> snippetsRetrieved = FileParser.findSnippets(f.getAbsolutePath());
						log.info("Processing file: " + f.getName() + "[" + currentProgress + "/" + totalProgressNum + "]");
						// A null result counts as a parse failure and is reported at the end; an
						// empty list only advances progress.
						if (snippetsRetrieved == null) 
							msg += "Failed to parse file " + f + Utils.LINE_SEPARATOR; 
						else if (snippetsRetrieved.size() > 0) {
							snippetsFoundInFiles += snippetsRetrieved.size(); 
							if (snippetList != null) {
								synchronized (snippetList) {
									for(Snippet toAdd: snippetsRetrieved) {
										toAdd.setCreatorID(BaseWS.getCurrentUser().getId());
										// Group rules: a group above 0 becomes both target and
										// owner; group 0 targets the public group with the
										// personal group as owner and Public visibility; -1 uses
										// the personal group for both.
										if (targetGroup >= 0) {
											toAdd.setTargetGroupID(targetGroup);
	 										// by default, try to save on the group on which I would like to post
	 										if (targetGroup > 0)
												toAdd.setOwnerGroupID(targetGroup);
											else 
												toAdd.setOwnerGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
	 										// group 0 is the public group
	 										if (targetGroup == 0)
												toAdd.setVisib(ShareOption.Public);
										} else {
											toAdd.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
											toAdd.setOwnerGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
										}
										toAdd.setTags(Utils.buildTagList(tags));
										toAdd.setProperties(properties); 

										String hashCode = toAdd.getCodeHash();
										// A hash already in the map is skipped and is not counted
										// as new, which feeds the "already imported" message
										// below.
										if (!snippetList.containsKey(hashCode)) {
											snippetList.put(hashCode, toAdd);
											snippetsFoundInFilesNotYetListed++; 
										}
									}
								}
							}
							SWTUIUtilities.asyncExec(new Runnable() {
								@Override
								public void run() {
									updateSnippetsCount();
								}
							});
							
							// Only the first batch that yields snippets moves the view from -1 to
							// the first entry; later batches leave the user's position alone.
							if (viewSnippetIndex < 0) {
								viewSnippetIndex = 0;
								SWTUIUtilities.asyncExec(new Runnable() {
									@Override
									public void run() {
										updateCurrentSnippet();
									}
								});
							}
						}
					}
					SWTUIUtilities.asyncExec(new Runnable() {
						public void run() {
							// The counter changes inside the UI task, so currentProgress is only
							// modified on the UI thread during a scan.
							currentProgress++;
							updateProgressBar();
						}
					});
				}
				
				// Final copies are needed so the UI task can read the worker's local counters.
				final int numOfSnippetsFoundInFilesNotYetListed = snippetsFoundInFilesNotYetListed;
				final int numOfSnippetsFoundInFiles = snippetsFoundInFiles; 
				final String errMsg = msg; 
				SWTUIUtilities.asyncExec(new Runnable() {
					@Override
					public void run() {
						// Resetting the progress bar
						currentProgress = 0; 
						updateProgressBar();
						
						synchronized(snippetList) {
							// A parse error takes priority and suppresses the other messages.
							// Otherwise a popup appears only when nothing new was added: for
							// example, 3 snippets found that were all imported before gives "3
							// snippets found, but already imported!". When new snippets were
							// added, no popup is shown.
							if (!Utils.isNullOrEmpty(errMsg))
								PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, errMsg, true);
							else if (numOfSnippetsFoundInFilesNotYetListed <= 0) {
								if (numOfSnippetsFoundInFiles <= 0)
									PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "No snippet was found!", false);
								else 
									PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, numOfSnippetsFoundInFiles + " snippets found, but already imported!", false);
							}
						}
						
					}
				});
			}
		}).start();

	}

	/**
	 * Updates the progress bar currently shown (when adding a list of files)
	 * showing how much has been done so far
	 */
	private void updateProgressBar() {
		if (progressBar == null || progressBar.isDisposed())
			return; 
		// Values outside 0..total, or a total of 0, leave the bar unchanged.
		if (totalProgressNum > 0 && currentProgress >= 0 && currentProgress <= totalProgressNum) {
			int percentage;
			log.debug("progress Max=" + progressBar.getMaximum() + ";progress Min=" + progressBar.getMinimum() + "current=" + currentProgress + ";totalProgressNum=" + totalProgressNum);
			// The product and division are int arithmetic, so Math.round receives an already
			// truncated value. With a range of 0..100, step 1 of 3 gives 100 * 1 / 3 = 33.
			percentage = Math.round((progressBar.getMaximum() - progressBar.getMinimum()) * currentProgress / totalProgressNum);
			log.debug("percentage=" + percentage + ";OLD progressBar Perc=" + progressBar.getSelection());
			progressBar.setSelection(percentage);
			log.debug("NEW progressBar Perc=" + progressBar.getSelection());
		}
	}
	/**
	 * Makes sure that the scrollable property section has the appropriate height
	 */
	private void resizeScrollableProperties() {
		// Rows are absolutely placed, so the content height has to be derived from the row count.
		int actualHeight = numPropRows * PROPERTY_ROW_HEIGHT; 
		scrolledProperties.setMinSize(SCROLL_WIDTH, Math.max(actualHeight, SCROLL_MIN_HEIGHT));
		scrolledProperties.layout(); 
	}
	
	/**
	 * Creates a new property row in order to add a new (optional) default property. This method can be run more times in order to add multiple properties
	 * @param prop the property to be added. If null, will add an empty property row
	 */
	private void addPropertyRow(SnippetProperty prop) {	
		// Assigns the new index to both the local value and lastRowIndex, so the next row compares
		// against this one.
		final int rowIndex = lastRowIndex = Math.max(lastRowIndex + 1, (int) (System.currentTimeMillis() - OFFSET_INDEX_ROW));
		// The new row to add will contain two combo boxes, one for the property name and another one for the value
		final Composite rowCompo = new Composite(propertiesCompo, SWT.NONE);
		// The fourth row (numPropRows 3) goes to y = 81.
		rowCompo.setLocation(0, numPropRows * PROPERTY_ROW_HEIGHT);
		rowCompo.setSize(ROW_WIDTH, PROPERTY_ROW_HEIGHT - 2);
		rowCompo.setBackground(SWTUIUtilities.WHITE);
		rowCompo.setData(PROP_DATA_ROW, rowIndex);
		
		final CCombo comboPropName = new CCombo(rowCompo, SWT.BORDER);
		comboPropName.setBounds(0, 0, 141, ROWELEM_HEIGHT);
		comboPropName.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
		comboPropName.setData(PROP_DATA_NAME, PROP_DATA_TYPE_NAME);
		comboPropName.setData(PROP_DATA_ROW, rowIndex);
		// Default names are sorted, and each is added with its DefaultProperty stored as item data
		// under the name, which the modify listener later looks up.
		if (defaultProperties != null) {
			List<String> defPropNames = PropertiesWS.getDefaultPropertiesNames(defaultProperties.values(), properties); 
			Collections.sort(defPropNames); 
			for (String defPropName: defPropNames) {
				addPropToCombo(comboPropName, defPropName, defaultProperties.get(defPropName), "");
			}
		}
		
		// The modify listener is attached further down, so this initial text does not trigger it.
		if (prop != null)
			comboPropName.setText(prop.getName());
		
		final CCombo comboPropValue = new CCombo(rowCompo, SWT.BORDER);
		comboPropValue.setBounds(141, 0, 141, ROWELEM_HEIGHT);
		comboPropValue.setFont(SWTUIUtilities.ADD_SNIP_TEXT);
		comboPropValue.setData(PROP_DATA_NAME, PROP_DATA_TYPE_VALUE);
		comboPropValue.setData(PROP_DATA_ROW, rowIndex);
		// Fill the value combo with the possible values of the given property
		if (prop != null)
			addPossibValuesToCombo(comboPropValue, defaultProperties.get(prop.getName()), prop.getValue()); 
		// An empty row starts with only the name combo visible; the value combo and remove label
		// appear once the user works on the row.
		comboPropValue.setVisible(prop != null);
		
		final Label btnRemove = new Label(rowCompo, SWT.NONE);
		btnRemove.setBounds(282, 0, ROWELEM_HEIGHT, ROWELEM_HEIGHT);
		btnRemove.setImage(parentWindow.getPluginImage("removeProperty.png"));
		btnRemove.setData(PROP_DATA_ROW, rowIndex);
		btnRemove.setVisible(prop != null);
		
		// Incremented after the location is computed, so the row count also equals the next free
		// slot.
		numPropRows++; 
		
		btnRemove.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				propertiesModified = true;
				// After a row is removed, the remaining rows are repacked top to bottom at i * 27.
				// For example, removing the second of three rows moves the third from y=54 to
				// y=27, and the scroll area then shrinks.
				rowCompo.dispose();
				numPropRows--;
				refreshAvailableDefProperties();
				Control[] propertiesRows = propertiesCompo.getChildren();

				for (int i = 0; i < propertiesRows.length; i++) {
					propertiesRows[i].setBounds(0, i * PROPERTY_ROW_HEIGHT, ROW_WIDTH, PROPERTY_ROW_HEIGHT - 2);
				}
				propertiesCompo.layout();
				resizeScrollableProperties();
			}
		});	
		
		
		// Attached to the name combo. When the typed or chosen name matches an item that carries a
		// DefaultProperty, the value combo is refilled with that property's possible values. Any
		// non-empty name then reveals the value combo.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				propertiesModified = true;
				CCombo combo = (CCombo) e.getSource();
				String selectedItem = combo.getText();
				
				// addPropToCombo stores each DefaultProperty under its item name, so a name typed
				// freely that is not in the list finds no data here.
				Object selectedData = comboPropName.getData(selectedItem);
				if (selectedData != null) {
					DefaultProperty selectedDefProp = (DefaultProperty) selectedData;
					addPossibValuesToCombo(comboPropValue, selectedDefProp, ""); 
				}

				// Unveil the corresponding widget (only if combobox changed)
				if (Utils.isNullOrEmpty(selectedItem))
					return; 

				// Verify whether the current combo is value or name
				Object comboType = combo.getData(PROP_DATA_NAME);
				if (comboType != null && (comboType instanceof Integer)) {
					switch((Integer) comboType) {
						case PROP_DATA_TYPE_NAME:
							comboPropValue.setVisible(true);
							break;
						case PROP_DATA_TYPE_VALUE:
							btnRemove.setVisible(true);
							break;
					}

				}
			}
		};
		
		comboPropName.addModifyListener(modifyListener);	
		// Any key release in the name combo reveals the value combo, even when the name is not a
		// default property.
		comboPropName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				comboPropValue.setVisible(true);
			}
		});
		comboPropValue.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only Enter moves focus to a new row. The selection is then collapsed to its end
				// (x = y), so the next typed character extends the text instead of replacing
				// auto-selected text.
				onPropValueSelected(btnRemove, e.keyCode == SWT.CR);
				Point curSelection = comboPropValue.getSelection();
				curSelection.x = curSelection.y;
				comboPropValue.setSelection(curSelection);
				btnRemove.setVisible(true);
			}
		});

		// Leaving the value combo re-syncs every row's lists with the current choices.
		comboPropValue.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				refreshAvailableDefProperties();
			}
		});

		comboPropValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picking a value from the drop-down always moves focus to the next row.
				onPropValueSelected(btnRemove, true);
			}
		});
		
		rowCompo.layout();
		resizeScrollableProperties();
		// Scrolls the area so the newly added row is visible.
		scrolledProperties.showControl(rowCompo);
	}
	
	/**
	 * Executed when the value of a default property has been selected. This should move up the focus to a new row (added when necessary),
	 * and update the remaining value lists
	 * @param btnRemove The remove button for the currently selected value
	 * @param setFocusOnNextRow if true, the focus should be placed on a new row (added when necessary)
	 */
	private void onPropValueSelected(Label btnRemove, boolean setFocusOnNextRow) {
		// A new row is added only when the edited row is the lowest one, or when there is at most
		// one row. Editing row 2 of 3 adds nothing.
		Control[] propertiesRows = propertiesCompo.getChildren();
		// When selecting the value of a property, automatically creates a new row
		Object selectedRowObj = btnRemove.getData(PROP_DATA_ROW);
		if (selectedRowObj != null && (selectedRowObj instanceof Integer)) {
			int selectedRow = (Integer) selectedRowObj;
			int lastRow = getIndexOfLastRow();
			log.debug("lastRow:" + lastRow + ";selectedRow:" + selectedRow); 
			// add a row only if the selected row is the last one (or the only one)
			if (numPropRows <=1 || selectedRow == lastRow) {
				addPropertyRow(null);
				refreshAvailableDefProperties(); 
				if (setFocusOnNextRow) {
					// focus on last row, so to navigate with TAB key
					propertiesRows = propertiesCompo.getChildren();
					propertiesRows[propertiesRows.length - 1].setFocus();
				}
				btnRemove.setVisible(true);
			}
		} else {
			String propMsg = selectedRowObj == null ? " is null" : " is of type " + selectedRowObj.getClass();
			log.error("btn remove doesn't have PROP_DATA_ROW set as integer:" + propMsg);
		}
	}
	
	/**
	 * gets index of last row from propertiesCompo
	 * @return the row index stored in the lowest property row
	 */
	private int getIndexOfLastRow() {
		// Returns the index stored on the row with the largest y. For example, rows at y 0, 27 and
		// 54 with indices 10, 15 and 22 give 22. bottomY starts at 0 and the comparison is strict,
		// so a row at y=0 is never chosen, and with one row the result is 0.
		Control[] propertiesRows = propertiesCompo.getChildren();
		int result = 0;
		int bottomY = 0; 
		for(Control propRow : propertiesRows) {
			log.debug("bottomY:" + bottomY + ";y:" + propRow.getLocation().y);
			if (bottomY < propRow.getLocation().y) {
				bottomY = propRow.getLocation().y; 
				Object rowObj = propRow.getData(PROP_DATA_ROW); 
				if (rowObj != null && (rowObj instanceof Integer)) {
					int row = (Integer) rowObj; 
					if (row > result)
						result = row; 
				}
			}
		}
		return result; 
	}
	/**
	 * Refreshes the items of all the property combos, keeping the current selections
	 */
	private void refreshAvailableDefProperties() {
		// Relies on each row's name combo being created before its value combo. That way propName
		// is already set when the value case looks up that name's possible values.
		Control[] propertiesRows = propertiesCompo.getChildren();
		List<String> defPropNames = PropertiesWS.getDefaultPropertiesNames(defaultProperties.values(), properties); 
		Collections.sort(defPropNames); 
		for(Control propRow : propertiesRows) {
			if (!(propRow instanceof Composite))
				continue; 
			Composite propCompo = (Composite) propRow;
			Control[] propFields = propCompo.getChildren(); 
			String propName = "", propValue = "";
			for(Control propField: propFields) {
				// refresh available select list
				if (propField instanceof CCombo) {
					CCombo propCombo = (CCombo) propField;
					String selectedText = propCombo.getText();
					// A selected list item is preferred over the edit text; with no selection (-1)
					// the typed text is kept.
					int selPropIndex = propCombo.getSelectionIndex();
					if (selPropIndex >= 0)
						selectedText = propCombo.getItem(selPropIndex);
					Object comboType = propCombo.getData(PROP_DATA_NAME);
					if (comboType != null && (comboType instanceof Integer)) {
						switch((Integer) comboType) {
							case PROP_DATA_TYPE_NAME:
								propName = selectedText;
								propCombo.removeAll();
								// The row's current name is listed first, then the remaining
								// defaults. addPropToCombo skips empty and repeated names and
								// restores the text when a name matches.
								addPropToCombo(propCombo, propName, defaultProperties.get(propName), propName);
								for (String defPropName: defPropNames) {
									addPropToCombo(propCombo, defPropName, defaultProperties.get(defPropName), propName);
								}
								break;
							case PROP_DATA_TYPE_VALUE:
								propValue = selectedText;
								propCombo.removeAll();
								// Refills the values for the row's name and keeps the current
								// value, appending it when it is a custom entry.
								addPossibValuesToCombo(propCombo, defaultProperties.get(propName), propValue);
								break;
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Adds a property to a combo. Properties are intended to already be 
	 * found as defaults in the properties list
	 * @param propCombo the property combo to which the item must be added
	 * @param propName the name of the property to be added
	 * @param defProp The associated default property, with the possible values for this default property
	 * @param selectedText the text to select when it matches the property name
	 */
	private void addPropToCombo(CCombo propCombo, String propName, DefaultProperty defProp, String selectedText) {
		// Empty names and names already in the list are skipped, so repeated calls never duplicate
		// an item.
		if (Utils.isNullOrEmpty(propName) || Utils.asList(propCombo.getItems(), String.class).contains(propName)) {
			return; 
		}
		propCombo.add(propName);
		// Names without a known default get an empty DefaultProperty as data, so every listed item
		// carries data.
		propCombo.setData(propName, defProp == null ? new DefaultProperty() : defProp);  
		// Matching ignores case, but the text is set to selectedText as given.
		if (propName.equalsIgnoreCase(selectedText))
			propCombo.setText(selectedText);
	}
	
	/**
	 * Refreshes the list of possible values that can be associated to a default property
	 * @param propCombo Combo that contains the possible values for a property (the value combo)
	 * @param defProp The associated default property, with the possible values for this default property
	 * @param selectedText This is the value selected. However, it can be a new value that must also be added to the list
	 */
	private void addPossibValuesToCombo(CCombo propCombo, DefaultProperty defProp, String selectedText) {
		List<String> possibValues = new ArrayList<String>(); 
		if (defProp != null) {
			possibValues.addAll(defProp.getPossibleValues());
			// produce an alphabetic order only for property names
			Object comboType = propCombo.getData(PROP_DATA_NAME);
			if (comboType != null && (comboType instanceof Integer)) {
				if (((Integer)comboType).equals(PROP_DATA_TYPE_NAME))
					Collections.sort(possibValues);
			}
		}
		// setItems replaces the whole list, so no earlier values remain.
		propCombo.setItems(possibValues.toArray(new String[0]));
		if (!Utils.isNullOrEmpty(selectedText)) {
			// A custom value such as one not among the defaults is appended at the end and then
			// shown.
			if (!possibValues.contains(selectedText))
				propCombo.add(selectedText);
			propCombo.setText(selectedText);
		}

	}
	
	/**
	 * Adds a new group to the groups combo box, along with the corresponding data (group ID as data and group name as text).
	 * The user's default group becomes the current item
	 * @param groupName
	 * @param groupID
	 */
	private void addGroupToCombo(String groupName, int groupID) {
		// Data is keyed by the display name, so two groups with the same name keep the ID of the
		// one added last.
		groupsCombo.add(groupName);
		groupsCombo.setData(groupName, groupID);
		// The user's default group becomes the shown item; with several calls the last match wins.
		if (BaseWS.getCurrentUser() != null)
			if (BaseWS.getCurrentUser().getDefaultGroupID() == groupID)
				groupsCombo.setText(groupName); 
	}
	
	/**
	 * Pre-fills the rows with the detected OS, the architecture and Java as the language, each
	 * skipped when empty, then adds one empty row for the user's own entries.
	 */
	private void guessPropertiesAndTags() {
		// Guess properties
		// OS
		String os = Utils.getOS();
		if (!Utils.isNullOrEmpty(os))
			addPropertyRow(new SnippetProperty(DefaultProperty.OS, os));
		String arch = Utils.getArchitecture();
		if (!Utils.isNullOrEmpty(arch))
			addPropertyRow(new SnippetProperty(DefaultProperty.Architecture, arch));
		
		// language		
		String language = "Java";
		if (!language.isEmpty())
			addPropertyRow(new SnippetProperty(DefaultProperty.Language, language));
		
		// A trailing empty row is always present, so there is somewhere to type a new property.
		addPropertyRow(null); 

	}
	
	/**
	 * Reads the properties (name and value) entered in the property rows
	 * @return the list of properties having both name and value
	 */
	private List<SnippetProperty> readPropertiesFromComposite() {
		// Collects only rows where both the name and the value are non-empty, trimmed; a selected
		// list item wins over the edit text. An absent or disposed composite yields an empty list.
		List<SnippetProperty> propList = new ArrayList<SnippetProperty>(); 
		if (propertiesCompo == null || propertiesCompo.isDisposed())
			return propList; 
		Control[] propertiesRows = propertiesCompo.getChildren();
		for(Control propRow : propertiesRows) {
			if (!(propRow instanceof Composite))
				continue; 
			Composite propCompo = (Composite) propRow;
			Control[] propFields = propCompo.getChildren(); 
			String propName = "", propValue = "";
			for(Control propField: propFields) {
				// Finds if this is the name or the value of the property
				if (propField instanceof CCombo) {
					CCombo propCombo = (CCombo) propField;
					Object comboType = propCombo.getData(PROP_DATA_NAME);
					if (comboType != null && (comboType instanceof Integer)) {
						int selPropIndex = propCombo.getSelectionIndex();
						String selectedValue = propCombo.getText(); 
						if (selPropIndex >= 0)
							selectedValue = propCombo.getItem(selPropIndex);
						switch((Integer) comboType) {
							case PROP_DATA_TYPE_NAME:
								propName = selectedValue;
								break;
							case PROP_DATA_TYPE_VALUE:
								propValue = selectedValue;
								break;
						}
					}
				}
			}
			if (!Utils.isNullOrEmpty(propName) && !Utils.isNullOrEmpty(propValue)) {
				propList.add(new SnippetProperty(propName.trim(), propValue.trim()));
			}
		}
		return propList;
	}
	/**
	 * reads the targetGroupId from the groups combo box (with the corresponding data of the item selected)
	 * @return the selected group ID, or -1 when nothing is selected
	 */
	private int readTargetGroupIdFromCombobox(){
		// Returns the ID stored under the selected item's text, or -1 when the combo is missing,
		// disposed or has no selection.
		if (groupsCombo == null || groupsCombo.isDisposed())
			return -1; 
		int targetGroupId =-1;
		int selIndex =groupsCombo.getSelectionIndex();
		if (selIndex >=0){
			String selItem=groupsCombo.getItem(selIndex);
			Object data=groupsCombo.getData(selItem);
			if(data!=null){
				targetGroupId=(int) data;
			}
			
		}
		return targetGroupId;
	}
	
	protected void saveInput() {
		return; 
	}
	
	/**
	 * Sets the error message, showing it in a popup message
	 * @param text
	 */
	public void setErrorMessage(String text) {
		// Null or empty text shows nothing.
		if (!Utils.isNullOrEmpty(text)) {
			PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, text, true);
		}
	}
	
	
	
	/**
	 * Shows the "select files" screen in the left panel, reusing the panel when it exists. The
	 * 3-column grid surrounds the centre column with empty labels, and the top and bottom fillers
	 * grab vertical space so the prompt and buttons sit in the middle.
	 */
	private void displaySourceSelection() {
		if (compositeLeftPanel == null) {
			compositeLeftPanel = new Composite(this, SWT.NONE);
			compositeLeftPanel.setLayoutData(BorderLayout.CENTER);
			compositeLeftPanel.setBackground(SWTUIUtilities.ORANGE_LIGHT);
		} else {
			disposeCompositeChilden(compositeLeftPanel); 
		}
		
		compositeLeftPanel.setLayout(new GridLayout(3, false));
		
		new Label(compositeLeftPanel, SWT.NONE);
		
		Label lblFillTop = new Label(compositeLeftPanel, SWT.NONE);
		lblFillTop.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		new Label(compositeLeftPanel, SWT.NONE);
		
		Label spacerTop = new Label(compositeLeftPanel, SWT.NONE);
		spacerTop.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

		Label lblSelectTheFiles = new Label(compositeLeftPanel, SWT.NONE);
		lblSelectTheFiles.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblSelectTheFiles.setFont(SWTUIUtilities.LBL_TEXT);
		lblSelectTheFiles.setBackground(SWTUIUtilities.ORANGE_LIGHT);
		lblSelectTheFiles.setText("Select the files to manage (only JAVA files with static methods will be parsed):  ");
		
		Label spacerBeforeButtons = new Label(compositeLeftPanel, SWT.NONE);
		spacerBeforeButtons.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		Label spacerAfterLabel = new Label(compositeLeftPanel, SWT.NONE);
		spacerAfterLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		
		Composite compositeOpenFilesBtns = new Composite(compositeLeftPanel, SWT.NONE);
		compositeOpenFilesBtns.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		compositeOpenFilesBtns.setBackground(SWTUIUtilities.ORANGE_LIGHT);
		compositeOpenFilesBtns.setLayout(new FlowLayout(FlowLayout.CENTER, 80, 5));
		
		Image addFilesImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfiles_big.png");
		Image addFilesImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfiles_big_over.png");
		
		RolloverButton buttonBrowse = new RolloverButton(compositeOpenFilesBtns, SWT.CENTER, addFilesImage);
		buttonBrowse.setOnMouseOverImage(addFilesImageOver);
		buttonBrowse.setBackground(SWTUIUtilities.ORANGE_LIGHT);
		buttonBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFilesClicked();
			}
		});
		
		Image addFolderImage = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfolder_big.png");
		Image addFolderImageOver = SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/addfolder_big_over.png");
		
		RolloverButton btnAddFolder = new RolloverButton(compositeOpenFilesBtns, SWT.CENTER, addFolderImage);
		btnAddFolder.setOnMouseOverImage(addFolderImageOver);
		btnAddFolder.setBackground(SWTUIUtilities.ORANGE_LIGHT);
		btnAddFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addFolderClicked();
			}
		});
		
		Label spacerAfterButtons = new Label(compositeLeftPanel, SWT.NONE);
		spacerAfterButtons.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		new Label(compositeLeftPanel, SWT.NONE);
		
		Label lblFillBottom = new Label(compositeLeftPanel, SWT.NONE);
		lblFillBottom.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
		new Label(compositeLeftPanel, SWT.NONE);

		compositeLeftPanel.layout();
		
	}
	
	/**
	 * Shows the snippet at viewSnippetIndex through an AddSnippetComposite. An out-of-range index
	 * is logged and leaves the panel emptied. The lock is held while the panel is rebuilt, so
	 * worker threads adding or sending snippets wait until the view is done.
	 */
	private void displaySnippet() {
		Snippet snip = null; 
		synchronized(snippetList) {
			if (snippetList == null || snippetList.size() == 0) {
				log.warn("Invalid snippetList");
				return;
			}
			try {
				// The array follows the map's insertion order. A negative index throws
				// ArrayIndexOutOfBoundsException, which is caught here as well.
				snip = (Snippet) snippetList.values().toArray()[viewSnippetIndex];
			} catch (IndexOutOfBoundsException e) {
				log.error("Invalid index for snippet: " + viewSnippetIndex + " size of list: " + snippetList.size());
			}
		
			if (compositeLeftPanel == null) {
				compositeLeftPanel = new Composite(this, SWT.NONE);
				compositeLeftPanel.setLayoutData(BorderLayout.CENTER);
				compositeLeftPanel.setBackground(SWTUIUtilities.ORANGE_LIGHT);
			} else {
				disposeCompositeChilden(compositeLeftPanel); 
			}
			
			if (snip != null) {
				AddSnippetComposite addSnippetCompo = new AddSnippetComposite(parentWindow, compositeLeftPanel, 
						SWT.NONE, snip, "", null);
				compositeLeftPanel.setLayout(new FillLayout(SWT.HORIZONTAL));
				addSnippetCompo.layout();
				compositeLeftPanel.layout();
			}
		}
	}
	
	/**
	 * Saves the entered tags, group index and property rows before disposing the bar's children,
	 * then rebuilds it either expanded or collapsed with those values restored. While collapsed,
	 * tagsTxt and groupsCombo are disposed and propertiesCompo is no longer shown.
	 * populateSnippets then uses no tags and group -1, and readPropertiesFromComposite returns an
	 * empty list.
	 */
	private void displayRightBar(boolean visible) {
		// Saving the current values of the fields, in case they have been set
		if (tagsTxt != null && !tagsTxt.isDisposed()) {
			// Placeholder or blank text is saved as no tags, so the placeholder is shown again
			// later.
			if (!tagsTxt.getText().trim().equals(AddSnippetComposite.DEFAULT_TAGS) && !tagsTxt.getText().trim().equals("")) {
				currentTags = tagsTxt.getText(); 
			} else
				currentTags = null; 
		}
		if (groupsCombo != null && !groupsCombo.isDisposed()) {
			currentGroup = groupsCombo.getSelectionIndex();
		}
		if (propertiesCompo != null && !propertiesCompo.isDisposed()) {
			currentProps = new ArrayList<SnippetProperty>();
			Control[] propControls = propertiesCompo.getChildren();
			if (propControls != null) {
				for (Control compoCont : propControls) {
					if (compoCont instanceof Composite) {
						// Each component contained in propertiesCompo has a 
						// Composite with two CCombos: property name and property value 
						Control[] rowControls = ((Composite) compoCont).getChildren(); 
						if (rowControls != null  && rowControls.length > 0) {
							String pname = null, pval = null;
							// Relies on the name combo being each row's first child and the value
							// combo its second; a hidden combo counts as absent. A visible name
							// alone is kept with an empty value, and a row with no name becomes a
							// null entry.
							if (rowControls[0] instanceof CCombo && rowControls[0].isVisible()) {
								CCombo cbn = (CCombo) rowControls[0];
								pname = cbn.getText(); 
							}
							if (rowControls.length > 1 && rowControls[1] instanceof CCombo && rowControls[1].isVisible()) {
								CCombo cbv = (CCombo) rowControls[1];
								pval = cbv.getText(); 
							}
							// a property may also contain only the name
							if (pname != null && pval != null) {
								currentProps.add(new SnippetProperty(pname, pval)); 
							} else if (pname != null && pval == null && !pname.equals(""))
								currentProps.add(new SnippetProperty(pname, "")); 
							else
								currentProps.add(null);
						}
					}
				}
			}
		}
		
		if (compositeUploadActions == null) {
			compositeUploadActions = new Composite(this, SWT.NONE);
			compositeUploadActions.setLayoutData(BorderLayout.EAST);
			compositeUploadActions.setBackground(SWTUIUtilities.LIGHT_GREY);
		} else {
			disposeCompositeChilden(compositeUploadActions); 
		}
		disposeCompositeChilden(compositeUploadActions); 
		
		if (visible) {
			// Absolute layout, top to bottom: title at y=12, group at 41, tags at 70, properties
			// from 155, property buttons at 334, actions at 400 and progress bar at 485.
			compositeUploadActions.setLayout(null);
			
			tagsTxt = new Text(compositeUploadActions, SWT.BORDER | SWT.WRAP);
			tagsTxt.setFont(SWTUIUtilities.LBL_TEXT);
			tagsTxt.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					tagsTxt.setForeground(SWTUIUtilities.BLACK);
					if(tagsTxt.getText().trim().equals(AddSnippetComposite.DEFAULT_TAGS) || (tagsTxt.getText().trim().equals("")))
						tagsTxt.setText("");
				}
				@Override
				public void focusLost(FocusEvent e) {
					if(!tagsTxt.getText().trim().equals(AddSnippetComposite.DEFAULT_TAGS) && !(tagsTxt.getText().trim().equals("")))
						tagsTxt.setForeground(SWTUIUtilities.BLACK);
					else{
						tagsTxt.setText(AddSnippetComposite.DEFAULT_TAGS);
						tagsTxt.setForeground(SWTUIUtilities.LIGHT_GREY);
					}
				}
			});
			// Tags box spans SCROLL_WIDTH; the placeholder text is drawn in light grey and real
			// tags in black.
			tagsTxt.setBounds(3, 70, SCROLL_WIDTH, 80);
			
			if (Utils.isNullOrEmpty(currentTags)) {
				tagsTxt.setText(AddSnippetComposite.DEFAULT_TAGS);
				tagsTxt.setForeground(SWTUIUtilities.LIGHT_GREY);
			} else {
				tagsTxt.setText(currentTags); 
				tagsTxt.setForeground(SWTUIUtilities.BLACK);
			}
			
			scrolledProperties = new ScrolledComposite(compositeUploadActions, SWT.BORDER | SWT.V_SCROLL);
			scrolledProperties.setLocation(3, 155);
			scrolledProperties.setSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
			scrolledProperties.setExpandHorizontal(false);
			scrolledProperties.setExpandVertical(true);
			scrolledProperties.setBackground(SWTUIUtilities.WHITE);
			scrolledProperties.setMinSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
			scrolledProperties.setLayoutData(new FillLayout());
			propertiesCompo = new Composite(scrolledProperties, SWT.NONE);
			propertiesCompo.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					propertiesModified = false;
				}
				@Override
				public void focusLost(FocusEvent e) {
					// On leaving the property area after edits, the current properties snapshot is
					// given to every collected snippet. That snapshot is the last one read by
					// readPropertiesFromComposite; it is not re-read from the rows here.
					if (propertiesModified) {
						synchronized (snippetList) {
							for (Map.Entry<String, Snippet> entry : snippetList.entrySet()) {	
								Snippet s = entry.getValue();
								s.setProperties(properties); 
							}
						}
					}
				}
			});
			propertiesCompo.setBackground(SWTUIUtilities.WHITE);
			propertiesCompo.setSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
			scrolledProperties.setContent(propertiesCompo);
	
			// On the scroll area itself, so the listener goes with it when the bar collapses.
			scrolledProperties.addListener(SWT.Resize,  new Listener() { 
				public void handleEvent(Event event) {
					resizeScrollableProperties(); 
				}
			});
			
			// Fires the resize handler once so the scroll area gets its minimum content size
			// before any real resize.
			scrolledProperties.notifyListeners(SWT.Resize, new Event());
			
			progressBar = new ProgressBar(compositeUploadActions, SWT.NONE);
			progressBar.setBounds(27, 485, 280, 17);			
			
			Label label = new Label(compositeUploadActions, SWT.NONE);
			label.setText("Visible to");
			label.setFont(SWTUIUtilities.LBL_TEXT);
			label.setBackground(SWTUIUtilities.LIGHT_GREY);
			label.setBounds(10, 45, 60, 20);
			
			groupsCombo = new Combo(compositeUploadActions, SWT.READ_ONLY);
			groupsCombo.setFont(SWTUIUtilities.LBL_TEXT);
			groupsCombo.setEnabled(true);
			groupsCombo.setBounds(84, 41, 230, 24);
			groupsCombo.setBackground(SWTUIUtilities.LIGHT_GREY);
			
			Label lblApplyToAll = new Label(compositeUploadActions, SWT.NONE);
			lblApplyToAll.setForeground(SWTUIUtilities.ORANGE_LIGHT);
			lblApplyToAll.setBackground(SWTUIUtilities.LIGHT_GREY);
			lblApplyToAll.setFont(SWTUIUtilities.BOLD_LARGE_TEXT);
			lblApplyToAll.setBounds(65, 12, 235, 25);
			lblApplyToAll.setText("APPLY TO ALL SNIPPETS:");
			
			org.eclipse.swt.widgets.Group grpSnippetsProperties = new org.eclipse.swt.widgets.Group(compositeUploadActions, SWT.NONE);
			grpSnippetsProperties.setText("Snippets properties");
			grpSnippetsProperties.setFont(SWTUIUtilities.LBL_TEXT);
			grpSnippetsProperties.setBounds(3, 334, 330, 58);
			
			Button btnOverwriteAll = new Button(grpSnippetsProperties, SWT.NONE);
			btnOverwriteAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Overwrite replaces each snippet's tags and properties; Append adds only the
					// missing ones.
					manageClickOnAllButtons(false); 
				}
			});
			btnOverwriteAll.setBounds(200, 25, 120, 25);
			btnOverwriteAll.setText("Overwrite all");
			btnOverwriteAll.setFont(SWTUIUtilities.LBL_TEXT);
			
			Button btnAppendAll = new Button(grpSnippetsProperties, SWT.NONE);
			btnAppendAll.setBounds(10, 25, 120, 25);
			btnAppendAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					manageClickOnAllButtons(true); 
				}
			});
			btnAppendAll.setText("Append to all");
			btnAppendAll.setFont(SWTUIUtilities.LBL_TEXT);
			
			org.eclipse.swt.widgets.Group grpActions = new org.eclipse.swt.widgets.Group(compositeUploadActions, SWT.NONE);
			grpActions.setText("Actions");
			grpActions.setFont(SWTUIUtilities.LBL_TEXT);
			grpActions.setBounds(3, 400, 330, 58);
						
			Button btnSendAll = new Button(grpActions, SWT.NONE);
			btnSendAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (BaseWS.getCurrentUser() == null) {
						setErrorMessage("Please login into the system and then retry.");
						return;
					}
					// The counters and error text live in the runnable's fields so the UI task
					// queued at the end can read them.
					new Thread(new Runnable() {
						int uploadedOK = 0;
						String errorMessage="";
						final List<Snippet> snippetsToPublish = new ArrayList<Snippet>();
						@Override
						public void run() {
							if (snippetList == null || snippetList.size() == 0)
								return; 
							// The lock is held for the whole loop, including every network save,
							// so other actions that touch snippetList block until sending ends.
							synchronized (snippetList) {
								totalProgressNum= snippetList.size();
								currentProgress=0;
								Snippet[] snippetsToSave = snippetList.values().toArray(new Snippet[0]);
								List<Integer> notSaved = new ArrayList<Integer>(); 
								for (int snippetIndex=0; snippetIndex < snippetsToSave.length; snippetIndex++) {
									Snippet toAdd = snippetsToSave[snippetIndex]; 
									// Only snippets without a creator get group defaults here;
									// snippets from a file scan already have a creator, so their
									// group and visibility are kept.
									if (toAdd.getCreatorID()<=0) {
										toAdd.setCreatorID(BaseWS.getCurrentUser().getId());
										if (targetGroup >= 0) {
											toAdd.setTargetGroupID(targetGroup); 	 
											if (targetGroup == 0) {
												toAdd.setVisib(ShareOption.Public);
											}
										} else {
											toAdd.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
										}
									}
									// A new SnippetsWS for each save means getLastErrorMessage
									// reports that snippet's failure.
									SnippetsWS snipRepo = new SnippetsWS();
									long snippetID = snipRepo.saveSnippet(toAdd);
									if (snippetID > 0) {
										uploadedOK++;
										// Snippets saved to the public group get their new ID and
										// are collected for PublishDialog.
										if (toAdd.getTargetGroupID() == 0) {
											toAdd.setId(snippetID);
											snippetsToPublish.add(toAdd);
										}								
									} else {
										notSaved.add(snippetIndex); 
										errorMessage +=  snipRepo.getLastErrorMessage()+ "\n"; 
									}
			
									log.debug("Snippet saved " + uploadedOK +"; errorMessage="+errorMessage);
									SWTUIUtilities.asyncExec(new Runnable() {
										public void run() {
											currentProgress++;
											updateProgressBar();
										}
									});
								} // end for
								
								// The map is rebuilt with only the failed snippets, in their
								// original order, and the view returns to the first one, or to
								// source selection when all were saved.
								snippetList.clear();
								// Add back the snippets that could not be saved
								for (int notSavedPos: notSaved) {
									snippetList.put(snippetsToSave[notSavedPos].getCodeHash(), snippetsToSave[notSavedPos]);
								}
								if (snippetList.size() > 0)
									viewSnippetIndex = 0;
								else
									viewSnippetIndex = -1;
								SWTUIUtilities.asyncExec(new Runnable() {
									public void run() {
										updateCurrentSnippet();
										updateSnippetsCount();
										currentProgress=0;
										updateProgressBar();
									}
								});
							}// end synchronized
							
							
							// For example, 10 snippets with 7 saved give 3 failures, reported as
							// "Some snippets could not be saved (3 of 10)".
							final int failedSnip = totalProgressNum - uploadedOK;
							// syncExec makes the worker wait until the dialog or popup has been
							// handled.
							SWTUIUtilities.syncExec(new Runnable() {
								@Override
								public void run() {
									String msg = "";
									if (failedSnip > 0) {
										
										msg = String.format("Some snippets could not be saved (%d of %d):\n"
												+ "\n"
												+ "%s", 
												failedSnip, 
												totalProgressNum, 
												errorMessage.trim());
									}
									else {
										// 1 gives "1 snippet has been correctly saved."; 4 gives
										// "4 snippets have been correctly saved."
										msg = String.format("%d snippet%s been correctly saved.", uploadedOK, uploadedOK == 1 ? " has" : "s have"); 
									}
									if (snippetsToPublish.size() > 0) {
										int numOfPublished = snippetsToPublish.size();
										// When only some of the saved snippets are public, their
										// count is added, as in " 2 are public.". When all of them
										// are public, nothing is added.
										if (uploadedOK != numOfPublished) {
											msg += String.format(" %d %s public.", numOfPublished, numOfPublished ==1? "is": "are" );											
										}
										PublishDialog dialog = new PublishDialog(parentWindow, snippetsToPublish, false, msg);
										dialog.create();
										if (dialog.open() == Window.OK) {
											log.info("Publish Dialog completed");
										}
									}
									else {
										PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, msg, failedSnip > 0); 
									}
								}
							});
							
						}
					}).start();
				}
			});
			btnSendAll.setText("Send all");
			btnSendAll.setFont(SWTUIUtilities.LBL_TEXT);
			btnSendAll.setBounds(10, 25, 120, 25);
			
			Button btnDiscardAll = new Button(grpActions, SWT.NONE);
			btnDiscardAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Runs on the UI thread, so the view and count refresh directly while the lock
					// is held.
					synchronized (snippetList) {
						viewSnippetIndex = -1; 
						snippetList.clear();
						updateCurrentSnippet();
						updateSnippetsCount(); 
					}
				}
			});
			btnDiscardAll.setText("Discard all");
			btnDiscardAll.setFont(SWTUIUtilities.LBL_TEXT);
			btnDiscardAll.setBounds(200, 25, 120, 25);

			lblIconize = new Label(compositeUploadActions, SWT.NONE);
			lblIconize.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					// Collapses the bar; the values entered so far are saved and restored when it
					// is expanded again.
					displayRightBar(false);
				}
			});
			lblIconize.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent e) {
					lblIconize.setCursor(SWTUIUtilities.handCursor);
				}

				@Override
				public void mouseExit(MouseEvent e) {
					lblIconize.setCursor(SWTUIUtilities.normalCursor);
				}
			});
			
			int labelWidth = 28;
			int labelHeight = 28;
			lblIconize.setBackground(SWTUIUtilities.LIGHT_GREY);
			lblIconize.setImage(parentWindow.getPluginImage("Arrowhead-Right-28.png"));
			lblIconize.setBounds(10, 10, labelWidth, labelHeight);
			
			// The groups are refilled first, so the saved selection index points into the new
			// list.
			populateGroups();
			if (currentGroup >= 0) {
				groupsCombo.select(currentGroup);
			}
			// remove previous properties: will populate below
			Control[] existingPropControls = propertiesCompo.getChildren();
			if (existingPropControls != null) {
				for (Control c: existingPropControls)
					c.dispose();
				numPropRows = 0; 
			}
			// Saved rows take priority; guessing only happens on a first build with defaults
			// already loaded.
			if (currentProps != null) {
				for (SnippetProperty prop : currentProps) {
					addPropertyRow(prop);
				}
			} else if (defaultProperties != null) {
				guessPropertiesAndTags(); 
			}
			
		} else {
			// The collapsed bar holds only the arrow label, which expands it again on click.
			lblIconize = new Label(compositeUploadActions, SWT.NONE);
			lblIconize.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					displayRightBar(true);
				}
			});
			lblIconize.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent e) {
					lblIconize.setCursor(SWTUIUtilities.handCursor);
				}

				@Override
				public void mouseExit(MouseEvent e) {
					lblIconize.setCursor(SWTUIUtilities.normalCursor);
				}
			});
			
			int labelWidth = 28;
			int labelHeight = 28;
			lblIconize.setBackground(SWTUIUtilities.LIGHT_GREY);
			lblIconize.setImage(parentWindow.getPluginImage("Arrowhead-Left-28.png"));
			lblIconize.setBounds(10, 10, labelWidth, labelHeight);
			
		}
		layout();
	}
	
	/**
	 * Called when the user clicks on the "Append to all" or "Overwrite all" buttons. Applies tags, properties and visibility to all the collected snippets
	 * @param appending if true, the current properties and tags will be appended to the existing ones (to keep current settings). Otherwise, an overwrite will be executed
	 */
	private void manageClickOnAllButtons(boolean appending) {
		// Applies the current tags, properties, group and visibility to every collected snippet,
		// then refreshes the shown one.
		if (BaseWS.getCurrentUser() == null) {
			setErrorMessage("Please login into the system and then retry.");
			return;
		}
		// The placeholder check here compares the untrimmed text, unlike populateSnippets.
		final String tags = tagsTxt.getText().equals(AddSnippetComposite.DEFAULT_TAGS) ? "" : tagsTxt.getText().trim(); // Gets the Tags selected
		targetGroup =  readTargetGroupIdFromCombobox(); 
		properties = readPropertiesFromComposite(); 
		synchronized (snippetList) {
			log.info((appending ? "Appending" : "Changing") + " properties, tags, visibility of discovered snippets");
			for (Map.Entry<String, Snippet> entry : snippetList.entrySet()) {	
				Snippet s = entry.getValue();
				s.setTargetGroupID(targetGroup);
				if (appending) {
					List<SnippetProperty> originalProperties = s.getProperties(); 
					if (originalProperties == null)
						originalProperties = new ArrayList<SnippetProperty>(); 
					// if the properties is not null, put in the snippet the *additional* ones
					if (properties != null){
						if (properties.size()==0){
							log.info("No property to be appended");
						}
						for (SnippetProperty prop: properties) {
							// Properties not already present according to List.contains are added
							// to the snippet's own list.
							if (!originalProperties.contains(prop))
								originalProperties.add(prop); 
						}
					}else{
						log.info("Null property to be appended");
					}
					
					s.setProperties(originalProperties);
					
					List<String> originalTags = s.getTags(); 
					if (originalTags == null)
						originalTags = new ArrayList<String>(); 
					List<String> newTags = Utils.buildTagList(tags); 
					for (String t: newTags) {
						// Tags are merged the same way, keeping existing ones and adding new ones
						// once each.
						if (!originalTags.contains(t))
							originalTags.add(t); 
					}
					s.setTags(originalTags);					
					
				} else {
					// overwrite the snippet properties with the current ones
					if (properties == null)
						properties = new ArrayList<SnippetProperty>(); 
					if (properties.size()==0){
						log.info("No property to be overwritten");
					}
					s.setProperties(properties);
					List<String> newTags = Utils.buildTagList(tags); 
					s.setTags(newTags);
				}

				// Group rules for every snippet: group 0 gives target 0, owner personal and
				// Public; -1 gives target and owner personal and Private; the personal group gives
				// Private; any other group, such as 42, becomes target and owner with Protected.
				s.setCreatorID(BaseWS.getCurrentUser().getId());
				if (targetGroup >= 0)
					s.setTargetGroupID(targetGroup); 	 
				else
					s.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
				if (targetGroup > 0)
					s.setOwnerGroupID(targetGroup);
				else 
					s.setOwnerGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
				// Visibility: 0 is Public, the personal group (or none selected) is Private, and any
				// other group is Protected.
				if (targetGroup == 0) {
					s.setVisib(ShareOption.Public); 
				} else if (targetGroup < 0 || targetGroup == BaseWS.getCurrentUser().getPersonalGroupID())
					s.setVisib(ShareOption.Private); 
				else {
					s.setVisib(ShareOption.Protected); 
				}
			}
			log.info((appending ? "Appended" : "Changed") + " properties, tags, visibility of discovered snippets");
		}
		SWTUIUtilities.asyncExec(new Runnable() {
			@Override
			public void run() {
				updateCurrentSnippet(); 
			}
		});
	}
	
	/**
	 * Disposes every descendant depth first and keeps the composite itself, so it can be refilled.
	 */
	private static void disposeCompositeChilden(Composite compo) {
		if (compo == null)
			return; 
		Control[] children = compo.getChildren(); 
		if (children != null) {
			for (Control child: children) {
				if (child instanceof Composite)
					disposeCompositeChilden((Composite) child); 
				child.dispose(); 
			}
		}
	}
	
	private void updateSnippetsCount() {
		int totItems = 0; 
		// The size is read under the lock because worker threads change the map.
		synchronized(snippetList) {
			totItems = snippetList.size();
		}
		lblTot.setText(Integer.toString(totItems));
	}
	
	/**
	 * Index -1 shows source selection and sets the counter to 0; otherwise the snippet is shown
	 * and the counter reads index + 1.
	 */
	private void updateCurrentSnippet() {
		if (viewSnippetIndex < 0) {
			displaySourceSelection();
		} else {
			displaySnippet();
		}
		lblCurr.setText(Integer.toString(viewSnippetIndex+1));
	}	
	
	/**
	 * Files are read first and the directory after; an empty choice shows a message. Any Throwable
	 * from the dialog or the parse start is logged and reported in a popup.
	 */
	private void addFilesClicked() {
		try {
			XFileDialog dlg = new XFileDialog("BulkUploadDialog");
			dlg.setTitle("Choose files");
			String[] files = dlg.getFiles();
			String path = dlg.getDirectory();

			if (Utils.isNullOrEmpty(files))
				PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "No files selected!", true);
			else 
				populateSnippets(path, files);	
			dlg.dispose();
		} catch (Throwable t) {
			log.error("Error parsing the selected files due to " + t, t);
			PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "An error occurred while parsing the selected files", true);
		}
	}
	
	/**
	 * Lists the folder's contents through Utils.getFileListing and passes them all to
	 * populateSnippets, which only parses entries that are files.
	 */
	private void addFolderClicked() {
		XFileDialog dlg = new XFileDialog("BulkUploadDialog");
		dlg.setTitle("Choose folder");
		String fold = dlg.getFolder();
		dlg.getDirectory();
		if (Utils.isNullOrEmpty(fold))
			PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "No folders selected!", true);
		else {
			try {
				List<File> flist = Utils.getFileListing(new File(fold));
				populateSnippets(flist); 
			} catch (FileNotFoundException e) {
				log.error("Error reading folder" + fold);
				PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "Cannot read the folder " + fold, true);
			}
		}
		dlg.dispose();
	}
	
	/**
	 * A worker thread picks the shown snippet under the lock, then runs the save and dialogs
	 * inside syncExec on the UI thread. Progress moves to a quarter, a half and the whole of
	 * totalProgressNum; with a total of 8 that gives 2, 4 and 8, or 25%, 50% and 100%.
	 */
	private void uploadSnippet() {
		if (snippetList == null || snippetList.size() == 0)
			return; 
		
		if (BaseWS.getCurrentUser() == null) {
			setErrorMessage("Please login into the system and then retry.");
			return;
		}
		
		// Creating a new thread since this may take some time
		new Thread(new Runnable() {
			@Override
			public void run() {
			Snippet toAddInSync = null; 
			synchronized (snippetList) {
				// The index is checked against the current size because the list may have shrunk
				// since the click.
				if (viewSnippetIndex >= 0 && viewSnippetIndex < snippetList.size()) {
					toAddInSync = (Snippet) snippetList.values().toArray()[viewSnippetIndex];
				} else
					log.warn("Snippet not uploaded. Invalid index: " + viewSnippetIndex + " snippetList.size: " + snippetList.size());
			}
			final Snippet toAdd = toAddInSync; 
			if (toAdd == null)
				return; 
			
			SWTUIUtilities.syncExec(new Runnable() {
				@Override
				public void run() {
					currentProgress=totalProgressNum/4;
					updateProgressBar();
					if (toAdd.getCreatorID()<=0) {
						toAdd.setCreatorID(BaseWS.getCurrentUser().getId());
						if (targetGroup >= 0) {
							toAdd.setTargetGroupID(targetGroup);
							if (targetGroup == 0)
								toAdd.setVisib(ShareOption.Public); 
						} else {
							toAdd.setTargetGroupID(BaseWS.getCurrentUser().getPersonalGroupID());
						}
					}

					currentProgress=totalProgressNum/2;
					updateProgressBar();
					long snippetID = snipRepo.saveSnippet(toAdd);
					currentProgress=totalProgressNum;
					updateProgressBar();
					if (snippetID > 0) {
						toAdd.setId(snippetID); 
						// A public target opens PublishDialog instead of the saved message. Either
						// way the uploaded snippet is then removed from the list.
						if (toAdd.getTargetGroupID() == 0) {
							PublishDialog dialog = new PublishDialog(parentWindow, toAdd, false);
							dialog.create();
							if (dialog.open() == Window.OK) {
								log.info("Publish Dialog completed");
							}
						} else
							PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "Snippet " + toAdd.getName() + " saved!", false, false);
						discardSnippet();
					}
					else{
						PopupMsgDialog.showMsg(parentWindow, compositeLeftPanel, "Could not upload snippet. " + snipRepo.getLastErrorMessage() + "\n", true); 
					}
				}
			});	
		}}).start();
	}
	
	/**
	 * Removes the key at the shown position. If that was the last entry, the index steps back:
	 * size 3 at index 2 leaves index 1, and size 1 at index 0 leaves -1, which brings back source
	 * selection.
	 */
	private void discardSnippet() {
		synchronized (snippetList) {
			if (viewSnippetIndex >= 0 && viewSnippetIndex < snippetList.size()) {
				String snipKey = (String) snippetList.keySet().toArray()[viewSnippetIndex];
				snippetList.remove(snipKey);
				if (viewSnippetIndex >= snippetList.size())
					viewSnippetIndex--; 
			} else
				log.info("Invalid index - viewSnippetIndex: " + viewSnippetIndex + " snippetList.size: " + snippetList.size());
		}
		SWTUIUtilities.asyncExec(new Runnable() {
			@Override
			public void run() {
				updateCurrentSnippet(); 
				updateSnippetsCount();
			}
		});
	}
	
	
}
