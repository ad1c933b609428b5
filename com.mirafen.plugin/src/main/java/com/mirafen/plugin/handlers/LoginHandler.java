package com.mirafen.plugin.handlers;

import com.mirafen.plugin.provider.SessionSourceProvider;
import com.mirafen.plugin.utils.LoginPoller;
import com.mirafen.plugin.utils.S2CPluginUtilities;
import com.mirafen.ui.swt.LoginDialog;
import com.mirafen.wsframework.BaseWS;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.services.ISourceProviderService;

/**
 * Displays the LoginDialog and refreshes the session buttons
 * once a login attempt succeeds.
 *
 */
public class LoginHandler extends AbstractHandler implements IElementUpdater {
	private static Logger log = Logger.getLogger(LoginHandler.class);
	/**
	 * Unbounded queue carrying each login result from notifyLoginAttempt to the waiting timer
	 * thread.
	 */
	private static LinkedBlockingQueue<Boolean> loginAttempts = new LinkedBlockingQueue<Boolean>();

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		
		// The watcher starts on a new background Timer before the dialog opens, so results
		// posted while the dialog is open are received. Each execute creates another Timer, which
		// ends with its one task.
		Timer t = new Timer();
		final Thread[] watcher = new Thread[1];
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				watcher[0] = Thread.currentThread();
				t.cancel();
				boolean loginAttempResult = false;
				// Failed attempts (false) are consumed and waiting continues. Only a success ends
				// the loop and refreshes the buttons; a dialog closed without one interrupts it.
				while (!loginAttempResult) {
					log.info("Waiting for login attempt finish...");
					try {
						loginAttempResult = loginAttempts.take().booleanValue();							
					} catch (InterruptedException e) {
						log.error("Interrupted due to :"+e);
						return;
					}
					log.info("Received login attempt; result:"
							+ loginAttempResult);
				}
				// the active window is known on the UI thread only
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						updateButtonsVisibility();
					}
				});
			}
		};
		t.schedule(task, 0);
		LoginDialog dialog = new LoginDialog( S2CPluginUtilities.get() );
		dialog.create();
		// open() returns at once; a dialog closed without a login stops the waiting watcher
		dialog.getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				t.cancel();
				if (watcher[0] != null && BaseWS.getCurrentUser() == null)
					watcher[0].interrupt();
			}
		});
		if (dialog.open() == Dialog.OK) {
			log.info("Login Dialog completed");
		}


		return null;
	}

	/**
	 * Called on the UI thread, for the timer's watcher and from notifyLoginAttempt. A null active
	 * window is only logged.
	 */
	private static void updateButtonsVisibility() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if(window == null){
			log.error("Cannot find window");
		}
		else {
			ISourceProviderService service = window.
					getService(ISourceProviderService.class);
			SessionSourceProvider sessionSourceProvider = 
					(SessionSourceProvider) service
					.getSourceProvider(SessionSourceProvider.SESSION_STATE);
			
				// A logged-in user gets the logged-in buttons and the poller restarted with period
				// PERIOD_LOGGED; otherwise the buttons go to logged out.
				if (BaseWS.getCurrentUser() != null) {
					log.info("Setting buttons for logged in configuration");
					sessionSourceProvider.setLoggedIn(true, window);
					log.info("Restarting polling with period (PERIOD_LOGGED): " + LoginPoller.PERIOD_LOGGED);
					LoginPoller.restart(sessionSourceProvider, window, LoginPoller.PERIOD_LOGGED);
				} else {
					log.info("Setting buttons for logged out configuration");
					sessionSourceProvider.setLoggedIn(false, window);
				}
		}
	}
	@Override
	public void updateElement(UIElement element, Map parameters) {
		SessionSourceProvider.refreshLogoutLabel(element);
	}
	
	/**
	 * Queues the result for any waiting watcher and also refreshes the buttons at once, so they
	 * update even when no watcher is running.
	 */
	public static void notifyLoginAttempt(boolean result) {
		loginAttempts.add(result);
		updateButtonsVisibility();
	}

}
