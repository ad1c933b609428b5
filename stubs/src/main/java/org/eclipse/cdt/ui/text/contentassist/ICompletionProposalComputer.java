/*
 * STAND-IN, compile-only: the CDT completion proposal computer interface (not served by any
 * registry). It is not deployed: inside Eclipse the real CDT bundle provides it.
 */
package org.eclipse.cdt.ui.text.contentassist;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

public interface ICompletionProposalComputer {
	void sessionStarted();

	List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor);

	List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor);

	String getErrorMessage();

	void sessionEnded();
}
