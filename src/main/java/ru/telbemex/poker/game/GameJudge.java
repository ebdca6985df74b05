/*
 * Drives one no-limit table through each hand as a state machine. start() must be called once,
 * then turn() repeatedly, and each turn() performs one step for the current state and sets the
 * next. During betting the table may wait for a player's decision. While it waits the state is
 * JS_BET_DECISION, which turn() ignores, and the table's callback then either restores the betting
 * state or moves past the round. Hands loop from blinds to hand end until the table reports the
 * game over.
 */
package ru.telbemex.poker.game;

import java.math.BigDecimal;

import org.galronor.poker.engine.Player;
import org.galronor.poker.engine.TableType;

public class GameJudge {
    public final GameTable gameTable;

    /**
     * Changed only by start(), the steps run from turn() and the betting callback.
     */
    private int state = JS_CREATED;

    public static final int JS_CREATED = 0;
    public static final int JS_ILLEGAL_STATE = 1;
    public static final int JS_SET_BLINDS = 2;
    public static final int JS_DEAL_HOLE_CARDS = 3;
    public static final int JS_BETS_PREFLOP = 4;
    public static final int JS_DEAL_FLOP = 5;
    public static final int JS_BETS_PRETURN = 6;
    public static final int JS_DEAL_TURN = 7;
    public static final int JS_BETS_PRERIVER = 8;
    public static final int JS_DEAL_RIVER = 9;
    public static final int JS_BETS_FINAL = 10;
    public static final int JS_SHOWDOWN = 11;
    public static final int JS_HAND_END = 12;
    public static final int JS_GAME_END = 13;
    /**
     * JS_BET_DECISION, JS_CREATED, JS_ILLEGAL_STATE and JS_GAME_END have no case in turn(), so
     * calling turn() in them does nothing.
     */
    public static final int JS_BET_DECISION = 14;

    public GameJudge(int numOfPlayers, BigDecimal bigBlind) {
        gameTable = new GameTable(TableType.NO_LIMIT, bigBlind);
    }

    public synchronized void addPlayer(Player player) {
        gameTable.addPlayer(player);
    }

    public synchronized void removePlayer(Player player) {
    }

    public synchronized void setIsPlayerActive(Player player, boolean active) {
        gameTable.setIsPlayerActive(player, active);
    }

    /**
     * Valid only from JS_CREATED. Any failure, including a second call, is printed and leaves the
     * judge in JS_ILLEGAL_STATE, where turn() does nothing.
     */
    public void start() {
        try {
            if (state != JS_CREATED)
                throw new RuntimeException("Incorrect judge state for calling start()");

            gameTable.start();
            state = JS_SET_BLINDS;
        } catch (Exception e) {
            e.printStackTrace();
            state = JS_ILLEGAL_STATE;
        }
    }

    public void turn() {
        switch (state) {
            case JS_SET_BLINDS:
                doBlinds();
                break;
            case JS_DEAL_HOLE_CARDS:
                doDeal();
                break;
            case JS_BETS_PREFLOP:
                doPreflopBets();
                break;
            case JS_DEAL_FLOP:
                doFlop();
                break;
            case JS_BETS_PRETURN:
                doBets(JS_DEAL_TURN);
                break;
            case JS_DEAL_TURN:
                doTurn();
                break;
            case JS_BETS_PRERIVER:
                doBets(JS_DEAL_RIVER);
                break;
            case JS_DEAL_RIVER:
                doRiver();
                break;
            case JS_BETS_FINAL:
                doBets(JS_SHOWDOWN);
                break;
            case JS_SHOWDOWN:
                doShowdown();
                break;
            case JS_HAND_END:
                doHandEnd();
                break;
        }
    }
    
    private void doBlinds() {
        // Resets the hand and posts both blinds before the judge checks whether a hand can be
        // played.
        gameTable.startNextHand();

        // sanity check
        if (gameTable.hasActivePlayers() && !gameTable.hasWinner()) {
            // If nobody is active or only one active player remains, the game ends instead of
            // dealing.
            state = JS_DEAL_HOLE_CARDS;
        } else {
            doGameEnd();
        }
    }

    /**
     * Reached only at hand end. It moves to nextState unless the table finds fewer than two active
     * players holding cash.
     */
    private void checkGameEnded(int nextState) {
        if (gameTable.checkGameEnded()) {
            doGameEnd();
        } else {
            state = nextState;
        }
    }

    private void doGameEnd() {
        state = JS_GAME_END;
        gameTable.notifyGameEnd();
    }

    private void doPreflopBets() {
        doBets(JS_DEAL_FLOP, false);
    }

    private void doBets(final int newStateAfterBets) {
        doBets(newStateAfterBets, true);
    }

    private void doBets(final int newStateAfterBets, boolean isPostFlop) {
        // Remembers the calling betting state, so that while a round is unfinished the next turn()
        // asks the next player.
        final int currentBetState = state;
        // Makes turn() a no-op until the table's callback runs.
        state = JS_BET_DECISION;
        boolean needToWaitPlayerDecision = gameTable.askPlayerBet(new Runnable() {
            @Override
            public void run() {
                // Runs after one player's decision. A finished round is closed and the hand
                // advances; otherwise the betting state is restored so turn() asks again.
                if (gameTable.checkBettingRoundEnded()) {
                    endBettingRound(newStateAfterBets);
                } else {
                    state = currentBetState;
                }
            }
        });

        // False means nobody was left to act, so the round is closed at once without waiting.
        if (!needToWaitPlayerDecision) {
            gameTable.endBettingRound();

            endBettingRound(newStateAfterBets);
        }
    }

    private void endBettingRound(int newStateAfterBets) {
        // Clears the table's current bet before the next street.
        gameTable.resetBet();

        // if only one active player or none remains, skip to showdown
        if (gameTable.hasWinner() || !gameTable.hasActivePlayers()) {
            // With one player or none left, the remaining streets are skipped. E.g. if all fold to
            // the big blind preflop, the state goes from betting straight to JS_SHOWDOWN.
            state = JS_SHOWDOWN;
        } else {
            state = newStateAfterBets;
        }
    }

    private void doDeal() {
        gameTable.dealHoleCards();
        state = JS_BETS_PREFLOP;
    }

    private void doFlop() {
        gameTable.dealFlop();
        state = JS_BETS_PRETURN;
    }

    private void doTurn() {
        gameTable.dealTurn();
        state = JS_BETS_PRERIVER;
    }

    private void doRiver() {
        gameTable.dealRiver();
        state = JS_BETS_FINAL;
    }

    private void doShowdown() {
        // no need to do a showdown if someone already won
        if (!gameTable.hasWinner()) {
            gameTable.showdown();
        }

        // The next turn() decides between a new hand and game end.
        state = JS_HAND_END;
    }

    private void doHandEnd() {
        // Loops back to JS_SET_BLINDS for a new hand unless the game has ended.
        checkGameEnded(JS_SET_BLINDS);
    }
}
