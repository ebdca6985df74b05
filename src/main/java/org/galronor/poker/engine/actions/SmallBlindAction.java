/*
 * Defines the small-blind posting action with its name and descriptive phrase.
 */
package org.galronor.poker.engine.actions;

public class SmallBlindAction extends Action {
	public SmallBlindAction()
	{
		super("Small blind", "posts the small blind");
	}
}
