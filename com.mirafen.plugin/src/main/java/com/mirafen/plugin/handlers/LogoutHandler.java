/*
 * Command handler that hands the logout to the shared plugin utilities. As an IElementUpdater, it
 * lets SessionSourceProvider rewrite the label of each UI element bound to the command whenever
 * the workbench refreshes that element.
 */
package com.mirafen.plugin.handlers;

import com.mirafen.plugin.provider.SessionSourceProvider;
import com.mirafen.plugin.utils.S2CPluginUtilities;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Performs a logout and refreshes the logout label of its UI element.
 *
 */
public class LogoutHandler extends AbstractHandler implements IElementUpdater {

	public LogoutHandler() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		S2CPluginUtilities.get().logout();
		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		// The parameters map is not used; only the element is passed on.
		SessionSourceProvider.refreshLogoutLabel(element);
	}

}
