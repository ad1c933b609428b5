package com.mirafen.plugin.provider;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPage;

/**
 * This class manages search in the snippet repository.
 * It is a base class for all specific language modules.
 */
public abstract class S2CCompletionProposalComputer
{
	/** A logger used to print out some debug information */
	protected static Logger log = Logger.getLogger(S2CCompletionProposalComputer.class);

	/** A singleton instance with the interface towards MiraFen */
	private static SnippetsWS s_snipRepo = new SnippetsWS();
	/**
	 * Shared instance that turns a snippet's code into the text to insert, for the given language
	 * and indentation.
	 */
	private static PropertiesWS s_propRepo = new PropertiesWS();

	/** The maximum number of results retrieved at a time */
	private static final int MAX_RESULTS_RETRIEVED = 10;

	/** The sequence that triggers a search for the specified snippet */
	private static String TRIGGER_ESCAPE_SEQ = "///";
	/**
	 * Length of the trigger (3), used to skip past it when cutting out the search text.
	 */
	private static final int TRIGGER_ESCAPE_SEQ_LEN = TRIGGER_ESCAPE_SEQ.length();

	/** The latest error occurred during communication with MiraFen Web Server */
	private static ErrorCodes apiSearchError = ErrorCodes.OK;

	/**
	 * Reads the code assist timeout system property (default 5000 ms) minus 100 ms, e.g. 4900 ms.
	 * It is both how long to wait for results and the cutoff for delivering them.
	 */
	private static final long JAVA_CODE_ASSIST_TIMEOUT = Long.getLong("org.eclipse.jdt.ui.codeAssistTimeout", 5000) - 100;

	/** The activation code passed by the builtin framework. Not used at the moment */
	public void sessionStarted()
	{
	}

	/** The deactivation code passed by the builtin framework. Not used at the moment */
	public void sessionEnded()
	{
	}

	/** This is the methot that starts the actual search to MiraFen */
	protected List<ICompletionProposal> getCompletionProposals(int curCharPos, IDocument doc)
	{
		//For performance statistics
		long startTime = System.nanoTime();

		// Every exit returns a list, never null, so callers can iterate the result directly.
		if(doc == null)
			return Collections.emptyList();

		//Retrieve the text before the cursor
		String textInLineBeforeCursor = "";
		int curCharPosRelativeToLine = 0;
		try
		{
			int line = doc.getLineOfOffset(curCharPos);
			int firstCharPos = doc.getLineOffset(line);
			// A cursor at column 0 has nothing before it to search.
			if(curCharPos <= firstCharPos)//There is no text before the cursor
				return Collections.emptyList();
			curCharPosRelativeToLine = curCharPos - firstCharPos;
			// Only text left of the cursor is used. Anything typed after the cursor on the same
			// line is ignored.
			textInLineBeforeCursor = doc.get(firstCharPos, curCharPosRelativeToLine);//get the line up to the cursor (no chars on right)
		}
		catch (BadLocationException e)
		{
			return Collections.emptyList();
		}
		long afterTextBeforeCursor = System.nanoTime();//performance stats below

		//Check if the text before the cursor contains the trigger escape sequence
		if(Utils.isNullOrEmpty(textInLineBeforeCursor))
			return Collections.emptyList();
		// Only the first "///" on the line counts. For "  ///sort list" the trigger is at 2 and
		// the search text is "sort list".
		int posOfTrigger = textInLineBeforeCursor.indexOf(TRIGGER_ESCAPE_SEQ);
		if(posOfTrigger < 0)
			return Collections.emptyList();

		//Finally get the search text 
		String searchText = textInLineBeforeCursor.substring(posOfTrigger + TRIGGER_ESCAPE_SEQ_LEN, curCharPosRelativeToLine);
		// A bare trigger with nothing typed after it gives no proposals.
		if(Utils.isNullOrEmpty(searchText))
			return Collections.emptyList();

		//Get the text line before the trigger sequence; keep it only if it is blank (indentation)
		String textInLineBeforeEscapeSeq = textInLineBeforeCursor.substring(0, posOfTrigger);
		// Only pure whitespace before the trigger is passed on as indentation. If code precedes
		// it, no indentation is used.
		if(!textInLineBeforeEscapeSeq.trim().isEmpty())
			textInLineBeforeEscapeSeq = "";

		//Performance statistics
		long beforeGuessingLang = System.nanoTime();

		//Restrict the search to the current language
		IWorkbenchPage activePage = S2CPluginUtilities.getActivePage();
		String lang = "";
		// With no active page, or no language guessed, the plain text is searched across all
		// languages.
		if (activePage != null)
		{
			IFile file = S2CPluginUtilities.getActiveFile(activePage);
			lang = S2CPluginUtilities.get().guessLanguage(file);
			if (!Utils.isNullOrEmpty(lang))
			{
				// The query becomes "(" + language property + "=" + lang + ") AND (" + typed text
				// + ")".
				searchText = "("
						+ DefaultProperty.Language
						+ "=" + lang + ") AND (" + searchText + ")";
			}
		}

		//Performance statistics
		long beforeSearch = System.nanoTime();

		//Timer that avoids to block java infrastructure beyond the timeout
		Timer t = new Timer();
		// Final copies so the anonymous TimerTask below can capture them.
		final String search = searchText;
		final String language = lang;
		final int currentChar = curCharPos;
		final int triggerChar = curCharPos - curCharPosRelativeToLine + posOfTrigger;
		final String inlinetext = textInLineBeforeEscapeSeq;
		// The search runs on a Timer thread after 1 ms, so this thread can give up waiting at the
		// timeout. The timer is cancelled once its task runs, so its thread ends with it.
		t.schedule(new TimerTask()
		{
			public void run()
			{
				t.cancel();
				long start = System.currentTimeMillis();
				List<ICompletionProposal> props = getProposals(search, currentChar, triggerChar, language, inlinetext);
				long end = System.currentTimeMillis();
				// Results that took longer than the timeout are dropped, so a late answer is not
				// left in the queue for a later request to take.
				if(end-start < JAVA_CODE_ASSIST_TIMEOUT)
					proposalsQueue.add(props);
			}
		}, 1);
		
		List<ICompletionProposal> proposals = null;
		try
		{
			// Waits at most the timeout. Returns null if nothing arrived.
			proposals = proposalsQueue.poll(JAVA_CODE_ASSIST_TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			return new ArrayList<ICompletionProposal>();
		}

		//Some statistics to check the correct functioning performance
		long afterSearch = System.nanoTime();
		// Durations are nanoseconds divided by 1000, i.e. microseconds.
		log.info("String in cur line:" + (afterTextBeforeCursor - startTime) / 1000 + ";"
				+ "other line props:" + (beforeGuessingLang - afterTextBeforeCursor) / 1000 + ";" + "guess lang:"
				+ (beforeSearch - beforeGuessingLang) / 1000 + ";"+ "search:" + (afterSearch - beforeSearch) / 1000);
		
		// A timed-out search yields an empty list.
		if (proposals == null)
			return new ArrayList<ICompletionProposal>();
		return proposals;
	}

	/** The queue containing the list of MiraFen proposals */
	private ArrayBlockingQueue<List<ICompletionProposal>> proposalsQueue = new ArrayBlockingQueue<List<ICompletionProposal>>(200);
	
	/** Searches snippets on repository and converts them to completion proposals */
	private static List<ICompletionProposal> getProposals(String searchText, int curCharPos, int triggerPos, String lang, String textInLineBeforeEscapeSeq)
	{
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();

		long startTime = System.currentTimeMillis();
		// First page (index 0), at most MAX_RESULTS_RETRIEVED snippets.
		BaseWS.PaginatedList<Snippet> searchRes = s_snipRepo.getSnippetsForSearch(searchText, MAX_RESULTS_RETRIEVED, 0);
		long endSearch = System.currentTimeMillis();

		// Reset before each search, so getErrorMessage reflects only the latest one.
		apiSearchError = ErrorCodes.OK;
		if (searchRes != null && !Utils.isNullOrEmpty(searchRes.list))
		{
			// Header entry listed first. It has an empty replacement and zero length, so choosing
			// it inserts nothing.
			CompletionProposal emptyProp = new CompletionProposal("", curCharPos, 0, 0, null, "  Select a snippet from MiraFen", null, "");
			proposals.add(emptyProp);
			for (Snippet snip : searchRes.list)
			{
				String code = s_propRepo.getCodeToCopy(snip.getId(), snip.getCode(), lang, textInLineBeforeEscapeSeq);
				Image img = S2CPluginUtilities.get().getImageOfUser(snip.getCreatorID(), 16, snip.getCreatorImageNum());
				// Replaces the typed "///" text, from the trigger to the cursor, with the code. The
				// caret ends after the inserted code (code.length()).
				S2CCompletionProposal prop = new S2CCompletionProposal(code, triggerPos, curCharPos - triggerPos, code.length(), img, snip.getName(), null,getDescrForIntelliSense(snip), snip.getId());
				proposals.add(prop);
			}
		}
		else
			apiSearchError = s_snipRepo.getLastErrorCode();
		
		log.info("search time :" + (endSearch - startTime));
		return proposals;
	}

	/** Computes the string to display in the log unfolded for the MiraFen proposal */
	private static String getDescrForIntelliSense(Snippet s)
	{
		// Builds a bold description, then up to 15 code lines in a monospace block.
		String descr = s.getDescr();

		//Append description to the begin of code
		StringBuilder res = new StringBuilder();
		if (!Utils.isNullOrEmpty(descr))
			res.append("<b>" + escapeHtml(descr) + "</b><br/><br/>");

		String[] codeLines = Utils.splitByLines(s.getCode());
		if (codeLines != null)
		{
			res.append("<div style='font-family:Courier New'>");
			// With 20 lines, 15 are shown followed by "...". Exactly 15 lines are all shown, without "...".
			for (int i = 0; i < 15 && i < codeLines.length; ++i)
				res.append(escapeHtml(codeLines[i])).append("<br/>");
			if (codeLines.length > 15)
				res.append("...");
			res.append("</div>");
		}
		
		return res.toString();
	}

	/** Encodes plain text so that it is displayed literally inside HTML */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return "";
		// "&" is replaced first so the entities added by later replacements are not escaped again.
		// For example, "a<b" becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** Computes the string to display in the log bottom for the current search state */
	public String getErrorMessage()
	{
		// Reports the last search of any instance, since apiSearchError is static. OK and any
		// other code give an empty string.
		switch (apiSearchError)
		{
			case FAIL:
			case UNKNOWN:
				return "An error occurred while retrieving information from MiraFen remote host. Please retry in a while!";

			case COMMUNICATION_ERROR:
			case TIMEOUT:
				return "Cannot retrieve information from MiraFen remote host. Please check your network connection!";

			default:
				return "";
		}
	}
	
	/**
	 * A completion proposal that also keeps the snippet ID, so applying it can report the copy and
	 * use.
	 */
	private static class S2CCompletionProposal implements ICompletionProposal
	{
		/** The ID of the snippet this proposal refers to */
		long snippetID;

		/**
		 * The string to be displayed in the completion proposal popup.
		 */
		private String fDisplayString;

		/**
		 * The replacement string.
		 */
		private String fReplacementString;

		/**
		 * The replacement offset.
		 */
		private int fReplacementOffset;

		/**
		 * The replacement length.
		 */
		private int fReplacementLength;

		/**
		 * The cursor position after this proposal has been applied.
		 */
		private int fCursorPosition;

		/**
		 * The image to be displayed in the completion proposal popup.
		 */
		private Image fImage;

		/**
		 * The context information of this proposal.
		 */
		private IContextInformation fContextInformation;

		/**
		 * The additional info of this proposal.
		 */
		private String fAdditionalProposalInfo;

		/**
		 * Creates a new completion proposal. All fields are initialized based on the provided information.
		 *
		 * @param replacementString
		 *            the actual string to be inserted into the document
		 * @param replacementOffset
		 *            the offset of the text to be replaced
		 * @param replacementLength
		 *            the length of the text to be replaced
		 * @param cursorPosition
		 *            the position of the cursor following the insert relative to replacementOffset
		 * @param image
		 *            the image to display for this proposal
		 * @param displayString
		 *            the string to be displayed for the completion proposal
		 * @param contextInformation
		 *            the context information associated with this proposal
		 * @param additionalProposalInfo
		 *            the additional information associated with this proposal
		 */
		public S2CCompletionProposal(String replacementString, int replacementOffset, int replacementLength, int cursorPosition, Image image, String displayString,
			IContextInformation contextInformation, String additionalProposalInfo, long snippetID)
		{
			// Preconditions: a non-null replacement and non-negative offset, length and cursor.
			// Assert throws when one fails.
			Assert.isNotNull(replacementString);
			Assert.isTrue(replacementOffset >= 0);
			Assert.isTrue(replacementLength >= 0);
			Assert.isTrue(cursorPosition >= 0);
			
			this.snippetID = snippetID;

			fReplacementString = replacementString;
			fReplacementOffset = replacementOffset;
			fReplacementLength = replacementLength;
			fCursorPosition = cursorPosition;
			fImage = image;
			fDisplayString = displayString;
			fContextInformation = contextInformation;
			fAdditionalProposalInfo = additionalProposalInfo;
		}

		/*
		 * @see ICompletionProposal#apply(Document)
		 */
		@Override
		public void apply(IDocument document)
		{
			try
			{
				document.replace(fReplacementOffset, fReplacementLength, fReplacementString);
			}
			catch (BadLocationException e)
			{
				// If the range is rejected, nothing is inserted and no copy or use is recorded.
				return;
			}
			// Reporting runs on a timer thread 10 ms later, so the web calls do not block the
			// editor; the timer ends with its one task.
			Timer storeCopyTimer = new Timer();
			storeCopyTimer.schedule(new TimerTask()
			{
				public void run()
				{
					storeCopyTimer.cancel();
					SnippetsWS snipRepo = new SnippetsWS();
					snipRepo.storeCopyAction(snippetID);
					snipRepo.storeUseAction(snippetID);
				}
			}, 10);

		}

		/**
		 * get selection
		 *
		 * @param document
		 *            IDocument
		 * @return Point
		 */
		@Override
		public Point getSelection(IDocument document)
		{
			// Places the caret at offset plus cursor position, with no selection.
			return new Point(fReplacementOffset + fCursorPosition, 0);
		}

		/*
		 * @see ICompletionProposal#getContextInformation()
		 */
		@Override
		public IContextInformation getContextInformation()
		{
			return fContextInformation;
		}

		/*
		 * @see ICompletionProposal#getImage()
		 */
		@Override
		public Image getImage()
		{
			return fImage;
		}

		/*
		 * @see ICompletionProposal#getDisplayString()
		 */
		@Override
		public String getDisplayString()
		{
			// Falls back to the replacement text when no display string was given.
			if (fDisplayString != null)
				return fDisplayString;
			return fReplacementString;
		}

		/*
		 * @see ICompletionProposal#getAdditionalProposalInfo()
		 */
		@Override
		public String getAdditionalProposalInfo()
		{
			return fAdditionalProposalInfo;
		}
	}
}
