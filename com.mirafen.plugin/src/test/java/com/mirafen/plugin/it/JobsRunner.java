/*
 * Drives an end-to-end check from the workbench's early-startup hook. It waits for the plug-in to
 * bring back a logged-in user, then records the session state and both stored passwords. It runs
 * the Java completion computer on a generated file, executes the logout command and records state
 * and storage again. Every workbench access goes through display.syncExec, since earlyStartup is
 * called off the UI thread, and each syncExec blocks until done. Whatever happens, the collected
 * values or an "error" entry are written to it-results.properties and the workbench is closed
 * asynchronously.
 */
package com.mirafen.plugin.it;

import com.mirafen.plugin.provider.S2CCompletionProposalComputerJava;
import com.mirafen.plugin.provider.SessionSourceProvider;
import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.wsframework.BaseWS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.services.ISourceProviderService;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Runs the plug-in's own jobs inside the started Eclipse, writes what it saw to it-results.properties
 * in the workspace and closes the workbench.
 */
public class JobsRunner implements IStartup {
	/**
	 * Outcomes keyed by name; Properties keeps one value per key, so a later "error" replaces an
	 * earlier one.
	 */
	private final Properties results = new Properties();
	/**
	 * Set on the UI thread in the first syncExec to the first open workbench window, and read by
	 * every later UI-thread step.
	 */
	private IWorkbenchWindow window;

	@Override
	public void earlyStartup() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		try {
			display.syncExec(() -> window = PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
			// the plug-in's start: the stored login comes back by itself
			for (int i = 0; i < 300 && BaseWS.getCurrentUser() == null; i++)
				sleep(200);
			// Fixed 1 s pause after the wait; the loop above gives up after 300 × 200 ms = 60 s,
			// and the run then continues with whatever user is current, possibly null.
			sleep(1000);
			// Read on the UI thread because sessionState looks up a workbench service through the
			// window.
			display.syncExec(() -> results.put("startState", sessionState()));
			results.put("startUser", String.valueOf(BaseWS.getCurrentUser()));
			// Value of "psw" in the configuration-scope node, "" when absent; it is recorded next
			// to the secure-storage password at index 1 of getCredentials.
			results.put("clearPassword", ConfigurationScope.INSTANCE.getNode("com.mirafen.prefs").get("psw", ""));
			results.put("securePassword", S2CPluginUtilities.get().getCredentials()[1]);
			display.syncExec(this::contentAssist);
			display.syncExec(() -> {
				try {
					// Logout goes through the handler service by command id; a failure is recorded
					// under "error" instead of ending the run.
					window.getService(IHandlerService.class).executeCommand(SessionSourceProvider.LOGOUT_COMMAND_ID, null);
				} catch (Exception e) {
					results.put("error", e.toString());
				}
			});
			// Gives the logout time to take effect before state, user and stored credentials are
			// read again.
			sleep(1000);
			display.syncExec(() -> results.put("logoutState", sessionState()));
			results.put("logoutUser", String.valueOf(BaseWS.getCurrentUser()));
			results.put("storedUser", S2CPluginUtilities.get().getCredentials()[0]);
			results.put("storedPassword", S2CPluginUtilities.get().getCredentials()[1]);
		} catch (Throwable t) {
			// Catches Throwable so that errors too reach the finally block and end up in the
			// results file.
			results.put("error", t.toString());
		} finally {
			// The file lands in the directory of the workspace instance location, taken from its
			// URL path.
			File file = new File(Platform.getInstanceLocation().getURL().getFile(), "it-results.properties");
			try (OutputStream out = new FileOutputStream(file)) {
				results.store(out, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// asyncExec so this startup thread isn't blocked by the close; editors close with save
			// set to false, so no save prompt holds up the workbench close.
			display.asyncExec(() -> {
				window.getActivePage().closeAllEditors(false);
				PlatformUI.getWorkbench().close();
			});
		}
	}

	/**
	 * Restores the interrupt flag instead of throwing, so an interrupted wait just ends early.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String sessionState() {
		// Casts the provider registered for SESSION_STATE to SessionSourceProvider; String.valueOf
		// turns a missing state into "null".
		SessionSourceProvider provider = (SessionSourceProvider) window.getService(ISourceProviderService.class)
				.getSourceProvider(SessionSourceProvider.SESSION_STATE);
		return String.valueOf(provider.getCurrentState().get(SessionSourceProvider.SESSION_STATE));
	}

	/** "///sort list" then content assist in a Java editor, and the chosen snippet inserted. */
	private void contentAssist() {
		try {
			// Records the categoryId of the registered JDT completion computer whose class
			// attribute names S2CCompletionProposalComputerJava.
			for (IConfigurationElement computer : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.jdt.ui.javaCompletionProposalComputer"))
				if (S2CCompletionProposalComputerJava.class.getName().equals(computer.getAttribute("class")))
					results.put("computer", computer.getAttribute("categoryId"));
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("assist");
			// IProject.create throws when "assist" already exists; any such exception ends this
			// method with an "error" entry.
			project.create(null);
			project.open(null);
			IFile file = project.getFile("Demo.java");
			file.create(new ByteArrayInputStream("class Demo {\n\t///sort list\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
			ITextEditor editor = (ITextEditor) IDE.openEditor(window.getActivePage(), file);
			IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			// Caret right after the trigger text: "sort list" starts at 17 in this content, so the
			// offset is 17 + 9 = 26.
			int offset = doc.get().indexOf("sort list") + "sort list".length();
			// The viewer for the invocation context is the editor's ITextOperationTarget adapter.
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			// Called directly rather than through the content assist popup, so the proposals can
			// be read and applied without UI input.
			List<ICompletionProposal> proposals = new S2CCompletionProposalComputerJava()
					.computeCompletionProposals(new JavaContentAssistInvocationContext(viewer, offset, editor), new NullProgressMonitor());
			// Display strings each followed by '|', e.g. "A|B|"; empty when there are no
			// proposals.
			StringBuilder names = new StringBuilder();
			for (ICompletionProposal p : proposals)
				names.append(p.getDisplayString()).append('|');
			results.put("proposals", names.toString());
			// Every proposal with that display string is applied; the document text afterwards is
			// recorded so the inserted snippet can be checked.
			for (ICompletionProposal p : proposals)
				if (p.getDisplayString().equals("Reverse a linked list"))
					p.apply(doc);
			results.put("document", doc.get());
		} catch (Exception e) {
			results.put("error", e.toString());
		}
	}
}
