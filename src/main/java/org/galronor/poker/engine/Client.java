/*
 * Callbacks that tell a client about table events: joining a table, new players, hand start, dealt
 * cards, board and pot changes, winners and final rankings. The act methods also ask the client
 * for a decision.
 */
package org.galronor.poker.engine;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.galronor.poker.engine.actions.Action;

public interface Client {

	void joinedTable(TableType tableType, BigDecimal buyInAmount, List<Player> players, Player me);

	void newPlayerJoined(Player player, List<Player> players);

	void messageReceived(String message);

	void handStarted(Player dealer, BigDecimal blindAmount, List<Player> prepayingPlayers);

	void playerUpdated(Player player);

	void playerActed(Player player);

	void actorRotated(Player player);

	void boardUpdated(List<Card> playerCards, BigDecimal mainPot, BigDecimal lastRoundBet);

	void cardDealt(Player player, Card card);

	/**
	 * Returns the chosen action directly, while the overload below hands its action to the
	 * callback instead.
	 */
	Action act(Player player, BigDecimal amountToCall, BigDecimal minRaiseToAmount, Set<Action> allowedActions);

	void act(Player actor, BigDecimal amountToCall, BigDecimal minRaiseToAmount, Set<Action> allowedActions,
			ActionCallback callback);

	void handEnd(List<Winner> winners);

	void gameEnd(List<List<Player>> finalRankings);

	/**
	 * Receives the action chosen through the callback form of act.
	 */
	public interface ActionCallback {
		void onPlayerAction(Action action);
	}
}
