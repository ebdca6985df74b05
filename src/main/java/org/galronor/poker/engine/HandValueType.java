/*
 * Lists the hand types in rising strength, so HandValue can use ordinal() as the leading digit of
 * its code, and findByValue turns such a number back into a type.
 */
package org.galronor.poker.engine;

/**
 * Poker hand types from the weakest to the strongest; a type's number is its ordinal.
 */
public enum HandValueType {
	HIGH_CARD,
	ONE_PAIR,
	TWO_PAIRS,
	THREE_OF_A_KIND,
	STRAIGHT,
	FLUSH,
	FULL_HOUSE,
	FOUR_OF_A_KIND,
	STRAIGHT_FLUSH,
	ROYAL_FLUSH;

	/**
	 * Null when no type has the number.
	 */
	public static HandValueType findByValue(int value) {
		// Example: 4 gives STRAIGHT, while -1 and 10 give null.
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
