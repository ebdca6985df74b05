/*
 * A bet with an amount; the amount-less constant Action.BET is also of this class.
 */
package org.galronor.poker.engine.actions;

import java.math.BigDecimal;

/**
 * Player's bet action. The amount is what the player puts in now.
 */
public class BetAction extends Action {

	public BetAction(BigDecimal amount) {
		super("Bet", "bets", amount);
	}
}
