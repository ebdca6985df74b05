/*
 * Callback reporting only whether an operation succeeded.
 */
package ru.telbemex.venturesomeclub.tools;

public interface ProgressEvent {
	public void onFinish(boolean success);
}
