/*
 * STAND-IN, compile-only: the WST SSE type that a completion proposal computer is handed (not served by
 * any registry). It is not deployed: inside Eclipse the real WST SSE bundle provides it.
 */
package org.eclipse.wst.sse.ui.contentassist;

import org.eclipse.jface.text.IDocument;

public abstract class CompletionProposalInvocationContext {
	public abstract int getInvocationOffset();

	public abstract IDocument getDocument();
}
