/*
 * Defines the call action, giving Action its name and descriptive phrase.
 */
package org.galronor.poker.engine.actions;

/**
 * Player's call action.
 */
public class CallAction extends Action {
	
	public CallAction() {
		super("Call", "calls");
	}
}
