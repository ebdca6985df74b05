package org.galronor.poker.engine.util;

/**
 * simple callback interface for returning information on asynchronous operation completion
 *
 * @param <T> type of element
 */
public interface Callback<T>{
	/**
	 * Receives the result once the asynchronous operation finishes.
	 */
	public void onDone(T element);
}
