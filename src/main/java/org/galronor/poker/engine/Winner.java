/*
 * Pairs a player with the prize awarded. Both values are set only by the constructor.
 */
package org.galronor.poker.engine;

import java.math.BigDecimal;

public class Winner {

	private Player player;
	private BigDecimal prize;

	public Winner(Player player, BigDecimal prize) {
		this.player = player;
		this.prize = prize;
	}

	public Player getPlayer() {
		return player;
	}

	public BigDecimal getPrize() {
		return prize;
	}
}
