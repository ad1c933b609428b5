/*
 * Builds a snippet search dialog with two columns. The left column has a context combo and filter
 * widgets that depend on the context. The right column has an auto-suggesting query field, a
 * result list, a status line and a show-more button. A search first copies the widgets into the
 * fields search, selContext and keywords; then a worker thread calls SearchUtils.callRemoteSearch
 * for one page of 20, and the reply is posted back to the display thread, where
 * displayAsyncSearchRes appends rows, updates the status line and may offer a corrected query or a
 * link to ask the community. Paging state lives in foundSnippets, startSearchParam,
 * remotelyAvailableSnippetCount and numSnipRows; a new search clears all of them, and update
 * clears the rows, offset and list when the server path changes.
 */
package com.mirafen.ui.swt;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Request;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.IS2CGUIFilter;
import com.mirafen.utils.SearchContext;
import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.utils.SearchUtils;
import com.mirafen.utils.SitePathObservable;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.SnippetsWS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class SearchDialog extends S2CDialog implements Observer {
	
	private static Logger log = Logger.getLogger(SearchDialog.class);
	
	private AutoSuggestionComposite searchText;
	private ScrolledComposite scrolledResults;
	private Composite listResults;
	private Label btnSearch;
	private Composite container;
	private StyledText lblPages;
	/**
	 * True only while the status line shows a corrected query from printSuggestions; the label's
	 * click handler acts only then.
	 */
	private boolean linkEnabled = false;
	private Label btnShowMore;
	private ProgressBar progressBar;
	
	private String search = "";
	/**
	 * Query with the suggested spellings put in, built by printSuggestions; clicking the status
	 * line runs it as a new search.
	 */
	private String searchToReplace = "";
	/**
	 * Terms from Utils.buildTagList over the query, set in saveInput and used by enlightStyledText
	 * to highlight matches in titles and descriptions; while null, no highlighting is done.
	 */
	private List<String> keywords = null;
	private SnippetsWS snipRepo = SearchUtils.getSnippetsWS();
	
	/**
	 * All snippets gathered across the pages of the current search; its size drives the scroll
	 * height and the row widths.
	 */
	private List<Snippet> foundSnippets = new ArrayList<Snippet>(); 
	/**
	 * Offset sent with the next remote call; displayAsyncSearchRes moves it on by one page after
	 * adding rows.
	 */
	private int startSearchParam = 0; 
	// Counts the searches started; only the reply of the latest one is shown.
	private int searchNumber = 0;
	/**
	 * Total hits the server reported for the current search; it is compared with numSnipRows to
	 * decide whether show more is offered, and 0 or less brings up the no-results row.
	 */
	private int remotelyAvailableSnippetCount = 0;
	
	/**
	 * Page size of each remote call, and also the step added to startSearchParam.
	 */
	private final int MAX_RESULTS_RETRIEVED = 20;
	private final int MAX_RESULTS_DISPLAYED = 10;
	private int MAX_DISPLAYED_DESCR = 300;
	private int NUM_CHARS_IN_A_ROW = 150;
	private final int ROWS_IN_DESCR =2;
	
	private final int marginLeft = 15;
	private final int searchTxtTop = 15;
	private final int resultsTop = 60;
	private final int formWidth = 600;
	private final int formHeight = 680;
	private final int SCROLL_WIDTH = 570;
	/**
	 * Vertical pitch of each result row in pixels; rows are drawn 2 pixels shorter, which leaves a
	 * gap between them.
	 */
	private final int RESULT_ROW_HEIGHT = 80;
	private final int ROW_WIDTH = 535;
	private final int SCROLL_MIN_HEIGHT = 520;
	/**
	 * Rows drawn in listResults; it sets each new row's y and is reset by cleanResults.
	 */
	private int numSnipRows = 0;
	/**
	 * Server path of the last search; a show more on a different server starts over, and update
	 * compares against this value.
	 */
	private String previousServerUrl = WebConnector.getServerPath();

	private Composite searchPanel;
	private Composite filtersPanel;
	private static final int FILTERS_WIDTH = 180;
	private Label lblFiltersLabel;
	private Combo cmbContext;
	/**
	 * Context used for the remote call and for choosing which filters are drawn; it falls back to
	 * All when the combo text can't be mapped.
	 */
	private SearchContext selContext = SearchContext.All; 
	/**
	 * Filter widgets of the current context, rebuilt by drawFiltersPanel and passed both to the
	 * remote search and to the ask page.
	 */
	private List<FilterComposite> filterCompos = null;
	

	private final int imageColumnWidth = 50;
	private final int infoColumnLeft = 55;
	private final int infoColumnWidth = 470;
	
	
	/**
	 * Create the dialog.
	 * @param parentWindow
	 */
	public SearchDialog(IS2CMainContainer parentWindow) {
		super(parentWindow);
		// Registers for the server path changes handled in update; close removes the registration.
		SitePathObservable.get().addObserver(this);
	}

	/**
	 * Configure shell.
	 * @param shell
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Search");
		setWindowImage(shell, "search.png");
	}

	/**
	 * Returns no control, so the dialog shows no button bar.
	 */
	protected Control createButtonBar(Composite parent) { return null; 	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
		container = (Composite) super.createDialogArea(parent);
		container.setBackground(SWTUIUtilities.WHITE);
		// Two columns: the filter panel on the left and the search panel on the right.
		container.setLayout(new GridLayout(2, false));
		
		Composite leftPanel = new Composite(container, SWT.NONE);
		GridData gdLeftPanel = new GridData(SWT.LEFT, SWT.TOP, false, false,
				1, 1);
		gdLeftPanel.widthHint = FILTERS_WIDTH;
		leftPanel.setLayoutData(gdLeftPanel);
		
		leftPanel.setBackground(SWTUIUtilities.WHITE);
		leftPanel.setLayout(new GridLayout(1, true));

		cmbContext = new Combo(leftPanel, SWT.READ_ONLY);
		GridData gdCmbContext = new GridData(SWT.CENTER, SWT.TOP, true, false,
				1, 1);
		gdCmbContext.verticalIndent = 8;
		cmbContext.setLayoutData(gdCmbContext);
		// Logged-out users see only the contexts marked available to them; a logged-in user sees
		// every context.
		for (SearchContext context : SearchContext.values()) {
			if (context.isAvailForLoggedOut() || BaseWS.getCurrentUser() != null)
				cmbContext.add(context.toFriendlyString());
		}
		cmbContext.setText(selContext.toFriendlyString());
		cmbContext.setBackground(SWTUIUtilities.WHITE);
		
		cmbContext.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		// Losing focus copies the selection into the fields, so a later search uses it.
		cmbContext.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {
				saveInput();
			}
		});
		// Changing the context redraws the filter widgets for it; empty text is ignored.
		cmbContext.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!Utils.isNullOrEmpty(cmbContext.getText())) {
					setSelContext();
					drawFiltersPanel();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
		});

		lblFiltersLabel = new Label(leftPanel, SWT.NONE);
		GridData gdFiltersLabel = new GridData(SWT.CENTER, SWT.TOP, true,
				false, 1, 1);
		gdFiltersLabel.verticalIndent = 15;
		lblFiltersLabel.setLayoutData(gdFiltersLabel);
		lblFiltersLabel.setText("Filters");
		lblFiltersLabel.setBackground(SWTUIUtilities.WHITE);
		lblFiltersLabel.setFont(SWTUIUtilities.BOLD_LARGE_TEXT);

		filtersPanel = new Composite(leftPanel, SWT.NONE);
		GridData gdFiltersPanel = new GridData(SWT.LEFT, SWT.TOP, false, false,
				1, 1);
		gdFiltersPanel.widthHint = FILTERS_WIDTH;
		gdFiltersPanel.heightHint = 520;
		
		filtersPanel.setLayoutData(gdFiltersPanel);
		filtersPanel.setBackground(SWTUIUtilities.WHITE);
		filtersPanel.setLayout(new GridLayout(1, true));
		
		drawFiltersPanel();
		
		searchPanel = new Composite(container, SWT.NONE);
		searchPanel.setBackground(SWTUIUtilities.WHITE);
		searchPanel.setLayout(new FormLayout());
		GridData gdSearchPanel = new GridData(SWT.LEFT, SWT.TOP, false,false,1,1);
		gdSearchPanel.widthHint = formWidth;
		searchPanel.setLayoutData(gdSearchPanel);

		// The first callback supplies suggestions from the search history, using the configured
		// number of top entries that match the typed text; the second runs the search when the
		// field submits and returns an empty string.
		searchText = new AutoSuggestionComposite(searchPanel, SWT.BORDER, "Search Snippets", 5, 
											new ICallback<String,List<String>>() {
 												@Override
												public List<String> exec(String param) {
 													return SearchHistoryManager.getTopHistoryStrings(AppConfig.get().getSearchHistoryNumItemToDisplay(),param);
												}
											}, 
											new ICallback<String,String>() {
												@Override
												public String exec(String param) {
													performSearch();
													searchText.checkTooltipVisib();
													return "";
												}
											});
		FormData fd_searchText = new FormData();
		fd_searchText.top = new FormAttachment(0,searchTxtTop);
		fd_searchText.left = new FormAttachment(0, marginLeft);
		fd_searchText.height = 20;
		fd_searchText.width = 520;
		searchText.setLayoutData(fd_searchText);

		btnSearch = new Label(searchPanel, SWT.NONE);
		FormData fd_btnSearch = new FormData();
		fd_btnSearch.width = 24;
		fd_btnSearch.height = 24;
		fd_btnSearch.top = new FormAttachment(0,searchTxtTop);
		// Right-aligns the button at 600 - 10 - 15 - 24 = 551 pixels from the left.
		fd_btnSearch.left = new FormAttachment(0, formWidth - 10 - marginLeft - fd_btnSearch.width);
		btnSearch.setLayoutData(fd_btnSearch);
		btnSearch.setImage(parentWindow.getPluginImage("search_btn.jpg"));
		btnSearch.setCursor(SWTUIUtilities.handCursor);
		// Pressing runs the search and tints the button blue; releasing restores light grey.
		btnSearch.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				btnSearch.setBackground(SWTUIUtilities.BLUE);
				performSearch();
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				btnSearch.setBackground(SWTUIUtilities.LIGHT_GREY);
			}
		});
		
		
		errorMsgLabel = new Label(searchPanel, SWT.NONE);
		FormData fd_errorMsgLabel = new FormData();
		fd_errorMsgLabel.top = new FormAttachment(searchText, 5);
		fd_errorMsgLabel.left = new FormAttachment(searchText, 0, SWT.LEFT);
		fd_errorMsgLabel.height = 35;
		fd_errorMsgLabel.width = 560;
		errorMsgLabel.setLayoutData(fd_errorMsgLabel);
		errorMsgLabel.setBackground(SWTUIUtilities.WHITE);
		errorMsgLabel.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		errorMsgLabel.setAlignment(SWT.CENTER);
		errorMsgLabel.setForeground(SWTUIUtilities.RED);
		
		// Starts with no error shown.
		setErrorMessage(null);
		
		scrolledResults = new ScrolledComposite(searchPanel, SWT.V_SCROLL | SWT.BORDER);
		scrolledResults.setLocation(marginLeft, resultsTop);
		scrolledResults.setSize(SCROLL_WIDTH, 520);
		scrolledResults.setExpandHorizontal(false);
		scrolledResults.setExpandVertical(true);
		scrolledResults.setBackground(SWTUIUtilities.WHITE);
		scrolledResults.setMinSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);	
		FormData fd_scrolledResults = new FormData();
		fd_scrolledResults.top = new FormAttachment(btnSearch, 45);
		fd_scrolledResults.left = new FormAttachment(searchText, 0, SWT.LEFT);
		fd_scrolledResults.right = new FormAttachment(btnSearch, 0, SWT.RIGHT);
		fd_scrolledResults.height = SCROLL_MIN_HEIGHT;
		scrolledResults.setLayoutData(fd_scrolledResults);
		// Sets the vertical scroll step to ten times its default.
		scrolledResults.getVerticalBar().setIncrement(scrolledResults.getVerticalBar().getIncrement()*10);
		scrolledResults.addListener(SWT.Activate, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				scrolledResults.setFocus();
			}
		});
		
		listResults = new Composite(scrolledResults, SWT.NONE);
		listResults.setSize(SCROLL_WIDTH, SCROLL_MIN_HEIGHT);
		log.debug("height:"+SCROLL_MIN_HEIGHT+";listResult.height="+listResults.getSize().y);
		listResults.setBackground(SWTUIUtilities.WHITE);
		scrolledResults.setContent(listResults);
		
		// Each resize recomputes the scrollable height from the number of results; the notify
		// right after applies it once before any search.
		searchPanel.addListener(SWT.Resize,new Listener() {
			@Override
			public void handleEvent(Event event) {
				resizeScrollableResults();
			}
		});
		searchPanel.notifyListeners(SWT.Resize, new Event());
		
		// The progress bar and the status line share the spot just above the result list; the bar
		// is shown from the start of a search until its reply is displayed.
		progressBar = new ProgressBar(searchPanel, SWT.NULL | SWT.INDETERMINATE);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, marginLeft);
		formData.bottom = new FormAttachment(scrolledResults, -6);
		formData.width = SCROLL_WIDTH-10;
		formData.height = 20;
		progressBar.setLayoutData(formData);
		progressBar.setVisible(false);  
		
		lblPages  = new StyledText(searchPanel, SWT.NONE);
		lblPages.setBackground(SWTUIUtilities.WHITE);
		lblPages.setFont(SWTUIUtilities.LBL_TEXT);
		lblPages.setAlignment(1024);
		lblPages.addLineStyleListener(new StyledLink(SWTUIUtilities.BLACK, SWTUIUtilities.WHITE));
		FormData fd_lblPages = new FormData();
		fd_lblPages.left = new FormAttachment(0, marginLeft);
		fd_lblPages.bottom = new FormAttachment(scrolledResults, -6);
		fd_lblPages.width = 560;
		fd_lblPages.height = 20;
		lblPages.setLayoutData(fd_lblPages);
		// Clicking an active correction link hides the line, puts the corrected query into the
		// field and runs it as a fresh search.
		lblPages.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (linkEnabled && !Utils.isNullOrEmpty(searchToReplace)) {
					lblPages.setVisible(false);
					searchText.setText(searchToReplace);
					saveInput();
					search(false);
				}
			}
		});
		
		btnShowMore = new Label(searchPanel, SWT.NONE);
		FormData fd_btnShowMore = new FormData();
		fd_btnShowMore.width = 110;
		fd_btnShowMore.height = 20;
		fd_btnShowMore.top = new FormAttachment(0, 615);
		// Centres the 110-pixel button in the 600-pixel panel: 300 - 55 = 245.
		fd_btnShowMore.left = new FormAttachment(0, formWidth / 2 - fd_btnShowMore.width / 2);
		btnShowMore.setLayoutData(fd_btnShowMore);
		btnShowMore.setAlignment(SWT.CENTER);
		btnShowMore.setBackground(SWTUIUtilities.LIGHT_GREY);
		btnShowMore.setForeground(SWTUIUtilities.WHITE);
		btnShowMore.setFont(SWTUIUtilities.BOLD_TEXT);
		btnShowMore.setText("SHOW MORE");
		btnShowMore.setCursor(SWTUIUtilities.handCursor);
		btnShowMore.setVisible(false);
		// Loads the next page into the same list rather than starting over.
		btnShowMore.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				btnShowMore.setBackground(SWTUIUtilities.BLUE);
				search(true);
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				btnShowMore.setBackground(SWTUIUtilities.LIGHT_GREY);
			}
		});
		// Hides the status line and the show-more button until the first results arrive.
		makePagesVisible(false);
		
		searchText.setFocus();
		return container;
	}

	/**
	 * Rebuilds filtersPanel for selContext; the earlier filter widgets and their selections are
	 * discarded, and a context with no case here gets no filters and an empty filterCompos.
	 */
	private void drawFiltersPanel() {
		
		SWTUIUtilities.clearChildren(filtersPanel);
		List<String> filters = new ArrayList<String>();
		
		switch (selContext) {
			case All:
				filters.add(DefaultProperty.Language);
				filters.add(DefaultProperty.OS);
				filters.add(DefaultProperty.Framework);
				filters.add("Keyword");
				break;
			case My_Own:
				filters.add(DefaultProperty.Language);
				filters.add(DefaultProperty.OS);
				filters.add(DefaultProperty.Framework);
				filters.add(DefaultProperty.Technology);
				filters.add("Keyword");
				break;
			case Channels:
				filters.add("Channel");
				filters.add("Keyword");
				break;
			case Groups:
				filters.add("Group");
				filters.add(DefaultProperty.Language);
				filters.add("Creator");
				filters.add("Keyword");
				break;
			default:
				break;
		}
		
		// The list is replaced rather than appended to, so it matches the widgets now in the
		// panel.
		filterCompos = new ArrayList<FilterComposite>();
		for (int i = 0; i < filters.size(); i++) {
			FilterComposite filterCompo = new FilterComposite(filtersPanel, SWT.NONE, filters.get(i));
			filterCompo.setBackground(SWTUIUtilities.WHITE);
			filterCompo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true,
					false, 1, 1));
			filterCompos.add(filterCompo);
		}
		filtersPanel.layout();
		filtersPanel.getParent().redraw();
		filtersPanel.redraw();

	}

	/**
	 * Runs from the search button and from the field's submit callback; saveInput must come first
	 * because search and its worker read the fields it sets.
	 */
	private void performSearch() {
		saveInput();
		searchText.hideSuggestions();
		search(false);
	}
	
	/**
	 * Content height is rows times 80 but never below 520, so with 20 results it is 1600 and with
	 * 3 it stays at 520.
	 */
	private void resizeScrollableResults() {
		int actualHeight = totFoundSnippets() * RESULT_ROW_HEIGHT;
		scrolledResults.setMinSize(SCROLL_WIDTH, Math.max(actualHeight,SCROLL_MIN_HEIGHT));
		scrolledResults.layout();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(800, 680);
	}

	/**
	 * Copies the query, the context and the derived keywords into fields; search and the
	 * highlighter read these fields, not the widgets.
	 */
	private void saveInput(){
		search = searchText.getText();
		setSelContext();
		keywords = Utils.buildTagList(search);
	}
	
	/**
	 * Maps the combo text back to an enum name: "My Own Snippets" becomes "My_Own"; text that
	 * matches no constant sets All.
	 */
	private void setSelContext() {
		String selected = cmbContext.getText();
		if (Utils.isNullOrEmpty(selected))
			return;
		selected = selected.replace(" Snippets", "");
		selected = selected.replace(' ', '_');
		try {
			selContext = SearchContext.valueOf(selected);
		} catch (Exception e) {
			selContext = SearchContext.All;
		}
	}
	
	private int totFoundSnippets() {
		return foundSnippets == null? 0 : foundSnippets.size();
	}
	
	/**
	 * With moreResults false, or when the server path has changed since the last search, clears
	 * the list, offset, count and rows and records the query in history; otherwise the next page
	 * is appended.
	 */
	private void search(final boolean moreResults) {

		progressBar.setVisible(true);
		
		if (!moreResults || !WebConnector.getServerPath().equalsIgnoreCase(previousServerUrl)){
			foundSnippets =  new ArrayList<Snippet>();
			startSearchParam = 0;
			remotelyAvailableSnippetCount = 0; 
	
			cleanResults();
			parentWindow.saveSearchHistoryEntry(search);
		}
		
		previousServerUrl = WebConnector.getServerPath();
		// Tags this request so that a reply arriving after a newer search is dropped.
		final int thisSearch = ++searchNumber;
		
		// The worker reads search, selContext, filterCompos and startSearchParam from the fields
		// when it runs, not when it is created.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final BaseWS.PaginatedList<Snippet> searchRes = SearchUtils.callRemoteSearch(selContext, filterCompos, search, startSearchParam, MAX_RESULTS_RETRIEVED);
				// SWT widgets may only be touched on the display thread, so everything from here
				// on is posted there. A reply that a later search or show more overtook, or that
				// comes after the dialog closed, is dropped.
				SWTUIUtilities.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (thisSearch != searchNumber || progressBar.isDisposed())
							return;
						setErrorMessage(null);
						progressBar.setVisible(false);
						displayAsyncSearchRes(searchRes);
					}
				});

			}
		});
		t.start();
		
	}	
	

	/**
	 * Runs on the display thread with the reply of one remote call, or with null when called from
	 * update.
	 */
	private void displayAsyncSearchRes(BaseWS.PaginatedList<Snippet> searchRes) {
		
		if (!Utils.isNullOrEmpty(snipRepo.getLastErrorMessage())){
			log.error(snipRepo.getLastErrorMessage());
		}

		// Any earlier correction link is cleared; printSuggestions may set it again below.
		linkEnabled = false;
		searchToReplace = "";
		
		if (searchRes != null) {
			if (startSearchParam > searchRes.totNum) {
				cleanResults();
				//if the user has performed a "show more" query on a server where results are less than asked, then restart the search from zero.
				startSearchParam = 0;
				foundSnippets.clear();
				searchRes = SearchUtils.callRemoteSearch(selContext, filterCompos, search, startSearchParam, MAX_RESULTS_RETRIEVED);
			}
			
			// The restart above can replace searchRes, so it is checked again.
			if (searchRes != null) {
				foundSnippets.addAll(searchRes.list);
				remotelyAvailableSnippetCount = searchRes.totNum;
				String msg = "Found "+remotelyAvailableSnippetCount+" snippets";
				int locallyCollected = totFoundSnippets();
				if (remotelyAvailableSnippetCount > locallyCollected)
					msg += ": these are the first "+locallyCollected+" ones";
				// Hits from the non-default operator are subtracted: with totNum 30, 7 such hits
				// and 20 rows collected, the line says 30 were found, that these are the first 20,
				// and that 23 match all terms.
				int totNumWithDefOp = searchRes.totNum-searchRes.totNumWithNonDefOperator;
				if (totNumWithDefOp != searchRes.totNum)
					msg += " ("+Utils.printNumAndLabel(new Long(totNumWithDefOp), "snippet" , true)+" matching all terms)";
				log.info(msg);
				lblPages.setText(msg);
				
				// This counts how many leading rows of this page came from the default operator.
				// startSearchParam still holds this page's offset here, so the increment below
				// must stay after this block. For example, with 23 default-operator matches, the
				// second page (offset 20) marks its first min(23 - 20, 20) = 3 rows.
				int currentNumOfResWithDefOp = searchRes.list!=null?searchRes.list.size():0;
				if (totNumWithDefOp != searchRes.totNum){
					if (totNumWithDefOp > startSearchParam)
						currentNumOfResWithDefOp = Math.min(totNumWithDefOp-startSearchParam, currentNumOfResWithDefOp);
					else
						currentNumOfResWithDefOp=0;
				}
				
				// Rows before this count get the default-operator hover colour.
				addResults(searchRes.list,currentNumOfResWithDefOp);
				// Related keywords from the reply become the default values of the Keyword filter
				// when this context has one.
				IS2CGUIFilter keywordCompo = SearchUtils.findFilter(filterCompos, "Keyword");
				if (keywordCompo!=null)
					keywordCompo.setDefaultValues(searchRes.relatedKeywords);
				// Moves the offset on by one page of 20, so after the first page the next show
				// more asks for results from 20 onward.
				startSearchParam+=MAX_RESULTS_RETRIEVED;
			}
		} 
		
		// The error line follows the web service's last error code, not the reply.
		if (snipRepo.getLastErrorCode() == ErrorCodes.OK){
			setErrorMessage(null);
		} else {
			setErrorMessage(snipRepo.getLastErrorCode().getErrMsg());
		}
		
		boolean printMispellings = false;
		// With no hits, a single row with the no-results text and an ask link is placed at the
		// top; with one or two hits, an ask row is appended after them. In both cases misspelling
		// suggestions are considered.
		if (remotelyAvailableSnippetCount <= 0){
			Composite rowCompo = new Composite(listResults, SWT.NONE);
			rowCompo.setLocation(0, 0);
			rowCompo.setSize(ROW_WIDTH, RESULT_ROW_HEIGHT - 2);
			rowCompo.setBackground(SWTUIUtilities.WHITE);
			
			String[] ss = {"No results found.", "Can't find what you are looking for?", "Click here to ask to the community!"};
			Font[] fonts = {SWTUIUtilities.BOLD_SMALL_TEXT,SWTUIUtilities.BOLD_SMALL_TEXT,SWTUIUtilities.BOLD_SMALL_TEXT};
			Color[] colors = {null,null,SWTUIUtilities.BLUE};
			MouseListener[] listeners = {null,null,new OpenAskPage()};
			MultiLineLabel lblNoResults = new MultiLineLabel(rowCompo, ss, fonts, colors, listeners);
			lblNoResults.setBounds(0, 0 ,ROW_WIDTH,RESULT_ROW_HEIGHT - 2);
			printMispellings = true;
		} else if (remotelyAvailableSnippetCount <= 2){
			
			// Placed below the existing children: with two result rows, y = 2 * 80 = 160.
			int y = listResults.getChildren().length*RESULT_ROW_HEIGHT;
			
			Composite rowCompo = new Composite(listResults, SWT.NONE);
			rowCompo.setLocation(0, y);
			rowCompo.setSize(ROW_WIDTH, RESULT_ROW_HEIGHT - 2);
			rowCompo.setBackground(SWTUIUtilities.WHITE);
			
			String[] ss = {"Can't find what you are looking for?", "Click here to ask to the community!"};
			Font[] fonts = {SWTUIUtilities.BOLD_SMALL_TEXT,SWTUIUtilities.BOLD_SMALL_TEXT};
			Color[] colors = {null,SWTUIUtilities.BLUE};
			MouseListener[] listeners = {null,new OpenAskPage()};
			MultiLineLabel lblAskQuestion = new MultiLineLabel(rowCompo, ss, fonts, colors, listeners);
			lblAskQuestion.setBounds(5,10,ROW_WIDTH,RESULT_ROW_HEIGHT);
			printMispellings = true;
		} 
		
		// Suggestions need a non-empty query; misc carries the server's spelling corrections.
		if (printMispellings && !Utils.isNullOrEmpty(search))
			printSuggestions(searchRes==null?null:searchRes.misc);
		
		listResults.layout();
		resizeScrollableResults();
		
	}

	/**
	 * misc maps a misspelt word to comma-separated corrections. Each query word that matches a
	 * key, ignoring case, is replaced in a copy of the query by its first correction, and the
	 * result becomes a clickable line. If Utils.splitWords yields jav and sort from "jav sort" and
	 * misc holds {"jav": "java,javax"}, the line offers "java sort".
	 */
	private void printSuggestions(HashMap<String,String> misc) {
		if (misc != null && !misc.isEmpty() && !Utils.isNullOrEmpty(search)) {
			//Case 1: misspellings
			List<String> mispellingArr = Utils.splitWords(search);
			
			List<String> correctedTerms = new ArrayList<String>();
			
			searchToReplace = search;
			int lastPositionFound = 0;
			
			for (int i = 0; i < mispellingArr.size(); i++) {
				String mispellingFound = "";
				
				String inputMispelling = mispellingArr.get(i);
				
				// Stops at the first matching key; a word with no key leaves mispellingFound empty
				// and stays as typed.
				Iterator<String> mispellIt = misc.keySet().iterator();
				while (mispellIt.hasNext()){
					String key = mispellIt.next();
					String mispellingToReplace = misc.get(key);
					if (inputMispelling.equalsIgnoreCase(key) && !Utils.isNullOrEmpty(mispellingToReplace)) {
						String[] correctTermsArray = mispellingToReplace.split(",");
						if (!Utils.isNullOrEmpty(correctTermsArray)) {
							mispellingFound = correctTermsArray[0];
							correctedTerms.add(mispellingFound);
							break;
						}
					}
				}
				
				// Searching on from the last hit keeps repeated words in order; if this returns
				// -1, the next lookup starts from the beginning, since indexOf treats a negative
				// start as 0.
				lastPositionFound =  searchToReplace.indexOf(inputMispelling, lastPositionFound); 
				
				if (lastPositionFound>=0 && !Utils.isNullOrEmpty(mispellingFound)) {
					String prefix = searchToReplace.substring(0,lastPositionFound);
					String suffix = searchToReplace.substring(lastPositionFound+inputMispelling.length());
					StringBuilder newSearchReplaced = new StringBuilder(prefix);
					// Multi-word corrections are quoted so they stay one term when the line is
					// run.
					if (mispellingFound.contains(" "))
						newSearchReplaced.append('"');			
					newSearchReplaced.append(mispellingFound);
					if (mispellingFound.contains(" "))
						newSearchReplaced.append('"');			
					newSearchReplaced.append(suffix);
					
					searchToReplace = newSearchReplaced.toString(); 
				}
				
			}
			
			// The corrected terms are stored on the label, and setting linkEnabled arms its click
			// handler.
			lblPages.setData(StyledLink.MISPELLINGS_KEY, correctedTerms);
			lblPages.setText(StyledLink.STARTING_LABEL + searchToReplace);
			lblPages.setCursor(SWTUIUtilities.handCursor);
			linkEnabled = true;
		} else {
			// Without suggestions, the status line and the show-more button are hidden.
			lblPages.setData(StyledLink.MISPELLINGS_KEY, null);
			makePagesVisible(false);
		}
	}
	
	/**
	 * Releasing the mouse on the ask link opens the server's ask page with the current filter
	 * selections.
	 */
	private class OpenAskPage implements MouseListener {
		
		@Override
		public void mouseDown(MouseEvent e) {
		}

		@Override
		public void mouseUp(MouseEvent e) {
			List<SnippetProperty> filters = new ArrayList<SnippetProperty>();
			for (FilterComposite filterCompo: filterCompos){
				Map<String, Object> selectedValues = filterCompo.getSelectedValues();
				String filterName = filterCompo.getFilterName();
				if (selectedValues != null)
					for (String sel : selectedValues.keySet()){
						Object selObj = selectedValues.get(sel);
						if (selObj != null)
							filters.add(new SnippetProperty(filterName, selObj.toString()));
						else
							filters.add(new SnippetProperty(filterName, sel));
					}
			}
			parentWindow.openBrowser(WebConnector.getServerPath() + Request.getRelativeAskUrl(filters));
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {}
	}
	
	/**
	 * Removes all result rows and resets the row counter; callers clear foundSnippets and the
	 * offset separately.
	 */
	private void cleanResults() {
		SWTUIUtilities.clearChildren(listResults);
		numSnipRows=0;
	}
	
	/**
	 * Adds one row per snippet, marking the first numOfResWithDefOp as default-operator hits, then
	 * shows the status line; a null list adds nothing but still relays out the list.
	 */
	private void addResults(List<Snippet> snippetsToAdd,int numOfResWithDefOp) {
		
		if (snippetsToAdd != null){
			for (int i=0; i < snippetsToAdd.size(); i++){
				addSnippetRow(snippetsToAdd.get(i), i<numOfResWithDefOp);
			}
			makePagesVisible(true);
		} 
		listResults.layout();
		resizeScrollableResults();
		
	}

	private void makePagesVisible(boolean visible) {
		lblPages.setVisible(visible);
		// Show more appears only while fewer rows are drawn than the server reported: with 45 hits
		// it shows after 20 and after 40 rows and disappears at 45.
		btnShowMore.setVisible(visible && numSnipRows < remotelyAvailableSnippetCount);
	}

	/**
	 * Builds one clickable row: the author image at the left, then the author name, the
	 * highlighted title and the clipped description stacked in the info column. Hovering recolours
	 * all parts, and a click opens the snippet in AddSnippetDialog.
	 */
	private void addSnippetRow(Snippet snip, final boolean resFromDefOp) {
		
		Composite rowCompo = new Composite(listResults, SWT.BORDER);
		rowCompo.setLocation(0, numSnipRows * RESULT_ROW_HEIGHT);
		int rowCompoWidth = ROW_WIDTH;
		int infoColWidth  = infoColumnWidth;
		// When fewer than 10 snippets are collected, the row and the info column are widened by 20
		// and 15 pixels.
		if (totFoundSnippets()<MAX_RESULTS_DISPLAYED){
			rowCompoWidth+=20;
			infoColWidth+=15;
		}
		rowCompo.setSize(rowCompoWidth,RESULT_ROW_HEIGHT - 2);
		rowCompo.setBackground(SWTUIUtilities.WHITE);
		rowCompo.setCursor(SWTUIUtilities.handCursor);
		final Color normalBck = rowCompo.getBackground();
		
		Label imgAuthor = new Label(rowCompo, SWT.NONE);
		imgAuthor.setImage(parentWindow.getImageOfUser(snip.getCreatorID(), imageColumnWidth, snip.getCreatorImageNum()));
		imgAuthor.setBounds(0, 0, imageColumnWidth, imageColumnWidth);
		
		Label lblAuthor = new Label(rowCompo, SWT.NONE);
		lblAuthor.setBounds(infoColumnLeft, 0, infoColWidth, 20);
		lblAuthor.setFont(SWTUIUtilities.SMALL_TEXT);
		lblAuthor.setBackground(SWTUIUtilities.WHITE);
		lblAuthor.setText(snip.getCreatorName());

		StyledText lblTitle  = new StyledText(rowCompo,SWT.NONE);
		lblTitle.setBounds(infoColumnLeft, lblAuthor.getBounds().height, infoColWidth, 20);
		lblTitle.setFont(SWTUIUtilities.BOLD_SMALLER_TEXT);
		lblTitle.setBackground(SWTUIUtilities.WHITE);
		lblTitle.setCursor(SWTUIUtilities.handCursor);
		String title = snip.getName();
		// Titles over 60 characters are cut to 57 characters plus "...".
		if (title.length()>(MAX_RESULTS_DISPLAYED+50))
			title = title.substring(0,MAX_RESULTS_DISPLAYED+50-3)+"...";
		lblTitle.setText(title);
		enlightStyledText(lblTitle);
		lblTitle.setEditable(false);
		
		StyledText lblDescription = new StyledText(rowCompo, SWT.WRAP);
		lblDescription.setBounds(infoColumnLeft, lblAuthor.getBounds().height + lblTitle.getBounds().height, infoColWidth, 35);
		lblDescription.setFont(SWTUIUtilities.LBL_TEXT);
		lblDescription.setBackground(SWTUIUtilities.WHITE);
		lblDescription.setCursor(SWTUIUtilities.handCursor);
		String descr = snip.getDescr();
		if (!Utils.isNullOrEmpty(descr)){
			if (NUM_CHARS_IN_A_ROW<0){
				GC gc = new GC(lblDescription);
			    FontMetrics fm = gc.getFontMetrics();
			    int charWidth = fm.getAverageCharWidth();
			    NUM_CHARS_IN_A_ROW = (lblDescription.getSize().x-10)/charWidth;
				MAX_DISPLAYED_DESCR = NUM_CHARS_IN_A_ROW*ROWS_IN_DESCR;
				gc.dispose();
			}
			
			// Fits the description into two rows of 150 characters: each newline found within the
			// budget shortens it by the unused rest of its row. With a newline at index 40, the
			// budget drops from 300 to 300 - 150 + 40 = 190, so a longer text is cut to 187
			// characters plus "...".
			int maxCharsDisplayable = MAX_DISPLAYED_DESCR;
			int newLinePosInRow = -1;
			int numcharsInPrevLine = 0; 
			int numcharsInLine = NUM_CHARS_IN_A_ROW;
			for (int i=0;i<ROWS_IN_DESCR;i++){
				newLinePosInRow = descr.indexOf('\n',newLinePosInRow+1);
				numcharsInLine = NUM_CHARS_IN_A_ROW;
				if (newLinePosInRow>=0 && newLinePosInRow<maxCharsDisplayable) {
					numcharsInLine = newLinePosInRow-numcharsInPrevLine;
					numcharsInPrevLine+=numcharsInLine;
					maxCharsDisplayable = maxCharsDisplayable-NUM_CHARS_IN_A_ROW+numcharsInLine;
				}
			}
			
			// Room is left for the three dots when the budget allows.
			if (descr.length() > maxCharsDisplayable){
				int endIndex = maxCharsDisplayable>=3?maxCharsDisplayable-3:maxCharsDisplayable;
				descr = descr.substring(0,endIndex)+"...";
			}
		} else {
			descr = "";
		}
		lblDescription.setText(descr);
		enlightStyledText(lblDescription);
		lblDescription.setEditable(false);

		// Default-operator rows hover in ORANGE and the others in ORANGE_BRIGHT; leaving restores
		// the row's original background.
		MouseTrackAdapter enlighter = new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				final Color enlighten = resFromDefOp? SWTUIUtilities.ORANGE : SWTUIUtilities.ORANGE_BRIGHT;
				rowCompo.setBackground(enlighten);
				lblAuthor.setBackground(enlighten);
				lblTitle.setBackground(enlighten);
				lblDescription.setBackground(enlighten);
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				rowCompo.setBackground(normalBck);
				lblAuthor.setBackground(normalBck);
				lblTitle.setBackground(normalBck);
				lblDescription.setBackground(normalBck);
			}
		};
		
		rowCompo.addMouseTrackListener(enlighter);
		lblAuthor.addMouseTrackListener(enlighter);
		lblTitle.addMouseTrackListener(enlighter);
		lblDescription.addMouseTrackListener(enlighter);
		
		final Snippet selectedSnip = snip;
		// The same handler on the row and on each label makes the whole row clickable.
		MouseAdapter clickManager = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				AddSnippetDialog dialog = new AddSnippetDialog(parentWindow, "", null, selectedSnip);
				dialog.create();
				if (dialog.open() == Window.OK)
					log.info("Add Snippet Dialog completed");
			}
		};
		
		rowCompo.addMouseListener(clickManager);
		lblAuthor.addMouseListener(clickManager);
		lblTitle.addMouseListener(clickManager);
		lblDescription.addMouseListener(clickManager);
		
		// Counted last, so the next row is placed one pitch lower.
		numSnipRows++;
	}
	
	/**
	 * Highlights every case-insensitive occurrence of each keyword; the search resumes after each
	 * match, so "ab" in "abab" marks positions 0 and 2 without overlap.
	 */
	private void enlightStyledText(StyledText styledText){
		if (keywords == null) return;
		Iterator<String> it = keywords.iterator();
		while (it.hasNext()){
			String key = it.next();
			String keyToSearch = key.toLowerCase();
			String content = styledText.getText().toLowerCase();
			int index = content.indexOf(keyToSearch);
			while (index >= 0) {
				StyleRange sr = new StyleRange();
				sr.start = index;
				sr.length = keyToSearch.length();
				sr.background = SWTUIUtilities.ORANGE;
				styledText.setStyleRange(sr);
				index = content.indexOf(keyToSearch, index + keyToSearch.length());
			}
		}
	}

	@Override
	protected void doAction() {
	}

	/**
	 * Disposes the query field and the filter widgets and stops observing server changes before
	 * the dialog closes.
	 */
	@Override
	public boolean close() {

		if (searchText != null)
			searchText.dispose();
		if (filterCompos != null)
			for (FilterComposite filter: filterCompos)
				filter.dispose();
		SitePathObservable.get().deleteObserver(this);
		return super.close();
	}

	/**
	 * Runs when SitePathObservable notifies; the path comparison ignores case.
	 */
	@Override
	public void update(Observable o, Object arg) {
		//if current server path is different from previous path, then clean results and searchs count
		if (!SitePathObservable.get().getCurrentSitePath().equalsIgnoreCase(previousServerUrl)){
			// Clears the rows, offset and list, then calls displayAsyncSearchRes with null, which
			// refreshes the error line and, when the stored count is zero or less, the empty-state
			// rows for the new server.
			previousServerUrl = SitePathObservable.get().getCurrentSitePath();
			
			cleanResults();
			startSearchParam = 0;
			foundSnippets.clear();
			makePagesVisible(false);
			displayAsyncSearchRes(null);
		}
		
	}
	
}
