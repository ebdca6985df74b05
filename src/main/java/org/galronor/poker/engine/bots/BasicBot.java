/*
 * Plays a seat by rating its hole cards, together with the board kept from boardUpdated, and
 * turning that rating into a move. A rating below tightness, or a call that costs too much, checks
 * or folds. A rating at or above the aggression threshold bets or raises, and anything else checks
 * or calls. boardUpdated is the only client callback it uses.
 */
package org.galronor.poker.engine.bots;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.galronor.poker.engine.Card;
import org.galronor.poker.engine.HandValue;
import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.TableType;
import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.RaiseAction;

/**
 * Bot that rates its hand from 0 to 100 and plays by two traits, both 0 to 100: tightness, the
 * rating below which it gives the hand up, and aggression, which lowers the rating from which it
 * bets or raises (100 - aggression / 2).
 */
public class BasicBot extends Bot {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private final int tightness;
	private final int aggression;
	/**
	 * The last board given by boardUpdated; it is empty before the flop, which is how rate tells
	 * the two phases apart.
	 */
	private final List<Card> board = new ArrayList<Card>();

	public BasicBot(int tightness, int aggression) {
		this.tightness = tightness;
		this.aggression = aggression;
	}

	/**
	 * A call is made only while it costs no more of the cash, in percent, than the rating. A bet or
	 * raise puts in twice the larger of minBet and currentBet.
	 */
	@Override
	public Action act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions) {
		int rating = rate(me.getCards());
		BigDecimal toCall = currentBet.subtract(me.getBet());
		// Example: with rating 40 and cash 200, a call of 50 costs 5000 against 8000 and goes on,
		// while a call of 100 costs 10000 and is given up.
		if (rating < tightness || toCall.multiply(HUNDRED).compareTo(me.getCash().multiply(BigDecimal.valueOf(rating))) > 0) {
			return allowedActions.contains(Action.CHECK) ? Action.CHECK : Action.FOLD;
		}
		// Integer halving: aggression 60 bets from rating 70, and aggression 45 from 78.
		if (rating >= 100 - aggression / 2) {
			// Example: a least bet of 10 and a current bet of 30 give 60.
			BigDecimal amount = minBet.max(currentBet).multiply(BigDecimal.valueOf(2));
			if (allowedActions.contains(Action.BET)) {
				return new BetAction(amount);
			} else if (allowedActions.contains(Action.RAISE)) {
				return new RaiseAction(amount);
			}
		}
		return allowedActions.contains(Action.CHECK) ? Action.CHECK : Action.CALL;
	}

	/**
	 * Before the flop: the ranks, with a bonus for a pair, suited or connected cards. After it: the
	 * type of the best hand with the board.
	 */
	private int rate(Card[] hole) {
		if (board.isEmpty()) {
			// Example: A,K suited scores 23 * 2 + 5 + 5 = 56, and a pair of aces scores 24 * 2 +
			// 40 = 88.
			int high = Math.max(hole[0].getRank(), hole[1].getRank());
			int low = Math.min(hole[0].getRank(), hole[1].getRank());
			return (high + low) * 2 + (high == low ? 40 : 0) + (hole[0].getSuit() == hole[1].getSuit() ? 5 : 0)
					+ (high - low == 1 ? 5 : 0);
		}
		List<Card> hand = new ArrayList<Card>(board);
		Collections.addAll(hand, hole);
		// Example: one pair scores 40 and two pairs 55; a flush already reaches 100, and stronger
		// types are capped there.
		return Math.min(100, 25 + new HandValue(hand).getType().ordinal() * 15);
	}

	@Override
	public void joinedTable(TableType type, BigDecimal bigBlind, List<Player> players, Player me) {
	}

	@Override
	public void messageReceived(String message) {
	}

	@Override
	public void handStarted(Player dealer, BigDecimal bigBlind, List<Player> players) {
	}

	@Override
	public void playerUpdated(Player player) {
	}

	@Override
	public void playerActed(Player player) {
	}

	@Override
	public void actorRotated(Player actor) {
	}

	@Override
	public void boardUpdated(List<Card> cards, BigDecimal bet, BigDecimal pot) {
		// The list is copied, so the bot keeps the cards even if the caller reuses its list.
		board.clear();
		board.addAll(cards);
	}
}
