/*
 * Shows a dialog for choosing the channels on which one snippet or a group of snippets is
 * published, or, in view-only mode, lists the channels a snippet is already on. The constructors
 * seed the selected and starting channel id lists. createDialogArea builds one clickable row per
 * channel, merging the current user's channels with any selected channel the user lacks, and each
 * click toggles an id in the shared channels list. doAction snapshots that list and runs the
 * web-service calls on a background thread, removing deselected channels and then publishing or
 * clearing the target group. It then hands the outcome back to the UI thread, which closes the
 * dialog or shows an error.
 */
package com.mirafen.ui.swt;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Group;
import com.mirafen.entities.GroupComparator;
import com.mirafen.entities.Snippet;
import com.mirafen.utils.Utils;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class PublishDialog extends S2CDialog {

	protected static Logger log = Logger.getLogger(PublishDialog.class);

	private ProgressBar progressBar;
	private CustomListBox scrolledChannels;
	/**
	 * Each dialog has its own service instances; after the calls, doAction reads the last error
	 * message and error code from this same snipRepo.
	 */
	private SnippetsWS snipRepo = new SnippetsWS();
	private UserWS userRepo = new UserWS();
	/**
	 * Ids currently selected; the click handlers add and remove ids here, and doAction copies the
	 * list before publishing.
	 */
	private ArrayList<Integer> channels = new ArrayList<Integer>();
	/**
	 * Selection the dialog opened with; doAction deletes the channel property for every id here
	 * that is missing from the chosen list. The list constructor leaves it empty, so bulk mode
	 * removes no channel.
	 */
	private ArrayList<Integer> oldChannels = new ArrayList<Integer>();

	private long snippetID;
	private Snippet snipToPub = null;
	private boolean viewOnly = false;
	private List<Snippet> snippetsToBulkPublish = null;
	private String msgToDisplay;
	private boolean severalSnippetsToPublish = false;

	/**
	 * Spliced into the title, header and disclaimer text; the list constructor switches it to
	 * plural when more than one snippet is given.
	 */
	private String snippetLabel = "the snippet";

	// dimensions
	private static final int marginLeft = 10;
	private static final int itemWidth = 470;
	private final int SCROLL_WIDTH = 470;
	private final int RESULT_ROW_HEIGHT = 40;
	private final int ROW_WIDTH = 435;

	/**
	 * Starts at 350 pixels and drops by 20 when the disclaimer label is added above the list.
	 */
	private int channelListHeight = 350;

	/**
	 * Static and loaded on the first row built, so every later row and dialog instance reuses the
	 * same image.
	 */
	private static Image channelIcon = null;
	private static Color enlighten = SWTUIUtilities.ORANGE;

	private static GroupComparator comparator = new GroupComparator();

	public PublishDialog(IS2CMainContainer parentWindow, Snippet snippet, boolean viewOnly) {
		super(parentWindow);
		this.snippetID = snippet.getId();
		this.viewOnly = viewOnly;
		this.snipToPub = snippet;
		// Two separate copies are kept: oldChannels holds the starting selection while clicks edit
		// channels, so doAction can find the deselected ids.
		oldChannels = new ArrayList<Integer>(snippet.getChannels());
		channels = new ArrayList<Integer>(snippet.getChannels());
	}
	
	public PublishDialog(IS2CMainContainer parentWindow, List<Snippet> snippets, boolean viewOnly, String msgToDisplay) {
		super(parentWindow);
		this.snippetsToBulkPublish = snippets;
		this.viewOnly = viewOnly;
		this.msgToDisplay = msgToDisplay;
		// A list of exactly one snippet is handled like the single-snippet case, with snipToPub
		// and snippetID taken from its first element and singular labels. This constructor leaves
		// channels empty, so no row starts highlighted.
		this.severalSnippetsToPublish = snippets != null && snippets.size() > 1;
		if (severalSnippetsToPublish)
			snippetLabel = "the snippets";
		else {
			this.snipToPub = snippets.get(0);
			this.snippetID = snipToPub.getId();
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if(viewOnly)
			shell.setText("Channels of " + snippetLabel);
		else
			shell.setText("Publish " + snippetLabel);
		setWindowImage(shell, "addSnip.png");
	}

	/**
	 * Create the dialog area with the list of channels.
	 * 
	 * @param parent
	 * @return the dialog area
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
		Composite container = (Composite) super.createDialogArea(parent);
		container.setBackground(SWTUIUtilities.WHITE);
		container.setLayout(new FormLayout());
		
		 List<String> descrLines = new ArrayList<String>();
		 List<Font> fonts = new ArrayList<Font>();
		 fonts.add(SWTUIUtilities.LBL_TEXT);
		 List<Color> foregrounds = new ArrayList<Color>();
		 foregrounds.add(SWTUIUtilities.LIGHT_GREY);	 

		if(viewOnly) {
			// The count only chooses the wording: one channel gives "This is the Channel...",
			// while zero or several give the plural sentence.
			int numOfChannels = channels == null ? 0: channels.size();
			String snipAndVerb = snippetLabel + " is";
			if (severalSnippetsToPublish)
				snipAndVerb = snippetLabel + " are";
				
			if(numOfChannels == 1) {
				descrLines.add("This is the Channel where " + snipAndVerb + " published");
			} else {
				descrLines.add("These are the Channels where " + snipAndVerb + " published");
			}
		} else {
			
			// Each extra line needs a matching font and colour entry, because the three lists
			// reach MultiLineLabel as parallel arrays.
			if (msgToDisplay != null) {
				descrLines.add(msgToDisplay);
				fonts.add(SWTUIUtilities.LBL_TEXT);
				foregrounds.add(SWTUIUtilities.LIGHT_GREY);
			}
			
			descrLines.add("Select the Channel(s) where to publish " + snippetLabel);
			
			
		}
		MultiLineLabel lblSelectTheChannels = new MultiLineLabel(container, 
				descrLines.toArray(new String[]{}),
				fonts.toArray(new Font[]{}),
				foregrounds.toArray(new Color[]{}), 
				null);
		lblSelectTheChannels.setBackground(SWTUIUtilities.WHITE);
		// Label height grows by 25 pixels per description line, e.g. 50 for a message plus the
		// instruction line.
		FormData fd_lblSelChannels = new FormData(itemWidth, 25 * descrLines.size());
		fd_lblSelChannels.top = new FormAttachment(0, 10);
		fd_lblSelChannels.left = new FormAttachment(0, 10);
		lblSelectTheChannels.setLayoutData(fd_lblSelChannels);
		
		
		Control ctrlToPin = lblSelectTheChannels;

		
		
		/* *****************************************
		 * 
		 * 			Scrolled list for channels
		 * 
		 * *****************************************/
		
		if(!viewOnly && snipToPub != null && snipToPub.getTargetGroupID() != 0) {
			// Only shown when publishing a snippet whose target group id is non-zero; bulk mode
			// has no snipToPub, so it never shows there. It then becomes the anchor for the list
			// below.
			Label lblDisclaimer = new Label(container, SWT.NONE);
			lblDisclaimer.setForeground(SWTUIUtilities.LIGHT_GREY);
			lblDisclaimer.setBackground(SWTUIUtilities.WHITE);
			lblDisclaimer.setFont(SWTUIUtilities.LBL_TEXT);
			lblDisclaimer.setText("In this way " + snippetLabel + " will be visible to everyone in the world!");		
			FormData fd_lblDisclaimer = new FormData(itemWidth, 20);
			fd_lblDisclaimer.top = new FormAttachment(0, 30);
			fd_lblDisclaimer.left = new FormAttachment(0, 10);
			lblDisclaimer.setLayoutData(fd_lblDisclaimer);
			ctrlToPin = lblDisclaimer;
			channelListHeight -= 20;
		}

		FormData fd_scrolledChannels = new FormData();
		// The list sits 45 pixels below whichever control was pinned last and takes that control's
		// left and right edges.
		fd_scrolledChannels.top = new FormAttachment(ctrlToPin, 45);
		fd_scrolledChannels.left = new FormAttachment(ctrlToPin, 0, SWT.LEFT);
		fd_scrolledChannels.right = new FormAttachment(ctrlToPin, 0, SWT.RIGHT);
		fd_scrolledChannels.height = channelListHeight;
		
		scrolledChannels = new CustomListBox(
				container, 
				SWT.NONE, 
				marginLeft, 
				50, 
				SCROLL_WIDTH, 
				channelListHeight,
				fd_scrolledChannels, 
				RESULT_ROW_HEIGHT, 
				parentWindow);
		
		scrolledChannels.setBackground(SWTUIUtilities.WHITE);
		
		// add channels
		List<Group> userChannels = null;
		// Without a logged-in user the list starts empty, so every selected channel goes through
		// the missing-channel lookup below.
		if(BaseWS.getCurrentUser() != null)
			userChannels = BaseWS.getCurrentUser().getChannels(true);
		else
			userChannels = new ArrayList<Group>();
		
		// verify that also channels where the snippets do not belong to are still added
		ArrayList<Integer> missingChannels = new ArrayList<Integer>();
		// Each selected id is searched for among the user's channels. For example, selection [3,7]
		// against user channel 3 collects [7], which is fetched from the user service and appended
		// so its row still appears.
		for (int ch: channels) {
			boolean found = false;
			for(Group userChan: userChannels) {
				if(userChan.getId() == ch) {
					found = true;
					break;
				}
			}
			if(!found)
				missingChannels.add(ch);
		}
		if(missingChannels.size() > 0) {
			userChannels.addAll(userRepo.getChannels(Utils.getArrayFromIntList(missingChannels)));
		}

		// Rows are built when channels exist, except in view-only mode with no starting channels;
		// that case falls to the message branch.
		if (!Utils.isNullOrEmpty(userChannels) && !(viewOnly && Utils.isNullOrEmpty(oldChannels))) {
			// The name column is 395 pixels (435 less 40), or 410 when fewer channels exist than
			// the list displays at once.
			int infoColWidth = ROW_WIDTH - 40;
			if(userChannels.size() < scrolledChannels.getMaxResultsDisplayed())
				infoColWidth += 15;
				
			//Sort channel list
			Collections.sort(userChannels, comparator);
			for (final Group ch : userChannels) {
				final Integer rowKey = ch.getId();
				// In view-only mode only the channels the snippet was opened with get a row.
				if(viewOnly && !oldChannels.contains(rowKey))
					continue;
				final Composite rowCompo = scrolledChannels.addRow(rowKey.toString());
				
				if(!viewOnly)
					rowCompo.setCursor(SWTUIUtilities.handCursor);
				// Captured before any highlighting so that a deselect can restore the row's
				// default background.
				final Color normalBck = rowCompo.getBackground();
				
				final Label imgChannel = new Label(rowCompo, SWT.NONE);
				if(channelIcon == null)
					channelIcon = parentWindow.getPluginImage("channel.png");
				imgChannel.setImage(channelIcon);
				imgChannel.setBackground(SWTUIUtilities.WHITE);
				imgChannel.setBounds(5, 0, 30, 30);
				
				// Content
				final Label lblChannelName = new Label(rowCompo, SWT.NONE);
				lblChannelName.setBounds(35, 0, infoColWidth, 30);
				lblChannelName.setFont(SWTUIUtilities.LARGEST_TEXT);
				lblChannelName.setBackground(SWTUIUtilities.WHITE);	
				lblChannelName.setText(ch.getName());
				
				if(!viewOnly) {

					
					/* ***********************
					 * 
					 * 	    Behaviour
					 * 
					 * ***********************/
					// on mouse down toggle the channel selection
					MouseAdapter clickManager = new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {

							// remove(rowKey) is given the Integer object, so it removes by value
							// and not by index; the row is then repainted in the normal or
							// highlight colour.
							if(channels.contains(rowKey)) {
								channels.remove(rowKey);
								setBck(rowCompo, imgChannel, lblChannelName, normalBck);
								
							} else {
								channels.add(rowKey);
								setBck(rowCompo, imgChannel, lblChannelName, enlighten);
							}
						}
					};
					// The same listener goes on the row and on both child labels, since a click on
					// a label is delivered to the label and not to its parent composite.
					rowCompo.addMouseListener(clickManager);
					imgChannel.addMouseListener(clickManager);
					lblChannelName.addMouseListener(clickManager);
				}
				
				// Initial colouring follows the preselection; a snippet already on channel 7 opens
				// with that row highlighted.
				if(channels.contains(rowKey)) {
					setBck(rowCompo, imgChannel, lblChannelName, enlighten);
				} else {
					setBck(rowCompo, imgChannel, lblChannelName, normalBck);
				}
			}
		} else {
			String msg = null;
			// The link stays empty in view-only mode, so the message carries no target.
			String link = "";
			if(viewOnly) {
				msg = "This snippet has not yet been published on any channel";
			} else {
				link = WebConnector.getServerPath() + "Channel/Channels";
				msg = "Ehi, you haven't yet subscribed to any channel! Do it now <a href=\"" + link + "\">here</a>!!";
			}
			
			scrolledChannels.displayMessage(
				msg,
				SWTUIUtilities.LBL_TEXT,
				SWTUIUtilities.WHITE,
				link
			);
		}
		
		// Progress bar and error label share one spot under the pinned control; moveAbove(null)
		// raises each to the top of the drawing order so it overlays the list when visible.
		progressBar = new ProgressBar(container, SWT.INDETERMINATE);
		FormData fd_progressBar = new FormData(itemWidth, 20);
		fd_progressBar.left = new FormAttachment(0, 10);
		fd_progressBar.top = new FormAttachment(ctrlToPin, 10);
		progressBar.setLayoutData(fd_progressBar);
		progressBar.setVisible(false);
		progressBar.moveAbove(null);
		
		errorMsgLabel = new Label(container, SWT.NONE);
		errorMsgLabel.setAlignment(SWT.CENTER);
		errorMsgLabel.setForeground(SWTUIUtilities.RED);
		
		FormData fd_errorMsgLabel = new FormData(itemWidth, 20);
		fd_errorMsgLabel.left = new FormAttachment(0, 10);
		fd_errorMsgLabel.top = new FormAttachment(ctrlToPin, 10);
		errorMsgLabel.setLayoutData(fd_errorMsgLabel);
		errorMsgLabel.setBackground(SWTUIUtilities.WHITE);
		errorMsgLabel.moveAbove(null);
		// Runs only after errorMsgLabel exists, and starts the dialog with no error shown.
		setErrorMessage(null);
		
		scrolledChannels.layout();

		return container;

	}

	/**
	 * Paints row, icon and name together so the highlight covers the whole row.
	 */
	private void setBck(Composite rowCompo, Label imgChannel, Label lblChannelName, Color bck) {
		rowCompo.setBackground(bck);
		imgChannel.setBackground(bck);
		lblChannelName.setBackground(bck);
		
	}

	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(SWTUIUtilities.WHITE);
		// In view-only mode no Publish button is created.
		if(!viewOnly)
			createS2CButton(parent, "Publish", "publishSnippet.jpg");
	}

	protected Point getInitialSize() {
		return new Point(500, 520);
	}

	private void saveInput() {
	}

	@Override
	protected void doAction() {

		saveInput();
		setErrorMessage(null);
		// Cleared here and set to true only in the success callback, just before okPressed.
		closeDialog = false;

		if (isValidInput()) {
			
			// Publishing requires a logged-in user; otherwise the error is shown and no thread
			// starts.
			if(BaseWS.getCurrentUser() == null) {
				setErrorMessage("Please login into the system and then retry.");
				return;
			}
			
			progressBar.setVisible(true);
			// the worker publishes the channels chosen now; later clicks change only the rows
			final List<Integer> chosenChannels = new ArrayList<Integer>(channels);
			
			// The web-service calls run on a new thread, and every widget update returns to the UI
			// thread through asyncExec.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					/* ***************************
					 * 
					 * 	Delete removed channels!
					 * 
					 * ***************************/
					if(oldChannels != null) {
						// Deselected channels are removed first, for each snippet involved. Delete
						// results are ignored, so a failed delete leaves addResult unchanged.
						for (int oldCh : oldChannels) {
							if (!chosenChannels.contains(oldCh)) {
								if (severalSnippetsToPublish) {
									for (Snippet snipToPublish : snippetsToBulkPublish) {
										snipRepo.deleteSnippetProperty(snipToPublish.getId(), DefaultProperty.Channel, oldCh + "");
									}
								} else {
									snipRepo.deleteSnippetProperty(snippetID, DefaultProperty.Channel, oldCh + "");
								}
							}
						}
					}

					boolean addResult = true;
					String errMsg = "";
					int publishedSnippets = 0;
					// A non-empty selection publishes each snippet to all chosen channels and
					// counts successes; three snippets with one failure give publishedSnippets 2
					// and addResult false.
					if (!Utils.isNullOrEmpty(chosenChannels)) { // Publish snippet
						if (severalSnippetsToPublish) {
							for (Snippet snipToPublish : snippetsToBulkPublish) {
								if (snipRepo.publishSnippet(snipToPublish.getId(), chosenChannels)) {
									publishedSnippets += 1;
								}
								else 
									addResult = false;
							}
						} else {
							addResult = snipRepo.publishSnippet(snippetID, chosenChannels);
						}
						errMsg = snipRepo.getLastErrorMessage();
					} else {
						// An empty selection sets the target group id to 0 and saves each snippet;
						// a save counts as a success only when it returns the snippet's own id.
						if (severalSnippetsToPublish) {
							for (Snippet snipToPublish : snippetsToBulkPublish) {
								snipToPublish.setTargetGroupID(0);
								long newSnipID = snipRepo.saveSnippet(snipToPublish);
								if (newSnipID == snipToPublish.getId())
									publishedSnippets += 1;
								else
									addResult = false;
							}					
						} else if (snipToPub != null) {
							snipToPub.setTargetGroupID(0);
							long newSnipID = snipRepo.saveSnippet(snipToPub);
							addResult = newSnipID == snipToPub.getId();
							errMsg = snipRepo.getLastErrorMessage();
						}
					}

					// Final copies so the UI-thread runnable can read the results.
					final boolean addOK = addResult;
					final String eventualErrorMessage = errMsg;
					final int numOfPubSnippets = publishedSnippets;
					SWTUIUtilities.asyncExec(new Runnable() {

						@Override
						public void run() {

							progressBar.setVisible(false);
							
							// On success the dialog closes through okPressed. On failure any
							// service message is logged, and the label shows the last error code's
							// text, prefixed in bulk mode by a count such as "Only 2 out of 3
							// snippets...".
							if(addOK) {
								setErrorMessage(null);
								closeDialog = true;
								okPressed();
							} else {
								if(!Utils.isNullOrEmpty(eventualErrorMessage))
										log.error(eventualErrorMessage);
								
								if (severalSnippetsToPublish) {
									setErrorMessage("Only " + numOfPubSnippets + " out of " + 
										snippetsToBulkPublish.size() + " snippets have been correctly published. The others failed for this reason:" +
										snipRepo.getLastErrorCode().getErrMsg());
								} else {
									setErrorMessage(snipRepo.getLastErrorCode().getErrMsg());
								}
							}
						}
					});
					
				}
			}).start();
		}
	}

	/**
	 * Always true, so doAction stops early only when no user is logged in.
	 */
	private boolean isValidInput() {
		return true;
	}

}
