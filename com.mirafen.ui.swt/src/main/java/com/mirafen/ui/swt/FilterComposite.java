package com.mirafen.ui.swt;

import com.mirafen.entities.CaseInsensitiveComparator;
import com.mirafen.utils.IS2CGUIFilter;
import com.mirafen.utils.SearchUtils;
import com.mirafen.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class FilterComposite extends Composite implements IS2CGUIFilter{
	protected static Logger log = Logger.getLogger(FilterComposite.class);
		
	/**
	 * (current) Filter value
	 */
	private AutoSuggestionComposite filterCurrentValue;
	/**
	 * Name of the filter
	 */
	private String filterName;
	/**
	 * Container of the links for the selected values
	 */
	private Composite compoSelValues;
	/**
	 * List of values that have been set for this filter.
	 */
	private List<String> filterValues;
	/**
	 * Default values defined for this filter.
	 */
	private Map<String,Object> defaultPossibValues;
	/**
	 * Comparator that does comparing the strings ignoring case.
	 */
	private static CaseInsensitiveComparator comparator = new CaseInsensitiveComparator();
	/**
	 * The width assigned for one of the filter composite in the Search bar
	 */
	public static final int FILTERS_WIDTH = 160;
	
	/**
	 * Constructor.
	 * @param parent
	 * @param style
	 * @param filterName
	 */
	public FilterComposite(Composite parent, int style, String filterName) {
		super(parent, style);
		this.filterName = filterName;
		// The defaults come from SearchUtils for this filter name and can be replaced later by
		// setDefaultValues.
		defaultPossibValues = SearchUtils.retrieveDefaultValues(filterName);
		// The list starts empty, so getSelectedValues returns an empty map until the user confirms
		// a value.
		filterValues = new ArrayList<String>();
		createDialogArea();
	}
	private void createDialogArea() {
		setBackground(SWTUIUtilities.WHITE);

		setLayout(new GridLayout());
	
		// name
		Label lblFilterName = new Label(this, SWT.NONE);
		lblFilterName.setText(filterName);
		lblFilterName.setFont(SWTUIUtilities.BOLD_SMALL_TEXT);
		lblFilterName.setBackground(SWTUIUtilities.WHITE);
		
		// Holds one clickable link per confirmed value; links are added in saveInput and disposed
		// when clicked.
		compoSelValues = new Composite(this, SWT.WRAP);
		compoSelValues.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		compoSelValues.setBackground(SWTUIUtilities.WHITE);
		compoSelValues.setFont(SWTUIUtilities.LBL_TEXT);
		compoSelValues.setLayout(new GridLayout());
	
		//Current filter 
		filterCurrentValue = new AutoSuggestionComposite(this, SWT.BORDER, "Enter a " + filterName,
				500, new ICallback<String, List<String>>() {
					@Override
					public List<String> exec(String param) {
						// Called with the text typed so far; the returned list is what the input
						// widget offers.
						return autosuggestion(param);
					}
		}, new ICallback<String, String>() {
			@Override
			public String exec(String param) {
				// Runs when the user confirms the input: the typed text becomes a selected-value
				// link and the field is cleared.
				saveInput();
				return "";
			}
		});
		filterCurrentValue.setBackground(SWTUIUtilities.WHITE);
		filterCurrentValue.setFont(SWTUIUtilities.LBL_TEXT);
		GridData gdCurFilter =new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// Keeps the input at least 160 pixels wide, the width reserved for each filter in the
		// search bar.
		gdCurFilter.minimumWidth = FILTERS_WIDTH;
		filterCurrentValue.setLayoutData(gdCurFilter);
	}
	
	/**
	 * Provide the list of currently possible values that the user can select
	 * 
	 * @param curText text typed in the filter input widget.
	 * @return list of possible values
	 */
	private List<String> autosuggestion(String curText) {
		// Empty text lists every default value; otherwise the match is a case-insensitive
		// substring, e.g. "av" matches "Java".
		List<String> suggestedValues = null;
		// all the values
		if (Utils.isNullOrEmpty(curText)) {
			// possible values
			suggestedValues = new ArrayList<String>(defaultPossibValues.keySet());
		} else  {
			// matching values
			suggestedValues = new ArrayList<String>();
			if(defaultPossibValues!=null) {
				String lowerText = curText.toLowerCase();
				for(String item : defaultPossibValues.keySet()) {
					if(item.toLowerCase().contains(lowerText)) {
						suggestedValues.add(item);
					}
				}
			}
		}
		// sort the list
		Collections.sort(suggestedValues, comparator);
		return suggestedValues;
	}
	
	@Override
	public void setDefaultValues(String[] possibleValues) {
		// A null or empty array leaves the current defaults unchanged; otherwise they are
		// replaced, with every value mapped to null.
		if(!Utils.isNullOrEmpty(possibleValues)) {
			defaultPossibValues = new HashMap<String, Object>();
			for (String val : possibleValues) {
				defaultPossibValues.put(val, null);
			}
		} 
		
		
	}
	
	private void saveInput() {
		String selectedValue = filterCurrentValue.getText();

		// Empty input adds no link, but the field is still cleared below.
		if (!Utils.isNullOrEmpty(selectedValue)) {
			
			// new label value
			final Link newFilterValue = new Link(compoSelValues, SWT.NONE);
			newFilterValue.setBackground(SWTUIUtilities.WHITE);
			newFilterValue.setFont(SWTUIUtilities.LBL_TEXT);
			newFilterValue.setText(selectedValue);
			newFilterValue.setToolTipText("Click to remove the filter");
			newFilterValue.setCursor(SWTUIUtilities.handCursor);
			
			newFilterValue.addMouseListener(new MouseListener() {
				@Override
				public void mouseUp(MouseEvent e) {
					// remove filter
					filterValues.remove(newFilterValue.getText());
					newFilterValue.dispose();
					redrawAfterSelValuesChanged();
				}
				
				@Override
				public void mouseDown(MouseEvent e) {
				}
				
				@Override
				public void mouseDoubleClick(MouseEvent e) {
				}
			});
			newFilterValue.addMouseTrackListener(new MouseTrackListener() {
				@Override
				public void mouseHover(MouseEvent e) {
				}
				@Override
				public void mouseExit(MouseEvent e) {
					newFilterValue.setBackground(SWTUIUtilities.WHITE);
				}
				@Override
				public void mouseEnter(MouseEvent e) {
					newFilterValue.setBackground(SWTUIUtilities.GREEN_BCG);
				}
			});

			// Nothing stops duplicates here; getSelectedValues collapses them into one map key.
			filterValues.add(selectedValue);
					
			redrawAfterSelValuesChanged();
		} 

		// empty filter text
		filterCurrentValue.setText("");
	}
	
	private void redrawAfterSelValuesChanged() {
		// lay out this filter and up to three levels of its parents
		compoSelValues.layout();
		// Adding or removing a link changes this composite's height, so the enclosing composites,
		// up to three levels, lay out again to reflow around it.
		layout();
		Composite parent = getParent();
		if (parent != null) {
			parent.layout();
			Composite pparent = parent.getParent();
			if (pparent != null) {
				pparent.layout();
				Composite ppparent = pparent.getParent();
				if (ppparent != null) {
					ppparent.layout();
				}
			}
		}
	}
	
	/**
	 * Provide the selected values for the current filter.
	 * @return map of values, empty if no selected values were found
	 */
	public Map<String, Object> getSelectedValues() {
		Map<String, Object> res = new HashMap<String, Object>();
		if(filterValues!=null) {
			for(String val : filterValues) {
				// Values typed outside the defaults are still returned, mapped to null.
				if(defaultPossibValues.containsKey(val))
					res.put(val, defaultPossibValues.get(val));
				else
					res.put(val, null);
			}
			return res;
		} else {
			return res; 
		}
	}
	
	/**
	 * @return the filterName
	 */
	public String getFilterName() {
		return filterName;
	}

	@Override
	public void dispose() {
		// The input widget is disposed first, then the composite with its remaining children.
		if(filterCurrentValue != null) {
			filterCurrentValue.dispose();
		}
		super.dispose();
	}
	

}
