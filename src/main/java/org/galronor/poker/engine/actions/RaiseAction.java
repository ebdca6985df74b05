/*
 * A raise with an amount; Table adds it to the player's bet and raises the result to at least the
 * least raise.
 */
package org.galronor.poker.engine.actions;

import java.math.BigDecimal;

/**
 * Player's raise action. The amount is what the player puts in now, the call included.
 */
public class RaiseAction extends Action {

	public RaiseAction(BigDecimal amount) {
		super("Raise", "raises", amount);
	}
}
