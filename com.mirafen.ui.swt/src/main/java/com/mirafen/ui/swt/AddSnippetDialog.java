/*
 * Opens a dialog to add a new snippet, or to edit or just view an existing one, choosing the mode
 * from whether a snippet was passed and whether the current user may edit it. An
 * AddSnippetComposite holds the form. Opening an existing snippet records a hit in the background.
 * Saving reads the form on the UI thread, then sends the snippet through SnippetsWS on a worker
 * thread. The result is handed back with syncExec, which either opens a PublishDialog when no
 * target group was set and closes, or shows the error.
 */
package com.mirafen.ui.swt;

import com.mirafen.entities.Snippet;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.Utils;
import com.mirafen.wsframework.BaseWS;
import com.mirafen.wsframework.SnippetsWS;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for Add Snippet Dialog
 */
public class AddSnippetDialog extends S2CDialog
{
	private static Logger log = Logger.getLogger(AddSnippetDialog.class);
	private AddSnippetComposite snipComposite;
	/**
	 * Static, so every instance of this dialog shares one SnippetsWS; the last error message and
	 * code are read from it right after each save.
	 */
	private static SnippetsWS snipRepo = new SnippetsWS();
	private Snippet existingSnippet;
	private String selectedText;
	private IFile fileSource;
	
	public AddSnippetDialog(IS2CMainContainer parentWindow, String selectedText, IFile fileSource, Snippet existingSnippet)
	{
		super(parentWindow, true);
		// Leading tabs or spaces are trimmed here, and the trim is applied again when the
		// composite is built.
		this.selectedText = Utils.trimStartingTabsOrSpaces(selectedText);
		this.existingSnippet = existingSnippet;
		this.fileSource = fileSource;
	}
	
	@Override
	protected void configureShell(Shell shell)
	{
	   super.configureShell(shell);
	   // The mode follows from the snippet: none gives "Add a new snippet", an editable one gives
	   // "Edit snippet", and any other gives "View Snippet".
	   if(existingSnippet!=null)
	   {
		 	if (existingSnippet.canByEdited(BaseWS.getCurrentUser(), false))
		 	{
		 		shell.setText("Edit snippet");
		 		setWindowImage(shell, "addSnip.png");
		 	}
		 	else
		 	{
		 		shell.setText("View Snippet");
		 		setWindowImage(shell, "search.png");
		 	}
	   }
	   else
	   {
		   shell.setText("Add a new snippet");
		   setWindowImage(shell, "addSnip.png");
	   }
	}
		
	// the page body
	@Override
	protected Control createDialogArea(Composite parent) 
    {
	   parent.setBackground(SWTUIUtilities.WHITE);
	   Composite container = (Composite) super.createDialogArea(parent);
	   container.setBackground(SWTUIUtilities.WHITE);
	   container.setLayout(new FillLayout());
	   
	   snipComposite = new AddSnippetComposite(parentWindow, container, SWT.NONE, existingSnippet, Utils.trimStartingTabsOrSpaces(selectedText), fileSource);
	   setContent(snipComposite);

	   // if the snippet is already persisted, store the hit
	   if(existingSnippet != null)
	   {
		   // The task runs once after 10 ms and cancels its own Timer so the timer thread ends;
		   // storeHit runs off the UI thread, so building the dialog never waits on it.
		   Timer storeHitTimer = new Timer();
		   storeHitTimer.schedule(
				   new TimerTask()
				   {
					  public void run() 
					  {
						  storeHitTimer.cancel();
						  snipRepo.storeHit(existingSnippet.getId());
					  }
				   }, 10);
	   }
	   
	   return container;
	}
	
	/**
	 * Custom button bar (Save)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
	   parent.setBackground(SWTUIUtilities.WHITE);
	   
	   // A view-only snippet gets no Save button, matching the canByEdited check in
	   // configureShell.
	   if (existingSnippet == null)
	   {
		   createS2CButton(parent, "Save", "saveSnippet.png");
	   }
	   else if (existingSnippet.canByEdited(BaseWS.getCurrentUser(), false))
	   {
		   createS2CButton(parent, "Save", "update.png");
	   }
	}

	@Override
	protected Point getInitialSize() 
	{
	   return new Point(635, 730);
	}

	@Override
	protected void doAction()
	{
	   // The form input is saved first so getSnippetToSave on the worker thread reads the current
	   // values.
	   snipComposite.saveInput();
	   setErrorMessage(null);
	   
	   // The dialog is kept open while the save runs; the flag is set back to true only after a
	   // successful save, just before okPressed.
	   closeDialog = false;
	  	   
	   snipComposite.setNotificationArea(null, true);
	   // The network save runs on a new thread, and every widget update goes back to the UI thread
	   // through syncExec.
	   new Thread(
		   	  new Runnable()
		   	  {
		   		public void run()
		   		{
		   			   final Snippet toAdd = snipComposite.getSnippetToSave();
		   			   // A null snippet from the composite ends the worker without saving and
		   			   // without touching the dialog.
		   			   if(toAdd == null)
		   				   return;
		   			   
		   			   final long snippetID = snipRepo.saveSnippet(toAdd);
		   			   
		   			   // The returned ID is stored on the snippet before the check; a value above
		   			   // 0 means success, and anything else takes the error branch.
		   			   toAdd.setId(snippetID);
		   			   // Error details are taken on the worker thread straight after this save,
		   			   // before the UI callback runs.
		   			   final String eventualErrorMessage = snipRepo.getLastErrorMessage();
		   			   final ErrorCodes eventualErrorCode = snipRepo.getLastErrorCode();
		   			   
		   		       SWTUIUtilities.syncExec(
		   		                   new Runnable()
		   		                   {
		   		                     public void run() 
		   		                     {
		   		                    	   snipComposite.setNotificationArea(null, false);
		   		                    	 
		   		                           //if snippet was saved OK, show the publish dialog.
		   		                           if(snippetID>0 )
		   		                           {
		   	                               	   //show the Publish dialog if no target group was set.
		   		                        	   if(toAdd.getTargetGroupID()==0)
		   		                        	   {
			   	                               	   PublishDialog s = new PublishDialog(parentWindow, toAdd, false);
			   	                               	   s.create();
			   	                               	   if (s.open() == Window.OK) {
			   	                               		   log.info("Publish Dialog completed");
			   	                               	   }
		   		                               }
		   		                        	   
		   		                               setErrorMessage(null);
		                            		   closeDialog = true;
		                            		   okPressed();
		                            	 }
		                                 else //if not OK, display the error message
		                                 {
			                            	   if(!Utils.isNullOrEmpty(eventualErrorMessage))
			                            		   log.error(eventualErrorMessage);
			                            	   
		                                       // Only the message mapped from the error code is
		                                       // shown to the user, while the raw server message is
		                                       // written to the log.
		                                       setErrorMessage(eventualErrorCode.getErrMsg());
		                                 }
		   		                     }
		   	                  });     
		   		}
	   }).start();
	}
}
