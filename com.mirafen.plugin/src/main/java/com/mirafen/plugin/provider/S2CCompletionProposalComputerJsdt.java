/*
 * Plugs the shared "///" snippet search into the JSDT content assist used by JavaScript editors;
 * the context supplies only the invocation offset and the document.
 */
package com.mirafen.plugin.provider;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.wst.jsdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.wst.jsdt.ui.text.java.IJavaCompletionProposalComputer;

public class S2CCompletionProposalComputerJsdt extends S2CCompletionProposalComputer implements IJavaCompletionProposalComputer
{
	@Override
	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		// No language is passed from here; the base class derives any language filter from the
		// active workbench file, so the same search code runs as for the Java and C++ editors.
		return getCompletionProposals(context.getInvocationOffset(), context.getDocument());
	}
	
	@Override
	public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor)
	{
		return Collections.emptyList();
	}
}
