/*
 * Base for computer players that implements Client with empty notification handlers. It turns the
 * callback-style act request into a direct call to the four-argument act, then returns the chosen
 * action through the callback.
 */
package org.galronor.poker.engine.bots;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.galronor.poker.engine.Card;
import org.galronor.poker.engine.Client;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.Winner;
import org.galronor.poker.engine.actions.Action;

public abstract class Bot implements Client {
	protected static final int NO_OF_HOLE_CARDS = 2;

	@Override
	public void newPlayerJoined(Player newPlayer, List<Player> players) {
	}

	@Override
	public void cardDealt(Player player, Card card) {
	}

	@Override
	public void act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions,Client.ActionCallback callback) {
		// The decision is made synchronously, so the callback fires before this method returns.
		Action action = this.act(me, minBet, currentBet, allowedActions);
		fireActionCallback(callback, action);
	}
	
	/**
	 * A null callback means the chosen action is dropped without being reported.
	 */
	protected void fireActionCallback(Client.ActionCallback callback, Action action){
		if(callback != null){
			callback.onPlayerAction(action);
		}
	}

	@Override
	public void handEnd(List<Winner> winners) {
	}

	@Override
	public void gameEnd(List<List<Player>> finalRankings) {
	}
	
}
