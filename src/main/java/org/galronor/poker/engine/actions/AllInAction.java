/*
 * Defines the all-in action with its display name and descriptive phrase.
 */
package org.galronor.poker.engine.actions;

/**
 * Player's all-in action.
 */
public class AllInAction extends Action {

	public AllInAction() {
		super("All-in", "goes all-in");
	}
}
