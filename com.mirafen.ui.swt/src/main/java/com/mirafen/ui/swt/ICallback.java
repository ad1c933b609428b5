package com.mirafen.ui.swt;

/*
 * Defines the operations that can be applied to an object with a callback
 * 
 *
 * @param <I> object type on which the operation can be applied, or the input type for conversion.
 * @param <O> the output type for conversion
 */
public interface ICallback<I, O> {
	
	/**
	 * Runs the callback on param; the result is handed back to the caller.
	 */
	O exec(I param);
}
