/*
 * Holds one seat's state for the table engine. Table moves money with pay and win, deals with
 * addCard and clears per-hand state with resetHand, while clients read the getters. publicClone is
 * what Table sends to the other seats, so hole cards and the client stay with their owner until
 * the showdown.
 */
package org.galronor.poker.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.galronor.poker.engine.actions.Action;

/**
 * A seat at the table: the player's money, hole cards and last move, and the client that plays it.
 */
public class Player {

	/**
	 * Least cash first.
	 */
	public static final Comparator<Player> PLAYER_CASH_COMPARATOR = new Comparator<Player>() {
		@Override
		public int compare(Player a, Player b) {
			// BigDecimal.compareTo ignores scale, so 5 and 5.00 count as equal.
			return a.getCash().compareTo(b.getCash());
		}
	};

	private final String id;
	private final String name;
	private final Client client;
	private BigDecimal cash;
	/**
	 * What the player put in during the current betting round.
	 */
	private BigDecimal bet = BigDecimal.ZERO;
	private final List<Card> cards = new ArrayList<Card>();
	private HandValue handValue;
	private Action action;
	private boolean isActive = true;

	public Player(String id, String name, BigDecimal cash, Client client) {
		this.id = id;
		this.name = name;
		this.cash = cash;
		this.client = client;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public BigDecimal getCash() {
		return cash;
	}

	public BigDecimal getBet() {
		return bet;
	}

	public void setBet(BigDecimal bet) {
		this.bet = bet;
	}

	/**
	 * An empty array when the cards are not known.
	 */
	public Card[] getCards() {
		// A new array on each call, so changing it does not change the player's cards.
		return cards.toArray(new Card[cards.size()]);
	}

	/**
	 * Null means no cards.
	 */
	public void setCards(List<Card> cards) {
		// The elements are copied, so later changes to the given list are not seen here.
		this.cards.clear();
		if (cards != null) {
			this.cards.addAll(cards);
		}
	}

	public HandValue getHandValue() {
		return handValue;
	}

	public void setHandValue(HandValue handValue) {
		this.handValue = handValue;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Client getClient() {
		return client;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	void addCard(Card card) {
		cards.add(card);
	}

	/**
	 * Moves the amount from the player's cash to the bet.
	 */
	void pay(BigDecimal amount) {
		// Table caps every amount at the player's cash before calling, so cash does not go below
		// zero.
		cash = cash.subtract(amount);
		bet = bet.add(amount);
	}

	void win(BigDecimal amount) {
		cash = cash.add(amount);
	}

	void resetHand() {
		// Cash and isActive carry over; only the state of the hand is cleared.
		bet = BigDecimal.ZERO;
		cards.clear();
		handValue = null;
		action = null;
	}

	/**
	 * The player as the others see him: without hole cards.
	 */
	Player publicClone() {
		// The clone has no client, no cards and no hand value, and shares the immutable BigDecimal
		// values.
		Player clone = new Player(id, name, cash, null);
		clone.bet = bet;
		clone.action = action;
		clone.isActive = isActive;
		return clone;
	}
}
