/*
 * Scores a poker hand as a single int. Every five-card subset is classified by rankFive, which
 * also reorders its cards, and is then encoded with the type as the leading base-13 digit followed
 * by the five ranks. The highest code wins, and its reordered cards are kept. Table compares the
 * value field directly to pick showdown winners, and BasicBot reads only the type.
 */
package org.galronor.poker.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Value of the best five-card poker hand. A greater value is a better hand, and equal values split
 * a pot.
 */
public class HandValue {

	private final HandValueType type;
	/**
	 * The largest code is 9 * 13^5 plus 12 in each lower digit, 3,712,929, well inside an int.
	 */
	final int value;
	private final List<Card> valuableCards;

	/**
	 * A value worked out elsewhere. The first argument, the cards it was taken from, is not kept;
	 * callers that know only the result pass null.
	 */
	public HandValue(List<Card> hand, HandValueType type, int value, List<Card> valuableCards) {
		this.type = type;
		this.value = value;
		this.valuableCards = valuableCards;
	}

	/**
	 * Finds the best five of five to seven cards.
	 */
	public HandValue(List<Card> hand) {
		// With fewer than five cards no subset has five bits, so the type and cards stay null and
		// the value stays -1.
		HandValueType bestType = null;
		int bestValue = -1;
		List<Card> bestCards = null;
		// Each bit of mask picks one card: seven cards give 128 masks, of which 21 have five bits.
		for (int mask = 0; mask < 1 << hand.size(); mask++) {
			if (Integer.bitCount(mask) != 5) {
				continue;
			}
			List<Card> five = new ArrayList<Card>();
			for (int i = 0; i < hand.size(); i++) {
				if ((mask & 1 << i) != 0) {
					five.add(hand.get(i));
				}
			}
			HandValueType fiveType = rankFive(five);
			// The type leads, then the ranks in the order rankFive left, so kickers break ties.
			int fiveValue = fiveType.ordinal();
			// Example: a full house K,K,K,2,2 codes as 6, then 11, 11, 11, 0, 0 appended as
			// base-13 digits.
			for (Card card : five) {
				fiveValue = fiveValue * 13 + card.getRank();
			}
			// The strict comparison keeps the first of several equal subsets.
			if (fiveValue > bestValue) {
				bestType = fiveType;
				bestValue = fiveValue;
				// rankFive sorted five in place, so the kept cards are in its order.
				bestCards = five;
			}
		}
		type = bestType;
		value = bestValue;
		valuableCards = bestCards;
	}

	/**
	 * Orders the five cards by how often their rank occurs, then by rank (the ace of a five-high
	 * straight goes last), and returns their type.
	 */
	private static HandValueType rankFive(List<Card> five) {
		final int[] counts = new int[13];
		for (Card card : five) {
			counts[card.getRank()]++;
		}
		Collections.sort(five, new Comparator<Card>() {
			@Override
			public int compare(Card a, Card b) {
				// Higher count first, then higher rank: Q,5,Q,5,9 becomes Q,Q,5,5,9.
				int byCount = counts[b.getRank()] - counts[a.getRank()];
				return byCount != 0 ? byCount : b.getRank() - a.getRank();
			}
		});
		boolean flush = true;
		for (Card card : five) {
			// Every card must share the suit of the first card.
			flush &= card.getSuit() == five.get(0).getSuit();
		}
		// After sorting, the most frequent rank leads: a full house has its pair at positions 3
		// and 4, and two pairs have the second pair at 2 and 3.
		int top = five.get(0).getRank();
		boolean fiveRanks = counts[top] == 1;
		// Among five distinct ranks, an ace first and a five (rank 3) second can only be
		// A,5,4,3,2.
		boolean aceLow = fiveRanks && top == 12 && five.get(1).getRank() == 3;
		if (aceLow) {
			// With the ace last, the leading rank digit is 3, so this straight codes below the
			// six-high straight, whose leading digit is 4.
			five.add(five.remove(0));
		}
		// Five distinct ranks that span exactly 4 from first to last are consecutive, as in 9 down
		// to 5.
		boolean straight = fiveRanks && (aceLow || top - five.get(4).getRank() == 4);

		if (straight && flush) {
			// After the ace-low move the five leads, so only an ace-high straight flush counts as
			// royal.
			return five.get(0).getRank() == 12 ? HandValueType.ROYAL_FLUSH : HandValueType.STRAIGHT_FLUSH;
		} else if (counts[top] == 4) {
			return HandValueType.FOUR_OF_A_KIND;
		} else if (counts[top] == 3 && counts[five.get(3).getRank()] == 2) {
			return HandValueType.FULL_HOUSE;
		} else if (flush) {
			return HandValueType.FLUSH;
		} else if (straight) {
			return HandValueType.STRAIGHT;
		} else if (counts[top] == 3) {
			return HandValueType.THREE_OF_A_KIND;
		} else if (counts[top] == 2 && counts[five.get(2).getRank()] == 2) {
			return HandValueType.TWO_PAIRS;
		} else if (counts[top] == 2) {
			return HandValueType.ONE_PAIR;
		}
		return HandValueType.HIGH_CARD;
	}

	public HandValueType getType() {
		return type;
	}

	/**
	 * The five cards of the hand, the ones that make its type first.
	 */
	public List<Card> getValuableCards() {
		return valuableCards;
	}
}
