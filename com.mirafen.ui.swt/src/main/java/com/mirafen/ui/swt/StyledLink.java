/*
 * Styles the lines of a StyledText that offers a corrected search. It puts everything after the
 * fixed prefix in italics and makes bold each word of the line that matches an entry in a list
 * stored on the widget. lineGetStyle rebuilds the line word by word, quoting entries that contain
 * spaces, and uses the length built so far as the offset of each bold range.
 */
package com.mirafen.ui.swt;

import com.mirafen.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

public class StyledLink implements LineStyleListener  {
	
	//shared key between dialog and this listener
	public static String MISPELLINGS_KEY = "MISP";
	
	public static final String STARTING_LABEL = "Search instead for ";
	
	private Color foreground;
	private Color background;
	
    public StyledLink( Color foreground,  Color background ) {
    	this.foreground = foreground;
    	this.background = background;
    }
    
	@Override
	public void lineGetStyle(LineStyleEvent event) {
	
	     List<StyleRange> styles = new ArrayList<StyleRange>();
	     
	     Object source = event.getSource();
	      
	     if ( source != null && source instanceof StyledText) {
	    	 
	    	 StyledText styleTxt = (StyledText)source;
	    	 
	    	 Object data = styleTxt.getData(MISPELLINGS_KEY);
	    	 if(data == null || !(data instanceof List<?>)) {
	    		 return;
	    	 }
	    	 
	    	 // The italic range covers everything after the prefix; a line no longer than the
	    	 // prefix gets no italic range.
	    	 if(event.lineText.length() > STARTING_LABEL.length())
			 {	 
					styles.add(new StyleRange(
							STARTING_LABEL.length(), 
							event.lineText.length() - STARTING_LABEL.length(), 
							foreground,
							background, 
							SWT.ITALIC));
			 
			 }

	    	 List<String> mispellings = (List<String>)data; 
	    	 
	    	 List<String> mispellingArr = Utils.splitWords(event.lineText);
			 
			 String changedSearch = "";
			 // order of mispellings is the same as words in the search line
			 for(int i = 0; i < mispellingArr.size(); i++) {
				 
				 String mispellingFound = "";
				 String inputMispelling = mispellingArr.get(i);
				 
				 for(String mispellingToReplace : mispellings) {
					 // Matching ignores case, but the list's own spelling is used for the range
					 // length and for the rebuilt text.
					 if(inputMispelling.equalsIgnoreCase(mispellingToReplace)) {
						 mispellingFound = mispellingToReplace;
						 break;
					 }
				 }
				
				// Example: with the list [teh] and the words foo, teh, the rebuilt text is "foo "
				// when teh is reached, so teh is made bold at offset 4 with length 3. An entry
				// "new york" after foo would start at 5, just past its opening quote.
				if(!Utils.isNullOrEmpty(mispellingFound)) {

					// add style range, after the opening quote of an entry with spaces
					styles.add(new StyleRange(
							changedSearch.length() + (mispellingFound.contains(" ") ? 1 : 0), 
							mispellingFound.length(), 
							foreground,
							background, 
							SWT.BOLD));
					
					if(mispellingFound.contains(" ")) {
						changedSearch +=  "\""+mispellingFound+"\" ";
					} else {
						changedSearch +=  mispellingFound+" ";
					}
					
				} else {
					if(inputMispelling.contains(" ")) {
						changedSearch += "\""+inputMispelling+"\" ";
					} else {
						changedSearch += inputMispelling+" ";
					}
				}
			 }
	    	  
 			 // The line's styles are replaced only when the list was found; otherwise the method
 			 // returned earlier and left the event's styles unchanged.
 			 event.styles = styles.toArray(new StyleRange[0]);
	      }
    }
}
