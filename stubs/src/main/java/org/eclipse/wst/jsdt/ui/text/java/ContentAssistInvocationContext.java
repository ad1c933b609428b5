/*
 * STAND-IN, compile-only: the JSDT type that a completion proposal computer is handed (not served by
 * any registry). It is not deployed: inside Eclipse the real JSDT bundle provides it.
 */
package org.eclipse.wst.jsdt.ui.text.java;

import org.eclipse.jface.text.IDocument;

public abstract class ContentAssistInvocationContext {
	public abstract int getInvocationOffset();

	public abstract IDocument getDocument();
}
