/*
 * Connects the CDT content assist extension point to the shared snippet search. The invocation
 * offset and document go to the inherited getCompletionProposals, which returns an empty list
 * unless the current line before the cursor holds "///" followed by search text.
 */
package com.mirafen.plugin.provider;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.ui.text.contentassist.ContentAssistInvocationContext;
import org.eclipse.cdt.ui.text.contentassist.ICompletionProposalComputer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

public class S2CCompletionProposalComputerCpp extends S2CCompletionProposalComputer implements ICompletionProposalComputer
{
	@Override
	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		return getCompletionProposals(context.getInvocationOffset(), context.getDocument());
	}

	@Override
	public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		// Context information is not computed; this computer contributes completion proposals
		// only.
		return Collections.emptyList();
	}
}
