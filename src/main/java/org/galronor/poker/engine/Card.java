/*
 * Parses and prints the two-character card code, keeping rank and suit as indexes into RANKS and
 * SUITS. The table's deck and HandValue both work from these indexes.
 */
package org.galronor.poker.engine;

/**
 * Playing card of a 52-card deck, written as two characters: rank then suit, as in "As" or "Td".
 */
public class Card {

	/**
	 * Rank symbols from the deuce (rank 0) to the ace (rank 12).
	 */
	static final String RANKS = "23456789TJQKA";

	/**
	 * Suit symbols by suit number: 0 spades, 1 clubs, 2 diamonds, 3 hearts, as the deck pictures are
	 * numbered.
	 */
	static final String SUITS = "scdh";

	private final int rank;
	private final int suit;

	/**
	 * A code of the wrong length or with an unknown character is rejected; "Td" gives rank 8 and
	 * suit 2.
	 */
	public Card(String code) {
		if (code.length() != 2 || RANKS.indexOf(code.charAt(0)) < 0 || SUITS.indexOf(code.charAt(1)) < 0) {
			throw new IllegalArgumentException("Invalid card code: " + code);
		}
		rank = RANKS.indexOf(code.charAt(0));
		suit = SUITS.indexOf(code.charAt(1));
	}

	public int getRank() {
		return rank;
	}

	public int getSuit() {
		return suit;
	}

	@Override
	public String toString() {
		// Rebuilds the code from the two indexes, so new Card(c).toString() equals c for every
		// valid code c.
		return "" + RANKS.charAt(rank) + SUITS.charAt(suit);
	}
}
