/*
 * Lists the stakes a player can choose, from the minimum bet upward in steps of one big blind,
 * each strictly below totalMoney.
 */
package ru.telbemex.poker.game;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PokerHelper {

    public static List<BigDecimal> getPossibleStakes(BigDecimal totalMoney, BigDecimal minBet, BigDecimal bigBlind) {
        List<BigDecimal> stakes = new ArrayList<BigDecimal>();
        // A zero step would never move the loop past totalMoney.
        if (bigBlind.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("bigblind can not be zero");
        }

        BigDecimal okBet = minBet;
        // A null or zero minimum bet falls back to the big blind.
        if (okBet == null || okBet.compareTo(BigDecimal.ZERO) == 0) {
            okBet = bigBlind;
        }

        // E.g. total 100, minBet 0 and big blind 20 give 20, 40, 60 and 80. 100 is left out by the
        // strict test, and a total at or below the start gives an empty list.
        for (BigDecimal stake = okBet; totalMoney.compareTo(stake) > 0;) {
            stakes.add(stake);

            stake = stake.add(bigBlind);
        }
        return stakes;
    }
}
