/*
 * Sets up GameJudge by hand, through fields such as table, roundPoints, roundGets, playerCards and
 * state, instead of dealing. Each test calls one stage method, such as getCombinationId, doGet,
 * doGameEnd, playerTurn or turn, and reads the fields back. Cards are built with cardCard from a
 * suit and a value index. judge() seats plain GamePlayers and fixes the trump card.
 */
package ru.telbemex.burkozel.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Burkozel's and Bura's rules in GameJudge: the combinations, who takes a trick and what it scores, and
 * the penalty points of a round that end the game.
 */
public class GameJudgeTest {

	static final int S = 0, C = 1, D = 2, H = 3; // spades, clubs, diamonds, hearts
	/**
	 * Value indexes of the ranks the tests use; the missing indexes are ranks no test needs.
	 */
	static final int V6 = 4, V7 = 5, V10 = 8, VJ = 9, VK = 11, VA = 12;
	/**
	 * Marks an unused slot in a row of table.
	 */
	static final int E = GameJudge.EMPTY;

	static int c(int suit, int value) {
		return GameJudge.cardCard(suit, value);
	}

	/** A judge of that type with plain seats and hearts for trumps. */
	static GameJudge judge(int gameType, int players, int till) {
		GameJudge j = new GameJudge(gameType, players, till);
		for (int i = 0; i < players; i++)
			j.addPlayer(new GamePlayer(j));
		j.trump = c(H, V6);
		return j;
	}

	@Test
	public void combinationsAreAHandOfOneSuitAndInBurkozelAlsoTheAcesOrTheTensAndAcesWithATrump() {
		GameJudge j = judge(GameJudge.GT_BURKOZEL, 2, 12);
		assertEquals(GameJudge.COMB_BURA, j.getCombinationId(new int[] { c(H, V7), c(H, V10), c(H, VK), c(H, VA) }));
		assertEquals(GameJudge.COMB_MOLODKA, j.getCombinationId(new int[] { c(S, V7), c(S, V10), c(S, VK), c(S, VA) }));
		assertEquals(GameJudge.COMB_MOSKVA, j.getCombinationId(new int[] { c(H, VA), c(S, VA), c(C, VA), c(D, V7) }));
		assertEquals(GameJudge.COMB_4KONCA, j.getCombinationId(new int[] { c(H, V10), c(S, VA), c(C, V10), c(D, VA) }));
		// aces and tens without a trump are nothing
		assertEquals(GameJudge.COMB_NONE, j.getCombinationId(new int[] { c(S, VA), c(C, VA), c(D, VA), c(D, V10) }));
		// a throw of one suit may lead, a mixed one may not
		assertEquals(GameJudge.COMB_ONESUIT, j.getCombinationId(new int[] { c(S, V7), c(S, VK) }));
		// A throw of two suits, whatever the cards, is nothing.
		assertEquals(GameJudge.COMB_NONE, j.getCombinationId(new int[] { c(S, V7), c(C, VK) }));

		// Bura knows only the hands of one suit
		j = judge(GameJudge.GT_BURA, 2, 12);
		assertEquals(GameJudge.COMB_BURA, j.getCombinationId(new int[] { c(H, V7), c(H, V10), c(H, VA) }));
		// Three aces, which would count in Burkozel, are nothing here.
		assertEquals(GameJudge.COMB_NONE, j.getCombinationId(new int[] { c(H, VA), c(S, VA), c(C, VA) }));
	}

	@Test
	public void aTrickGoesToTheThrowThatBeatsEveryCardAndScoresAllItsCards() {
		GameJudge j = judge(GameJudge.GT_BURKOZEL, 2, 12);
		// Table row 0 holds the lead thrown by seat 1, and row 1 holds seat 0's answer.
		j.turnStarter = 1;
		j.table[0] = new int[] { c(S, V10), c(S, VK), E, E }; // seat 1 leads: 10 + 4
		j.table[1] = new int[] { c(S, VA), c(H, V7), E, E }; // an ace over the ten, a trump over the king
		j.doGet();
		// Seat 0 beat both lead cards, so it takes the trick and leads next.
		assertEquals(0, j.turnStarter);
		// 10 + 4 + 11 + 0 = 25: the trump seven scores nothing.
		assertArrayEquals(new int[] { 25, 0 }, j.roundPoints);

		// a king does not beat a ten, so the trick stays with the lead
		j.table[0] = new int[] { c(C, V10), c(D, VJ), E, E };
		j.table[1] = new int[] { c(C, VK), c(D, VA), E, E };
		j.doGet();
		assertEquals(0, j.turnStarter);
		// Seat 0's lead kept the trick: ten 10, jack 2, king 4 and ace 11 add 27 to its 25, though
		// the ace beat the jack.
		assertArrayEquals(new int[] { 25 + 10 + 2 + 4 + 11, 0 }, j.roundPoints);
		// Seat 0 has taken both tricks.
		assertArrayEquals(new int[] { 2, 0 }, j.roundGets);
	}

	@Test
	public void aRoundCostsPenaltyPointsAndTheTillEndsTheGame() {
		// Burkozel: the best pays nothing, 31 points or more 2, a trick 4, no trick 6
		GameJudge j = judge(GameJudge.GT_BURKOZEL, 4, 6);
		j.roundPoints = new int[] { 50, 40, 30, 0 };
		j.roundGets = new int[] { 4, 3, 1, 0 };
		j.doGameEnd();
		// Seat 0 pays 0; seat 1 with 40 pays 2; seat 2 with 30 and one trick pays 4; seat 3 with
		// no trick pays 6, which reaches the till of 6.
		assertArrayEquals(new int[] { 0, 2, 4, 6 }, j.gamePoints);
		assertEquals(GameJudge.JS_GAME_END, j.state);

		// a round of equal points costs nothing; under the till the next round follows
		j = judge(GameJudge.GT_BURKOZEL, 2, 12);
		j.roundPoints = new int[] { 60, 60 };
		j.doGameEnd();
		assertArrayEquals(new int[] { 0, 0 }, j.gamePoints);
		assertEquals(GameJudge.JS_ROUND_END, j.state);
		// The round counter moves on to the next round.
		assertEquals(2, j.roundNum);

		// Bura: everyone under the best pays 2, and 31 points end the round at once
		j = judge(GameJudge.GT_BURA, 3, 12);
		assertFalse(j.checkGameEnded());
		j.roundPoints = new int[] { 31, 50, 31 };
		// 50 points pass the 31 that end a Bura round.
		assertTrue(j.checkGameEnded());
		j.doGameEnd();
		// Both seats with 31 still pay 2, since 50 is the best.
		assertArrayEquals(new int[] { 2, 0, 2 }, j.gamePoints);
	}

	@Test
	public void aRefusedMoveIsOfferedAgain() {
		GameJudge j = judge(GameJudge.GT_BURKOZEL, 3, 12);
		int[] spades = { c(S, V7), c(S, VK), c(S, V10), c(S, VJ) };
		j.playerCards[0] = spades.clone();
		j.playerCards[2] = new int[] { c(D, V7), c(D, V10), c(D, VK), c(D, VJ) };
		// Set as if the judge is waiting for seat 0's lead at turn 0.
		j.state = GameJudge.JS_MOVE_REACTION;
		// a lead of two suits, a card not in the hand, a card twice
		for (int[] refused : new int[][] { { c(S, V7), c(H, V7) }, { c(S, VA) }, { c(S, V7), c(S, V7) } }) {
			// Every refusal sends the state back to JS_MOVE and leaves turnNum at 0.
			j.playerTurn(0, refused);
			assertEquals(GameJudge.JS_MOVE, j.state);
			assertEquals(0, j.turnNum);
			// turn() offers the same move again.
			j.turn();
			assertEquals(GameJudge.JS_MOVE_REACTION, j.state);
		}
		j.playerTurn(0, spades);
		j.turn();
		// The accepted lead moves the turn on.
		assertEquals(1, j.turnNum);
		// after the lead a hand of one suit out of turn is no answer: seat 1 answers
		j.playerTurn(2, j.playerCards[2].clone());
		assertEquals(GameJudge.JS_MOVE, j.state);
		// The refused throw leaves the turn where it was.
		assertEquals(1, j.turnNum);
	}

	@Test
	public void aPlayerLeavingMidRoundStopsTheRound() {
		GameJudge j = judge(GameJudge.GT_BURKOZEL, 2, 12);
		// Starts a round with seat 0 and plays one step before the player leaves.
		j.start(0);
		j.turn();
		j.removePlayer(j.players[1]);
		j.turn();
		// The next step finds too few players and stops in JS_ILLEGAL_STATE.
		assertEquals(GameJudge.JS_ILLEGAL_STATE, j.state);
	}
}
