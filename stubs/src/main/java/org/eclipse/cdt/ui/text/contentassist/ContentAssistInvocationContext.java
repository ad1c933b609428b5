/*
 * STAND-IN, compile-only: the CDT type that a completion proposal computer is handed (not served by
 * any registry). It is not deployed: inside Eclipse the real CDT bundle provides it.
 */
package org.eclipse.cdt.ui.text.contentassist;

import org.eclipse.jface.text.IDocument;

public abstract class ContentAssistInvocationContext {
	public abstract int getInvocationOffset();

	public abstract IDocument getDocument();
}
