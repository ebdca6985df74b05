/*
 * Tests HandValue on seven-card and five-card hands. hand() builds them from two-character codes,
 * rank then suit with T for ten, split on single spaces. The tests check type order, that the
 * numeric value grows with the type and with the kickers, and the low-ace straight. They also
 * check that cards outside the best five never change the value.
 */
package org.galronor.poker.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HandValueTest {

	private static HandValue hand(String codes) {
		List<Card> cards = new ArrayList<Card>();
		for (String code : codes.split(" ")) {
			cards.add(new Card(code));
		}
		return new HandValue(cards);
	}

	@Test
	public void everyHandTypeOutranksTheTypeBelow() {
		// Row i must be a hand of the i-th HandValueType constant, so this array follows the
		// enum's declaration order.
		String[] hands = {
				"2c 5d 9h Js Kc 3d 7h",
				"2c 2d 9h Js Kc 3d 7h",
				"2c 2d 9h 9s Kc 3d 7h",
				"2c 2d 2h 9s Kc 3d 7h",
				"4c 5d 6h 7s 8c Kd 2h",
				"2h 5h 9h Jh Kc 3d Kh",
				"2c 2d 2h 9s 9c 3d 7h",
				"2c 2d 2h 2s 9c 3d 7h",
				"4h 5h 6h 7h 8h Kd 2c",
				"Th Jh Qh Kh Ah 2d 3c" };
		int previous = -1;
		for (int i = 0; i < hands.length; i++) {
			HandValue value = hand(hands[i]);
			assertEquals(hands[i], HandValueType.values()[i], value.getType());
			// Values must rise strictly from type to type, starting above -1.
			assertTrue(hands[i], value.value > previous);
			previous = value.value;
		}
	}

	@Test
	public void kickersDecideWithinAType() {
		HandValue acesKingKicker = hand("Ac Ad Kh 9s 7c 3d 2h");
		// The best five list the pair first, then the kickers from high to low; 3d and 2h are left
		// out.
		assertEquals("[Ac, Ad, Kh, 9s, 7c]", acesKingKicker.getValuableCards().toString());
		assertTrue(acesKingKicker.value > hand("Ac Ad Qh 9s 7c 3d 2h").value);
		assertTrue(hand("Kc Kd 5h 5s 9c 3d 2h").value > hand("Kc Kd 5h 5s 8c 3d 2h").value);
		// the second pair counts before the kicker, the three before the pair
		assertTrue(hand("Kc Kd 6h 6s 2c 3d 4h").value > hand("Kc Kd 5h 5s Ac 3d 2h").value);
		// Five-card hands: threes full of twos beat twos full of aces.
		assertTrue(hand("3c 3d 3h 2s 2d").value > hand("2c 2d 2h As Ad").value);
	}

	@Test
	public void aceLowStraightIsTheLowestStraight() {
		HandValue wheel = hand("Ac 2d 3h 4s 5c Kd Kh");
		assertEquals(HandValueType.STRAIGHT, wheel.getType());
		// The ace counts as the lowest card here and is listed last.
		assertEquals("[5c, 4s, 3h, 2d, Ac]", wheel.getValuableCards().toString());
		assertTrue(hand("2c 3d 4h 5s 6c Kd Kh").value > wheel.value);
		assertEquals(HandValueType.STRAIGHT_FLUSH, hand("Ah 2h 3h 4h 5h 9c 9d").getType());
	}

	@Test
	public void equalBestFivesAreEqualValues() {
		// The extra cards, 2c 3d against 4c 5d, fall outside the best five.
		assertEquals(hand("Ts Js Qd Kc Ah 2c 3d").value, hand("Ts Js Qd Kc Ah 4c 5d").value);
		assertEquals(hand("Ac Ad Kh 9s 7c 3d 2h").value, hand("Ac Ad Kh 9s 7c 4d 2h").value);
	}
}
