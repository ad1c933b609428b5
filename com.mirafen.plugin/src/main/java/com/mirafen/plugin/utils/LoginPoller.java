/*
 * Re-runs the login on a background timer with the saved credentials, so the session state shown
 * in the workbench follows the server. start, stop and restart create or cancel one static Timer,
 * and all three hold the class lock. Each run of LoginTimerTask reads the credentials through
 * S2CPluginUtilities and logs in either by token or by username and password. It then hands the
 * result to the SessionSourceProvider on the SWT thread, and restarts the timer with a new period
 * when the logged-in state flips.
 */
package com.mirafen.plugin.utils;

import com.mirafen.entities.User;
import com.mirafen.plugin.provider.SessionSourceProvider;
import com.mirafen.ui.swt.IS2CMainContainer;
import com.mirafen.utils.WebConnector;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Utility class which periodic checks with the WS if the logged in session is still valid
 */
public class LoginPoller {
	/**
	 * Shared by the three synchronized static methods; a cancelled Timer cannot be reused, so each
	 * start or restart makes a new one.
	 */
	private static Timer loginTimer = null;
	/**
	 * 3 * 60 * 1000 = 180000 ms between attempts while no session is valid; the logged-in period
	 * is 25 * 60 * 1000 = 1500000 ms.
	 */
	public final static int PERIOD_NOT_LOGGED = 3 * 60 * 1000; // 3 minutes
	public final static int PERIOD_LOGGED = 25 * 60 * 1000; // 25 minutes
	
	protected static Logger log = Logger.getLogger(LoginPoller.class);

	public synchronized static void start(SessionSourceProvider sessionSourceProvider, IWorkbenchWindow window, int period) {
		loginTimer = new Timer();
		// Delay 0 makes the first check run at once, then every period ms.
		loginTimer.schedule(new LoginTimerTask(sessionSourceProvider, window), 0, period);
	}
	
	public synchronized static void stop() {
		if (loginTimer != null) {
			loginTimer.cancel();
		}
	}
	
	public synchronized static void restart(SessionSourceProvider sessionSourceProvider, IWorkbenchWindow window, int newPeriod) {
		if (loginTimer != null) {
			loginTimer.cancel();
		}
		loginTimer = new Timer();
		// Here the first run waits a full period, so a task that restarts its own timer does not
		// log in again straight away; Timer.cancel does not interrupt the task that is running, so
		// the task can finish after calling this.
		loginTimer.schedule(new LoginTimerTask(sessionSourceProvider, window), newPeriod, newPeriod);		
	}	
	
	static class LoginTimerTask extends TimerTask {
		SessionSourceProvider sessionSourceProvider;
		IWorkbenchWindow window;
		
		public LoginTimerTask(SessionSourceProvider sessionSourceProvider, IWorkbenchWindow window) {
			this.sessionSourceProvider = sessionSourceProvider;
			this.window = window;
		}
		
		@Override
		public void run() {
			log.info("Starting Login Poller");
			String credentials[] = S2CPluginUtilities.get().getCredentials();
			// Slots are 0 username, 1 password, 2 identity token and 3 token flag, in the order
			// getCredentials fills them.
			if (credentials == null || credentials.length != IS2CMainContainer.CRED_INFO_NUM) {
				log.error("Invalid stored credentials");
				return;
			}
			
			boolean previouslyLoggedIn = WebConnector.get().isLogged();
			User loggedUser = null;

			// parseBoolean gives true only for "true" in any letter case; an empty stored flag
			// means username and password.
			boolean useOneAll = Boolean.parseBoolean(credentials[3]);
			if (useOneAll) {
				if (previouslyLoggedIn) {
					loggedUser = WebConnector.get().loginWithOneAll(credentials[2]);
				} else {
					loggedUser = S2CPluginUtilities.loginWithOneAll(credentials[2]);
				}
			} else { //normal user and password
				if (previouslyLoggedIn) {
					loggedUser = WebConnector.get().login(credentials[0], credentials[1]);
				} else {
					loggedUser = S2CPluginUtilities.login(credentials[0], credentials[1]);
				}
			}
			final boolean loggedIn = loggedUser != null && loggedUser.isValid();

			//from the task we are not able to modify the interface
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					sessionSourceProvider.setLoggedIn(loggedIn, window);		
				}
			});

			//we can modify the interval of this task!
			if (!previouslyLoggedIn && loggedIn) {
				log.info("Restarting polling with period (PERIOD_LOGGED): " + PERIOD_LOGGED);
				LoginPoller.restart(sessionSourceProvider, window, PERIOD_LOGGED);
			} else if (previouslyLoggedIn && !loggedIn) {
				log.info("Restarting polling with period (PERIOD_NOT_LOGGED): " + PERIOD_NOT_LOGGED);
				WebConnector.get().resetLoginStatus();
				LoginPoller.restart(sessionSourceProvider, window, PERIOD_NOT_LOGGED);
			}
			
			log.info("Ending Login Poller");
		}
	}
}
