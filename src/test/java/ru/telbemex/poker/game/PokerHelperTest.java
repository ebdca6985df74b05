/*
 * Checks PokerHelper.getPossibleStakes, with helpers that turn long amounts into BigDecimal.
 */
package ru.telbemex.poker.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The stakes the stake dialog offers: from the least bet in big-blind steps, all below the player's cash.
 */
public class PokerHelperTest {

	/**
	 * A null least bet is passed on as null rather than as zero.
	 */
	static List<BigDecimal> stakes(long cash, Long least, long bigBlind) {
		return PokerHelper.getPossibleStakes(BigDecimal.valueOf(cash), least == null ? null : BigDecimal.valueOf(least),
				BigDecimal.valueOf(bigBlind));
	}

	/**
	 * The list is compared with List.equals, so each BigDecimal must match in scale too;
	 * valueOf(long) gives scale 0.
	 */
	static List<BigDecimal> amounts(long... amounts) {
		List<BigDecimal> l = new ArrayList<BigDecimal>();
		for (long a : amounts)
			l.add(BigDecimal.valueOf(a));
		return l;
	}

	@Test
	public void stakesRunFromTheLeastBetInBigBlindStepsBelowTheCash() {
		// The stakes start at 30 and rise in steps of 20 to 50, 70 and 90; 110 is not below the
		// cash of 100.
		assertEquals(amounts(30, 50, 70, 90), stakes(100, 30L, 20));
		// with no least bet they start at the big blind
		assertEquals(amounts(20, 40, 60, 80), stakes(100, 0L, 20));
		assertEquals(amounts(20, 40, 60, 80), stakes(100, null, 20));
		// nothing under the least bet: cash not above it leaves only the all-in
		assertTrue(stakes(30, 30L, 20).isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aZeroBigBlindIsRefused() {
		stakes(100, 10L, 0);
	}
}
