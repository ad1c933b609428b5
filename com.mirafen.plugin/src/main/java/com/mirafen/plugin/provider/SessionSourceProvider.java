/*
 * Publishes the plugin's login state as a workbench source variable. setLoggedIn stores the flag
 * and, only on a change, fires the source change and refreshes the logout command's elements on
 * the UI thread. getCurrentState reports the same flag as "loggedIn" or "loggedOut".
 * refreshLogoutLabel reads the current user from BaseWS instead of this flag.
 */
package com.mirafen.plugin.provider;

import com.mirafen.wsframework.BaseWS;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.menus.UIElement;

public class SessionSourceProvider extends AbstractSourceProvider
{
	/** A logger used to print out some debug information */
	private static Logger log = Logger.getLogger(SessionSourceProvider.class);

	public static final String SESSION_STATE = "com.mirafen.plugin.sessionState";
	private static final String LOGGED_IN = "loggedIn";
	private static final String LOGGED_OUT = "loggedOut";
	/**
	 * Starts false, so the state is reported as logged out until setLoggedIn(true, ...) is called.
	 */
	private boolean loggedIn;

	public static final String LOGOUT_COMMAND_ID = "com.mirafen.plugin.commands.logoutCommand";

	public String[] getProvidedSourceNames()
	{
		return new String[] { SESSION_STATE };
	}

	public Map<String, String> getCurrentState()
	{
		Map<String, String> currentState = new HashMap<String, String>(1);
		String curState = loggedIn ? LOGGED_IN : LOGGED_OUT;
		currentState.put(SESSION_STATE, curState);
		return currentState;
	}

	public void dispose() { }

	public void setLoggedIn(boolean loggedIn, final IWorkbenchWindow window)
	{
		// Returning early on an unchanged value avoids firing a source change and a menu refresh
		// on every call.
		if (this.loggedIn == loggedIn)
			return;
		this.loggedIn = loggedIn;

		final String currentState = loggedIn ? LOGGED_IN : LOGGED_OUT;
		// The state string is captured before the asynchronous run, so a later change to the field
		// cannot alter what this run fires.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				fireSourceChanged(ISources.WORKBENCH, SESSION_STATE, currentState);

				//Enforce refresh of the menu items
				if(window != null)
				{
					ICommandService commandService = window.getService(ICommandService.class);
					if(commandService != null)
						commandService.refreshElements(LOGOUT_COMMAND_ID, null);
				}
			}
		});
	}
	
	/** Method called when menu item needs to be refreshed */
	public static void refreshLogoutLabel(UIElement element)
	{
		log.info("Refreshing element: " + element);
		if (BaseWS.getCurrentUser() != null)
			element.setText("Logout [" + BaseWS.getCurrentUser().getNickName() + "]");
		else
			element.setText("Login");
	}
}
