/*
 * Drives GameJudge directly for two players, with no screen. deal seats two Seat recorders, starts
 * the judge, and then overwrites the hands and the opener. offer clears the current seat's record,
 * calls turn and returns that seat. Each test alternates offer with playerTurn and checks what the
 * judge told the seats: the cards it offered, a pass, or the final points and winner.
 */
package ru.telbemex.nine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Nine's rules in GameJudge: the nine of diamonds opens, a card may join a suit's row only next to its
 * ends, a player with no such card passes, and the first empty hand wins.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJudgeTest {

	/**
	 * Suit codes 0 to 3 in the order shown; c combines them with the value codes below into the
	 * card numbers the judge works with.
	 */
	static final int S = 0, C = 1, D = 2, H = 3; // spades, clubs, diamonds, hearts
	static final int V6 = 4, V8 = 6, V9 = 7, V10 = 8, VJ = 9, VA = 12;

	/**
	 * Packs the suit above the value, for example c(D, V9) = 2 * 16 + 7 = 39. Values must stay
	 * below 16, or a card would take the code of a card in the next suit.
	 */
	static int c(int suit, int value) {
		return suit * 16 + value;
	}

	/** Keeps what the judge offers and tells it. */
	static class Seat extends GamePlayer {
		/**
		 * Stays null when the judge offers nothing, because offer() clears it before each turn.
		 */
		int[] offered;
		/**
		 * -1 means the judge has not yet reported a pass or a winner; passed takes the place of
		 * the passing player.
		 */
		int passed = -1, winner = -1;
		int[] points;

		Seat(GameJudge judge) {
			super(judge);
		}

		@Override
		public void judgeOffersTurn(int[] possibleCards) {
			offered = possibleCards;
		}

		@Override
		public void judgeAnnotation(int place, int kind) {
			if (kind == GameJudge.ANNOTATION_PASS)
				passed = place;
		}

		@Override
		public void gameEndGame(int[] playerPoints, int winnerPlace) {
			points = playerPoints;
			winner = winnerPlace;
		}
	}

	/**
	 * Both seats share this one judge.
	 */
	GameJudge judge = new GameJudge(2);
	Seat[] seats = { new Seat(judge), new Seat(judge) };

	/** Seats the players, starts the game and then gives them these hands, seat 0 to open. */
	void deal(int[] hand0, int[] hand1) {
		// Players are added before start, which deals its own hands; the loop below then replaces
		// them.
		for (Seat s : seats)
			judge.addPlayer(s);
		judge.start();
		int[][] hands = { hand0, hand1 };
		for (int i = 0; i < 2; i++) {
			// copyOf pads the given hand with zeros up to playerHandSize, and playerCardsCount
			// marks how many slots are real, for example 4 of them for the first hand in the first
			// test.
			judge.playerCards[i] = Arrays.copyOf(hands[i], judge.playerHandSize);
			judge.playerCardsCount[i] = hands[i].length;
		}
		// Seat 0 is forced to open, whichever seat start chose.
		judge.currentPlayer = 0;
	}

	Seat offer() {
		// The seat is taken before turn because turn can move currentPlayer on a pass; the caller
		// then reads the seat that was asked.
		Seat s = seats[judge.currentPlayer];
		s.offered = null;
		judge.turn();
		return s;
	}

	@Test
	public void theNineOfDiamondsOpensAndACardJoinsARowOnlyAtItsEnds() {
		deal(new int[] { c(S, V9), c(D, V9), c(D, V10), c(S, VA) }, new int[] { c(C, V6), c(D, V8), c(H, VJ) });
		// the first move is the nine of diamonds, though another nine is in the hand
		assertArrayEquals(new int[] { c(D, V9) }, offer().offered);
		judge.playerTurn(0, c(D, V9));
		// After the nine of diamonds only the eight or ten of diamonds can join, and seat 1 holds
		// just the eight; its club and heart are not nines, so they open nothing.
		assertArrayEquals(new int[] { c(D, V8) }, offer().offered);
		judge.playerTurn(1, c(D, V8));
		// a diamond above the row or a nine to open spades; the ace joins nothing
		assertArrayEquals(new int[] { c(S, V9), c(D, V10) }, offer().offered);
		judge.playerTurn(0, c(S, V9));
		// with nothing to join the player passes, and the move goes on to the next
		assertEquals(null, offer().offered);
		// The pass annotation reaches every seat, so seat 0 records seat 1's place.
		assertEquals(1, seats[0].passed);
		assertEquals(0, judge.currentPlayer);
		assertEquals(GameJudge.JS_MOVE, judge.state);
	}

	@Test
	public void theFirstEmptyHandWinsAndScoresThePlayersCount() {
		deal(new int[] { c(D, V9) }, new int[] { c(C, V6), c(H, VJ) });
		// Seat 0's only card opens the game and empties its hand; the next turn finds the empty
		// hand and ends the game.
		offer();
		judge.playerTurn(0, c(D, V9));
		offer();
		assertEquals(GameJudge.JS_GAME_END, judge.state);
		for (Seat s : seats) {
			assertEquals(0, s.winner);
			// The winner scores 2, the number of players, and the other player scores 0.
			assertArrayEquals(new int[] { 2, 0 }, s.points);
		}
		// after the end a move is not taken
		judge.playerTurn(1, c(C, V6));
		// The count is still 2, so the move was not applied.
		assertEquals(2, judge.playerCardsCount[1]);
	}
}
