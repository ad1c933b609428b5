/*
 * JUnit tests that open each dialog on a TestContainer window and drive it with synthetic SWT
 * events. Each test checks what reaches the snippet server started once for the class. Before
 * every test a fresh container is made and alice logs in, so each test starts signed in. Helpers
 * save snippets, find widgets by type and text, open the bulk upload on a temporary folder and
 * watch for confirmation popups. spinUntil keeps the event loop running while replies arrive
 * asynchronously.
 */
package com.mirafen.ui.swt;

import static com.mirafen.ui.swt.TestContainer.*;
import static org.junit.Assert.*;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.ShareOption;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.stubserver.SnippetServer;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SearchContext;
import com.mirafen.utils.SearchUtils;
import com.mirafen.utils.SitePathObservable;
import com.mirafen.utils.TempCookieMap;
import com.mirafen.utils.WebConnector;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the dialogs, run as the user runs them, against the stand-in server. */
public class DialogJobsTest {
	/**
	 * Shared by all tests; serverPath is what tests restore WebConnector to after pointing it
	 * elsewhere.
	 */
	private static SnippetServer server;
	private static String serverPath;
	private TestContainer main;
	/**
	 * Creates and looks up snippets directly, outside the dialogs, to set up and verify their
	 * effects.
	 */
	private final SnippetsWS snippets = new SnippetsWS();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server pick its port; the base path is rebuilt from getPort with a
		// trailing slash, which later assertions compare against.
		server = SnippetServer.start(0);
		serverPath = "http://localhost:" + server.getPort() + "/";
		WebConnector.setServerPath(serverPath);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newWindow() {
		// A new container per test, so credentials, login attempts and opened URLs don't carry
		// over.
		main = new TestContainer();
		new UserWS().loginUser("alice", "alice-pw");
	}

	/**
	 * Saves a Java snippet with a code line derived from the name and records the server's id on
	 * it, e.g. "Gadget alone" gets "int Gadget_alone = 1;".
	 */
	private Snippet saved(String name, int targetGroup) {
		Snippet s = new Snippet();
		s.setName(name);
		s.setDescr("Made by the test");
		s.setCode("int " + name.replace(' ', '_') + " = 1;");
		s.setTargetGroupID(targetGroup);
		s.setProperties(new ArrayList<SnippetProperty>(Arrays.asList(new SnippetProperty(DefaultProperty.Language, "Java"))));
		s.setId(snippets.saveSnippet(s));
		return s;
	}

	/**
	 * First Label whose text matches exactly; find fails the test when there is none.
	 */
	private static Label label(Shell shell, String text) {
		return find(shell, Label.class, l -> l.getText().equals(text));
	}

	@Test
	public void loginWrongThenRight() {
		// Starts logged out, with wrong stored credentials that the dialog copies into its fields.
		new UserWS().logout();
		main.credentials = new String[] { "alice", "nope", "", "false" };
		LoginDialog dialog = new LoginDialog(main);
		dialog.create();
		dialog.open();
		Shell shell = dialog.getShell();
		// Text fields in tree order: the first holds the user name, the second the password.
		List<Text> fields = findAll(shell, Text.class, t -> true);
		assertEquals("the stored credentials are filled in", "alice", fields.get(0).getText());
		assertEquals("nope", fields.get(1).getText());
		// Enter in the password field submits; the outcome reaches the container through
		// notifyLoginAttempt.
		keyUp(fields.get(1), SWT.CR);
		spinUntil(() -> main.loginAttempts.size() == 1);
		assertFalse(main.loginAttempts.get(0));
		assertTrue(find(shell, Label.class, l -> l.getText().startsWith("Cannot login into the system")).isVisible());

		// The second attempt goes through the LOGIN label; success closes the dialog and stores
		// credentials through saveCredentials.
		fields.get(1).setText("alice-pw");
		click(label(shell, "LOGIN"), 1);
		spinUntil(shell::isDisposed);
		assertEquals(Arrays.asList(false, true), main.loginAttempts);
		assertEquals("alice", main.credentials[0]);
		assertEquals("alice", BaseWS.getCurrentUser().getNickName());
		// the form built without a main window, as the two-argument constructor does
		new LoginComposite(main.shell, SWT.NONE).dispose();
	}

	@Test
	public void searchShowsRowsAndShowMore() throws Exception {
		// 24 saved gadgets: 23 match both "gadget" and "number", one matches only "gadget".
		for (int i = 0; i < 23; i++)
			saved("Gadget number " + i, 0);
		saved("Gadget alone", 0);
		SearchDialog dialog = new SearchDialog(main);
		dialog.create();
		dialog.open();
		Shell shell = dialog.getShell();
		// The search box is the Text inside the composite that holds the " Search Snippets" label.
		Text box = find(label(shell, " Search Snippets").getParent(), Text.class, t -> true);
		box.setText("gadget number");
		keyUp(box, SWT.CR);
		spinUntil(() -> !findAll(shell, StyledText.class, t -> t.getText().startsWith("Found")).isEmpty());
		StyledText pages = find(shell, StyledText.class, t -> t.getText().startsWith("Found"));
		// The first page holds 20 rows; the total also counts the partial match.
		assertEquals("Found 24 snippets: these are the first 20 ones (23 snippets matching all terms)", pages.getText());
		spinUntil(() -> findAll(shell, StyledText.class, t -> t.getText().startsWith("Gadget number")).size() == 20);
		Label more = label(shell, "SHOW MORE");
		assertTrue(more.getVisible());
		// Two clicks in a row: the second must not show the next page again, which the extra wait
		// below lets show.
		click(more, 1);
		click(more, 1);
		spinUntil(() -> findAll(shell, StyledText.class, t -> t.getText().startsWith("Gadget number")).size() == 23);
		// Gives a duplicate reply time to arrive before the count is checked again.
		spinFor(500);
		assertEquals("a second click before the reply shows the page once", 23,
				findAll(shell, StyledText.class, t -> t.getText().startsWith("Gadget number")).size());
		// All 24 results are on screen now, so SHOW MORE is hidden.
		assertFalse(more.getVisible());
		// on the second page too, the rows matching all terms light up in the stronger colour
		Control fullMatch = find(shell, StyledText.class, t -> t.getText().equals("Gadget number 22")).getParent();
		// MouseEnter is sent directly; the row background then tells a full match (ORANGE) from a
		// partial one (ORANGE_BRIGHT).
		fullMatch.notifyListeners(SWT.MouseEnter, new org.eclipse.swt.widgets.Event());
		assertEquals(SWTUIUtilities.ORANGE, fullMatch.getBackground());
		Control partialMatch = find(shell, StyledText.class, t -> t.getText().equals("Gadget alone")).getParent();
		partialMatch.notifyListeners(SWT.MouseEnter, new org.eclipse.swt.widgets.Event());
		assertEquals(SWTUIUtilities.ORANGE_BRIGHT, partialMatch.getBackground());

		// Escape closes the list of earlier searches
		box.setText("gadget");
		// Typing opens the earlier-searches list as a visible child shell of the dialog.
		keyUp(box, 'g');
		Shell suggestions = Arrays.stream(shell.getShells()).filter(Shell::isVisible).findFirst().get();
		keyUp(box, 27);
		assertFalse(suggestions.isVisible());

		// Binding port 0 and closing the socket again gives a local port with no listener, so the
		// next search cannot connect.
		try (ServerSocket free = new ServerSocket(0)) {
			WebConnector.setServerPath("http://localhost:" + free.getLocalPort());
		}
		try {
			// The failing search must show the COMMUNICATION_ERROR message; the finally block
			// restores the working server for the steps after it.
			keyUp(box, SWT.CR);
			spinUntil(() -> !findAll(shell, Label.class, l -> l.getText().equals(ErrorCodes.COMMUNICATION_ERROR.getErrMsg())).isEmpty());
		} finally {
			WebConnector.setServerPath(serverPath);
		}
		// the dialog closed while a search runs
		keyUp(box, SWT.CR);
		// The dialog closes right after a search starts; the 500 ms spin lets the reply arrive
		// after it is gone, and an exception raised then on the event loop fails the test.
		dialog.close();
		spinFor(500);
	}

	@Test
	public void newSnippetIsValidatedThenSaved() {
		// The initial code has a leading tab; the dialog shows it trimmed.
		AddSnippetDialog dialog = new AddSnippetDialog(main, "\tint answer = 42;", null, null);
		dialog.create();
		dialog.open();
		Shell shell = dialog.getShell();
		assertEquals("int answer = 42;", find(shell, StyledText.class, t -> true).getText());
		// Saving with no title must show the validation label and leave the dialog open.
		click(label(shell, "Save"), 1);
		spinUntil(() -> !findAll(shell, Label.class, l -> l.getText().startsWith("Please, give a title")).isEmpty());

		// Only multi-line Text fields: the first takes the title, the second the description.
		List<Text> fields = findAll(shell, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0);
		fields.get(0).setText("The answer to everything");
		fields.get(1).setText("Holds the answer");
		click(label(shell, "Save"), 1);
		spinUntil(shell::isDisposed);
		// Found by search, not by id; the OS property must have been filled from Utils.getOS.
		Snippet found = snippets.getSnippetsForSearch("(answer to everything)", 5, 0).list.get(0);
		assertEquals("int answer = 42;", found.getCode());
		assertEquals(com.mirafen.utils.Utils.getOS(), found.getPropertyValue("OS"));
	}

	@Test
	public void othersSnippetIsReadOnlyAndCopied() {
		// A snippet already on the server from another user, opened by alice: a view-only dialog
		// with no Save label.
		Snippet bobs = snippets.getSnippetsForSearch("(Read a text file)", 5, 0).list.get(0);
		AddSnippetDialog dialog = new AddSnippetDialog(main, "", null, bobs);
		dialog.create();
		dialog.open();
		Shell shell = dialog.getShell();
		assertEquals("View Snippet", shell.getText());
		assertTrue(findAll(shell, Label.class, l -> l.getText().equals("Save")).isEmpty());
		assertTrue(find(shell, Text.class, t -> t.getText().startsWith("Original Source: bob")).isVisible());
		int bob = bobs.getCreatorID();
		// FocusOut on the name field must leave creatorID on the passed object unchanged.
		find(shell, Text.class, t -> t.getText().equals(bobs.getName())).notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
		assertEquals("looking at it leaves its creator", bob, bobs.getCreatorID());
		// COPY CODE puts the code on the system clipboard and records a CopyAction entry keyed by
		// the snippet id.
		click(label(shell, " COPY CODE "), 1);
		assertEquals(bobs.getCode(), new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance()));
		assertTrue(TempCookieMap.containsEntry(TempCookieMap.TempCookieEntry.CopyAction, bobs.getId() + ""));
		dialog.close();

		saved("Mine to edit", 101);
		// Alice's own snippet, looked up by search, opens titled "Edit snippet".
		AddSnippetDialog own = new AddSnippetDialog(main, "", null, snippets.getSnippetsForSearch("(Mine to edit)", 5, 0).list.get(0));
		own.create();
		own.open();
		assertEquals("Edit snippet", own.getShell().getText());
		own.close();
	}

	@Test
	public void findAndReplaceInTheCode() {
		AddSnippetDialog dialog = new AddSnippetDialog(main, "foo(); foo();", null, null);
		dialog.create();
		dialog.open();
		StyledText code = find(dialog.getShell(), StyledText.class, t -> true);
		// Selects "foo" (0 to 3) and right-clicks; the "Find and Replace" shell is then looked for
		// among the main shell's children.
		code.setSelection(0, 3);
		click(code, 3);
		Shell replace = null;
		for (Shell s : main.shell.getShells())
			if (s.getText().equals("Find and Replace"))
				replace = s;
		// The second Text of the replace shell is the replacement; if no shell had that title,
		// replace is still null and the test fails here.
		Text with = findAll(replace, Text.class, t -> true).get(1);
		with.setText("bar");
		keyUp(with, 'r');
		// a mouse click and the keyboard alike select the button
		find(replace, Button.class, b -> b.getText().equals("Replace")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// One Replace selection replaces both occurrences.
		assertEquals("bar(); bar();", code.getText());
		dialog.close();
	}

	@Test
	public void publishOnAChannel() {
		Snippet s = saved("To be published", 101);
		PublishDialog dialog = new PublishDialog(main, s, false);
		dialog.create();
		dialog.open();
		Shell shell = dialog.getShell();
		// Clicking a channel label selects it; Publish sends and closes the dialog.
		click(label(shell, "Java tips"), 1);
		click(label(shell, "Publish"), 1);
		spinUntil(shell::isDisposed);
		// The query checks that the snippet is now under channel 301, the one the "Java tips"
		// label selected.
		Snippet found = snippets.getSnippetsForSearch("(Channel=301) AND (To be published)", 5, 0).list.get(0);
		assertEquals(Arrays.asList(301), found.getChannels());

		// Two snippets published in one go; totNum must count both under channel 302.
		PublishDialog several = new PublishDialog(main, Arrays.asList(saved("First of two", 101), saved("Second of two", 101)), false, "Both");
		several.create();
		several.open();
		click(label(several.getShell(), "Algorithms"), 1);
		click(label(several.getShell(), "Publish"), 1);
		spinUntil(several.getShell()::isDisposed);
		assertEquals(2, snippets.getSnippetsForSearch("(Channel=302) AND (of two)", 5, 0).totNum);

		// a channel the user isn't subscribed to is still listed, read-only
		Snippet carols = snippets.getSnippetsForSearch("(Fetch JSON)", 5, 0).list.get(0);
		// With true the dialog only shows the channels: it has another title and no Publish label.
		PublishDialog view = new PublishDialog(main, carols, true);
		view.create();
		view.open();
		assertEquals("Channels of the snippet", view.getShell().getText());
		assertTrue(label(view.getShell(), "Web").isVisible());
		assertTrue(findAll(view.getShell(), Label.class, l -> l.getText().equals("Publish")).isEmpty());
		view.close();
	}

	/** Opens the bulk upload with the snippets of a new folder, as the folder chooser hands it on. */
	private BulkUploadDialog bulkUpload(String source, int snippets) throws Exception {
		// A new temporary directory holding one Util.java with the given source.
		File dir = Files.createTempDirectory("bulk").toFile();
		Files.writeString(new File(dir, "Util.java").toPath(), source);
		BulkUploadDialog dialog = new BulkUploadDialog(main);
		dialog.create();
		dialog.open();
		// populateSnippets is private, so it is invoked by reflection on the dialog's
		// BulkUploadComposite.
		Method populate = BulkUploadComposite.class.getDeclaredMethod("populateSnippets", List.class);
		populate.setAccessible(true);
		populate.invoke(find(dialog.getShell(), BulkUploadComposite.class, c -> true), Arrays.asList(dir.listFiles()));
		// Waits for a Label showing the expected count, e.g. "2" when two of three methods carry
		// doc comments.
		spinUntil(() -> !findAll(dialog.getShell(), Label.class, l -> l.getText().equals("" + snippets)).isEmpty());
		return dialog;
	}

	/** Closes the next popup message with its OK button, or else with the window's close button, and gives its text. */
	private static List<String> closeNextPopup(boolean ok) {
		// Filled on the UI thread by the timer; callers poll it with spinUntil.
		List<String> popups = new ArrayList<String>();
		// Re-arms itself every 100 ms until a child shell holds a Text containing "saved"; it
		// handles only that first one, then stops.
		Runnable closePopup = new Runnable() {
			public void run() {
				for (Shell s : Display.getDefault().getShells())
					for (Shell child : s.getShells())
						for (Text t : findAll(child, Text.class, t -> t.getText().contains("saved"))) {
							popups.add(t.getText());
							if (ok) {
								find(child, Button.class, b -> b.getText().equals("OK")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
							} else {
								child.close();
								// an owner shell still there keeps showMsg waiting: noted, and let go
								Display.getDefault().timerExec(300, () -> {
									// popups.add always returns true here, so the && only ties the
									// note and the dispose together.
									if (!s.isDisposed() && popups.add("owner left"))
										s.dispose();
								});
							}
							return;
						}
				Display.getDefault().timerExec(100, this);
			}
		};
		Display.getDefault().timerExec(100, closePopup);
		return popups;
	}

	@Test
	public void bulkUploadAFolderAndSendAll() throws Exception {
		// Three methods, but only twice and half have doc comments, so two snippets are expected.
		BulkUploadDialog dialog = bulkUpload("class Util {\n  /** Doubles. */\n  static int twice(int a) { return 2 * a; }\n"
				+ "  /** Halves. */\n  static int half(int a) { return a / 2; }\n  int no() { return 0; }\n}\n", 2);
		// the side bar collapsed, the window resized, the bar back
		Field iconize = BulkUploadComposite.class.getDeclaredField("lblIconize");
		iconize.setAccessible(true);
		BulkUploadComposite bulk = find(dialog.getShell(), BulkUploadComposite.class, c -> true);
		click((Label) iconize.get(bulk), 1);
		dialog.getShell().setSize(dialog.getShell().getSize().x + 20, dialog.getShell().getSize().y);
		click((Label) iconize.get(bulk), 1);
		// A missing image path yields null rather than an exception.
		assertNull(SWTUIUtilities.getImageFromPackagePath("/com/mirafen/ui/swt/images/none.png"));

		// Armed before the click, so the timer is already running to press OK on the popup that
		// Send all brings up.
		List<String> popups = closeNextPopup(true);
		find(dialog.getShell(), Button.class, b -> b.getText().equals("Send all")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		spinUntil(() -> !popups.isEmpty());
		assertEquals("2 snippets have been correctly saved.", popups.get(0));
		// Both documented methods are found among the user's own snippets by their doc text.
		assertEquals(2, SearchUtils.callRemoteSearch(SearchContext.My_Own, null, "Doubles Halves", 0, 10).totNum);
		dialog.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bulkUploadOverwriteAllNextDiscardAndSendOne() throws Exception {
		BulkUploadDialog dialog = bulkUpload("class Util {\n  /** Adds one. */\n  static int inc(int a) { return a + 1; }\n"
				+ "  /** Takes one. */\n  static int dec(int a) { return a - 1; }\n  /** Negates. */\n  static int neg(int a) { return -a; }\n}\n", 3);
		Shell shell = dialog.getShell();
		// The composite around the "APPLY TO ALL SNIPPETS:" label holds the shared tag field and
		// group combo.
		Composite applyToAll = label(shell, "APPLY TO ALL SNIPPETS:").getParent();
		// A quoted phrase stays one tag: the sent snippet later has "counter" and "one step".
		find(applyToAll, Text.class, t -> true).setText("counter \"one step\"");
		// No group selected, so Overwrite all must make every snippet Private, checked in the
		// private snippetList map.
		find(applyToAll, Combo.class, c -> true).deselectAll();
		find(shell, Button.class, b -> b.getText().equals("Overwrite all")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		Field list = BulkUploadComposite.class.getDeclaredField("snippetList");
		list.setAccessible(true);
		for (Snippet s : ((java.util.Map<String, Snippet>) list.get(find(shell, BulkUploadComposite.class, c -> true))).values())
			assertEquals("no group chosen: the personal one", ShareOption.Private, s.getVisib());
		// Moves to the second snippet (dec) and discards it, so the count drops from 3 to 2 and
		// "Takes one" is never saved.
		click(find(shell, Label.class, l -> "Go to the next snippet".equals(l.getToolTipText())), 1);
		spinUntil(() -> find(shell, Text.class, t -> true).getText().startsWith("static int dec"));
		click(find(shell, Label.class, l -> "Discard this snippet".equals(l.getToolTipText())), 1);
		spinUntil(() -> !findAll(shell, Label.class, l -> l.getText().equals("2")).isEmpty());

		// false closes the popup through its window instead of OK.
		List<String> popups = closeNextPopup(false);
		click(find(shell, Label.class, l -> l.getToolTipText() != null && l.getToolTipText().startsWith("Save and send")), 1);
		spinUntil(() -> !popups.isEmpty());
		assertEquals("Snippet static int neg(int a) saved!", popups.get(0));
		spinUntil(() -> findAll(shell, Label.class, l -> l.getText().equals("1")).size() == 2);
		Snippet sent = snippets.getSnippetsForSearch("(Context=My_Own) AND (Negates)", 5, 0).list.get(0);
		assertEquals(Arrays.asList("counter", "one step"), sent.getTags());
		// 400 ms outlasts the 300 ms owner check in closeNextPopup, so an "owner left" entry would
		// already be in popups.
		spinFor(400);
		assertEquals("closed by its window's button, the popup goes with its owner", 1, popups.size());
		assertEquals(0, snippets.getSnippetsForSearch("(\"Takes one\")", 5, 0).totNum);
		dialog.close();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void serverUrlChangeRefusedThenAccepted() throws Exception {
		// Collects each argument SitePathObservable sends; only the accepted change should arrive.
		List<Object> heard = new ArrayList<Object>();
		java.util.Observer observer = (o, arg) -> heard.add(arg);
		SitePathObservable.get().addObserver(observer);
		int closedPort;
		// A port that was just free and now has no listener, used for the refused URL.
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		AboutDialog dialog = new AboutDialog(main);
		dialog.create();
		dialog.open();
		Shell shell = dialog.getShell();
		try {
			Text url = find(shell, Text.class, t -> t.getText().equals(serverPath));
			click(label(shell, "CHANGE"), 1);
			url.setText("http://localhost:" + closedPort);
			click(label(shell, "UPDATE"), 1);
			// An unreachable server is refused: the error label shows and WebConnector keeps
			// serverPath.
			assertTrue(find(shell, Label.class, l -> l.getText().startsWith("Cannot connect to the given server")).isVisible());
			assertEquals(serverPath, WebConnector.getServerPath());

			String other = "http://127.0.0.1:" + server.getPort();
			url.setText(other);
			click(label(shell, "UPDATE"), 1);
			assertEquals(other + "/", WebConnector.getServerPath());
			assertEquals(other + "/", main.customSitePath);
			assertEquals(Arrays.asList((Object) (other + "/")), heard);
			// The change leaves alice logged in.
			assertEquals("alice", BaseWS.getCurrentUser().getNickName());
		} finally {
			// Runs even when an assertion fails, so later tests see the original server and no
			// extra observer.
			SitePathObservable.get().deleteObserver(observer);
			WebConnector.setServerPath(serverPath);
			dialog.close();
		}
	}
}
