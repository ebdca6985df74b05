/*
 * Defines the fold action, giving Action its name and descriptive phrase.
 */
package org.galronor.poker.engine.actions;

/**
 * Player's fold action.
 */
public class FoldAction extends Action {
	
	public FoldAction() {
		super("Fold", "folds");
	}
}
