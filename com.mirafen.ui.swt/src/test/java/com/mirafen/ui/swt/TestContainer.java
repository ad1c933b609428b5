/*
 * Implements IS2CMainContainer on a plain Shell, with fields recording what the dialogs report:
 * opened URLs, login attempts, credentials and site path. It also holds the static helpers the
 * tests import to run the event loop, search the widget tree and send synthetic mouse and key
 * events. Image methods give null and guessLanguage gives "".
 */
package com.mirafen.ui.swt;

import com.mirafen.utils.SearchHistoryManager;
import com.mirafen.wsframework.UserWS;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** The tests' main window: what the plug-in is to the dialogs, plus helpers to drive them. */
public class TestContainer implements IS2CMainContainer {
	/**
	 * Parent of every dialog a test opens, on the default display.
	 */
	final Shell shell = new Shell(Display.getDefault());
	final List<String> openedUrls = new ArrayList<String>();
	final List<Boolean> loginAttempts = new ArrayList<Boolean>();
	/**
	 * null means nothing stored; saveCredentials keeps the flag as text, e.g. true becomes "true"
	 * at index 3.
	 */
	String[] credentials = null;
	String customSitePath = null;

	public Shell getShell() { return shell; }
	public boolean openBrowser(String address) { return openedUrls.add(address); }
	public void saveCredentials(String user, String pass, String token, boolean oneAll) { credentials = new String[] { user, pass, token, "" + oneAll }; }
	public String[] getCredentials() { return credentials; }
	public void clearCredentials() { credentials = null; }
	public Image getPluginImage(String path) { return null; }
	public String getAppVersion() { return "1.0.0"; }
	public void setCustomSitePath(String path) { customSitePath = path; }
	/**
	 * Logs out on the server and drops the stored credentials.
	 */
	public void logout() { new UserWS().logout(); clearCredentials(); }
	public Image getImageOfUser(int userId, int size, int thumbUploadNum) { return null; }
	public void saveSearchHistoryEntry(String keywords) { SearchHistoryManager.addSearchHistoryEntry(keywords); }
	public void notifyLoginAttempt(boolean success) { loginAttempts.add(success); }
	public String guessLanguage(Object file) { return ""; }

	/** Runs the event loop until the condition holds; fails after 20 s. */
	static void spinUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		// Deadline 20 000 ms from now; a condition already true returns before any dispatch.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting");
			// With no event pending, a 20 ms no-op timer wakes sleep, so the condition and
			// deadline are rechecked even when nothing else happens.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	static void spinFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Events keep being processed throughout; millis above 20 000 trips spinUntil's timeout.
		spinUntil(() -> System.currentTimeMillis() > end);
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> findAll(Composite root, Class<T> type, Predicate<T> test) {
		List<T> res = new ArrayList<T>();
		// Depth-first in child order, a match listed before its descendants; a Composite is
		// searched whether or not it matched.
		for (Control c : root.getChildren()) {
			if (type.isInstance(c) && test.test((T) c))
				res.add((T) c);
			if (c instanceof Composite)
				res.addAll(findAll((Composite) c, type, test));
		}
		return res;
	}

	static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> test) {
		List<T> all = findAll(root, type, test);
		if (all.isEmpty())
			throw new AssertionError("No " + type.getSimpleName() + " found");
		// The first match in that order.
		return all.get(0);
	}

	/** A left (or right, button 3) click as the mouse gives it. */
	static void click(Control c, int button) {
		Event e = new Event();
		e.button = button;
		c.notifyListeners(SWT.MouseDown, e);
		// A MouseDown handler may dispose the control, e.g. one that closes its dialog, so MouseUp
		// is sent only if it survives.
		if (!c.isDisposed())
			c.notifyListeners(SWT.MouseUp, e);
	}

	static void keyUp(Control c, int keyCode) {
		// Only KeyUp is sent, with just keyCode set, e.g. SWT.CR or 27.
		Event e = new Event();
		e.keyCode = keyCode;
		c.notifyListeners(SWT.KeyUp, e);
	}
}
