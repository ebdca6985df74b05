package org.galronor.poker.engine.actions;

/**
 * Pseudo-action for pauses in game.
 */
public class ContinueAction extends Action{
	
	/**
	 * Not a betting move, so it never changes the pot.
	 */
	public ContinueAction() {
		super("Continue", "continues");
	}

}
