package com.mirafen.ui.swt;

/**
 * Defines a generic operation to be performed by the main class.
 */
public interface IParentAction {
		
	/**
	 * 
	 * @param param dependency from the previous UI state
	 * @return the success/error status of the executed operation
	 */
	boolean run(boolean param);
		
}
