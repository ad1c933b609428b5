/*
 * STAND-IN, compile-only: the WST SSE completion proposal computer interface (not served by any
 * registry). It is not deployed: inside Eclipse the real WST SSE bundle provides it.
 */
package org.eclipse.wst.sse.ui.contentassist;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

public interface ICompletionProposalComputer {
	void sessionStarted();

	List<ICompletionProposal> computeCompletionProposals(CompletionProposalInvocationContext context, IProgressMonitor monitor);

	List<IContextInformation> computeContextInformation(CompletionProposalInvocationContext context, IProgressMonitor monitor);

	String getErrorMessage();

	void sessionEnded();
}
