/*
 * Hooks the shared "///" snippet search into the structured source editors. Only the invocation
 * offset and document are passed on; the base class parses the trigger, runs the remote search on
 * a timer thread and turns the snippets into proposals.
 */
package com.mirafen.plugin.provider;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.wst.sse.ui.contentassist.CompletionProposalInvocationContext;
import org.eclipse.wst.sse.ui.contentassist.ICompletionProposalComputer;

/**
 * This class computers completion proposals (and context information) for Xml
 * file editor.
 *
 * @see ICompletionProposalComputer
 * @see ICompletionProposal
 */
public class S2CCompletionProposalComputerXML extends S2CCompletionProposalComputer implements ICompletionProposalComputer
{
	@Override
	public List<ICompletionProposal> computeCompletionProposals(CompletionProposalInvocationContext context, IProgressMonitor monitor)
	{
		// A null document from the context gives an empty list in the base class rather than an
		// error.
		return getCompletionProposals(context.getInvocationOffset(), context.getDocument());
	}
	
	@Override
	public List<IContextInformation> computeContextInformation(CompletionProposalInvocationContext context, IProgressMonitor monitor)
	{
		// No context information is computed for these editors.
		return Collections.emptyList();
	}

}
