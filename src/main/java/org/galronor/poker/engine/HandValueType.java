package org.galronor.poker.engine;

/**
 * Poker hand types from the weakest to the strongest.
 */
public enum HandValueType {
	HIGH_CARD(0),
	ONE_PAIR(1),
	TWO_PAIRS(2),
	THREE_OF_A_KIND(3),
	STRAIGHT(4),
	FLUSH(5),
	FULL_HOUSE(6),
	FOUR_OF_A_KIND(7),
	STRAIGHT_FLUSH(8),
	ROYAL_FLUSH(9);

	private final int value;

	HandValueType(int value) {
		this.value = value;
	}

	/**
	 * Null when no type has the number.
	 */
	public static HandValueType findByValue(int value) {
		for (HandValueType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
