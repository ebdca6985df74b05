/*
 * Defines the big-blind posting action with its name and descriptive phrase.
 */
package org.galronor.poker.engine.actions;

public class BigBlindAction extends Action {
	public BigBlindAction()
	{
		super("Big blind", "posts the big blind");
	}
}
