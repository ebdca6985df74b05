/*
 * Defines the check action, giving Action its name and descriptive phrase.
 */
package org.galronor.poker.engine.actions;

/**
 * Player's check action.
 */
public class CheckAction extends Action {
	
	public CheckAction()
	{
		super("Check", "checks");
	}
}
