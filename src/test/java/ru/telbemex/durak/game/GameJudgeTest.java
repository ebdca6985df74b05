/*
 * Tests the durak judge directly, with no screen. position() starts a throw-in game, overwrites
 * trump, pack and hands, makes player 0 the attacker and runs the judge until it waits. Each Seat
 * records the judge's last offer, the annotations it broadcast and the final points, so a test
 * calls playerTurn, playerEnds, playerPass or playerGet, then advance(), then reads those records.
 * The last test lets DummyPlayer bots finish whole games of both types for two to four players.
 */
package ru.telbemex.durak.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Durak's rules in GameJudge: which card beats which, what may be added to an attack, taking, the
 * order of turns after a defence or a take, and the fool. Positions are dealt into the judge, then
 * it runs through turn() and the players' calls as the training table drives it.
 */
public class GameJudgeTest {

	static final int S = 0, C = 1, D = 2, H = 3; // spades, clubs, diamonds, hearts
	static final int V6 = 4, V7 = 5, V8 = 6, V9 = 7, V10 = 8, VQ = 10, VK = 11, VA = 12;

	/**
	 * Packs a suit and value into the int card code the judge keeps in hands, tables and offers.
	 */
	static int c(int suit, int value) {
		return GameJudge.cardCard(suit, value);
	}

	/** Keeps what the judge offers and tells it. */
	static class Seat extends GamePlayer {
		/**
		 * These fields hold only the latest offer and stay null until one comes, so a test reads
		 * them right after the advance that should produce it.
		 */
		int[] offer;
		boolean canGet, canPass, canEnd;
		int[] points;
		final List<String> told = new ArrayList<String>(); // "place:kind"

		Seat(GameJudge judge) {
			super(judge);
		}

		@Override
		public void judgeOffersTurn(int turnKind, int[] possibleCards, boolean canGet, boolean canPass, boolean canEnd) {
			offer = possibleCards;
			this.canGet = canGet;
			this.canPass = canPass;
			this.canEnd = canEnd;
		}

		@Override
		public void judgeAnnotation(int place, int kind) {
			told.add(place + ":" + kind);
		}

		@Override
		public void gameEndGame(int[] playerPoints) {
			points = playerPoints;
		}
	}

	/**
	 * A game past its first round with these hands, `deckLeft` cards still in the pack and player 0
	 * to attack.
	 */
	static GameJudge position(int trump, int deckLeft, int[]... hands) {
		// GT_THROWIN is the type set here; a test that needs another rule set changes gameType
		// after position() returns.
		GameJudge j = new GameJudge(GameJudge.GT_THROWIN, hands.length, 1);
		for (int i = 0; i < hands.length; i++)
			j.addPlayer(new Seat(j));
		// start(0) deals a normal game first; the assignments below then replace its deal.
		j.start(0);
		j.trump = trump;
		// deckPointer counts dealt cards, so deckLength - deckLeft leaves exactly deckLeft in the
		// pack; 0 empties it.
		j.deckPointer = j.deckLength - deckLeft;
		j.gameRound = 1;
		for (int i = 0; i < hands.length; i++) {
			System.arraycopy(hands[i], 0, j.playerCards[i], 0, hands[i].length);
			// Only the filled slots are marked CLEAR; slots past each hand's count keep what
			// start() left.
			Arrays.fill(j.playerCardsStates[i], 0, hands[i].length, GameJudge.CLEAR);
			j.playerCardsCount[i] = hands[i].length;
		}
		j.currentAttacker = 0;
		// alignRoles is called after currentAttacker is set, so the roles follow from the new
		// attacker.
		j.alignRoles();
		j.state = GameJudge.JS_ATTACK;
		advance(j);
		return j;
	}

	/** Runs the judge until it waits for a player (or the game ends). */
	static void advance(GameJudge j) {
		// turn() repeats while it changes state; an unchanged state means the judge waits on a
		// player. The 100-step cap keeps a cycle of states from hanging the test.
		for (int k = 0; k < 100; k++) {
			int s = j.state;
			j.turn();
			if (j.state == s)
				return;
		}
	}

	static Seat seat(GameJudge j, int place) {
		return (Seat) j.players[place];
	}

	static List<Integer> hand(GameJudge j, int place) {
		List<Integer> ret = new ArrayList<Integer>();
		for (int i = 0; i < j.playerCardsCount[place]; i++)
			ret.add(j.playerCards[place][i]);
		return ret;
	}

	@Test
	public void aCardBeatsAHigherOneOfItsSuitOrWithATrump() {
		int trump = c(H, V6);
		// cardCompare(a, b, trump) is true when a beats b: a higher card of b's suit, or a trump
		// over a non-trump.
		assertTrue(GameJudge.cardCompare(c(S, V9), c(S, V7), trump));
		assertFalse(GameJudge.cardCompare(c(S, V7), c(S, V9), trump));
		// A card of another non-trump suit never beats, however high.
		assertFalse(GameJudge.cardCompare(c(C, VA), c(S, V6), trump));
		assertTrue(GameJudge.cardCompare(c(H, V6), c(S, VA), trump));
		assertFalse(GameJudge.cardCompare(c(S, VA), c(H, V6), trump));
		assertTrue(GameJudge.cardCompare(c(H, V7), c(H, V6), trump));

		// the defender is offered exactly the cards that beat the attack, and may take
		GameJudge j = position(trump, 0,
				new int[] { c(S, V7), c(D, V10) },
				new int[] { c(S, V6), c(S, V9), c(C, VA), c(H, V6) });
		// Against S7, S6 is too low and CA is the wrong suit, which leaves S9 and the trump H6.
		j.playerTurn(0, c(S, V7));
		advance(j);
		assertArrayEquals(new int[] { c(S, V9), c(H, V6) }, seat(j, 1).offer);
		assertTrue(seat(j, 1).canGet);
	}

	@Test
	public void anAttackGrowsByItsValueAndThrowInsByTheTableValuesWhileTheDefenderCanAnswer() {
		GameJudge j = position(c(H, V6), 0,
				new int[] { c(S, V9), c(C, V9), c(D, V10), c(C, VK) },
				new int[] { c(S, V10), c(C, VQ), c(D, V6) });
		// All four cards are offered to open the attack.
		assertEquals(4, seat(j, 0).offer.length);

		// after a nine only the other nine may follow, or the attacker ends
		j.playerTurn(0, c(S, V9));
		assertArrayEquals(new int[] { c(C, V9) }, seat(j, 0).offer);
		assertTrue(seat(j, 0).canEnd);
		j.playerEnds(0);
		advance(j);
		assertArrayEquals(new int[] { c(S, V10) }, seat(j, 1).offer);

		// beaten: the attacker may throw in the values on the table (nine and ten), or pass
		j.playerTurn(1, c(S, V10));
		advance(j);
		// The table shows a nine and a ten, so CK is held back while C9 and D10 are offered.
		assertArrayEquals(new int[] { c(C, V9), c(D, V10) }, seat(j, 0).offer);
		assertTrue(seat(j, 0).canPass);

		// the defender holds two cards: the second unbeaten card ends the throw-ins
		j.playerTurn(0, c(C, V9));
		advance(j);
		assertArrayEquals(new int[] { c(D, V10) }, seat(j, 0).offer);
		j.playerTurn(0, c(D, V10));
		// No advance follows: the judge already waits in JS_DEFEND on player 1, who has two cards
		// against two unbeaten ones.
		assertEquals(GameJudge.JS_DEFEND, j.state);
	}

	@Test
	public void theTakerGetsTheTableAndThePlayerAfterHimAttacksNext() {
		// 11 in the pack is exactly what the refill needs: player 0 keeps 2 cards and needs 4, the
		// taker ends with 4 and needs 2, player 2 keeps 1 and needs 5.
		GameJudge j = position(c(H, V6), 11,
				new int[] { c(S, V6), c(C, V6), c(D, VA) },
				new int[] { c(D, V7), c(C, V10) },
				new int[] { c(D, V6), c(S, VA) });
		j.playerTurn(0, c(S, V6));
		j.playerEnds(0);
		advance(j);
		// With hearts trump, neither D7 nor C10 beats S6, so player 1 is offered no card, only the
		// take.
		assertNull(seat(j, 1).offer);
		j.playerGet(1);

		// the others may still throw in: the attacker passes, the next one adds his six
		advance(j);
		assertArrayEquals(new int[] { c(C, V6) }, seat(j, 0).offer);
		j.playerPass(0);
		advance(j);
		assertArrayEquals(new int[] { c(D, V6) }, seat(j, 2).offer);
		j.playerTurn(2, c(D, V6));
		advance(j);

		assertTrue(seat(j, 0).told.contains("1:" + GameJudge.ANNOTATION_GOT));
		assertTrue(hand(j, 1).containsAll(Arrays.asList(c(S, V6), c(D, V6), c(D, V7), c(C, V10))));
		// The taker is skipped: player 2 attacks next and player 0 defends.
		assertEquals(2, j.currentAttacker);
		assertEquals(0, j.currentDefender);
		// dealt back up to six from the pack
		for (int p = 0; p < 3; p++)
			assertEquals(6, j.playerCardsCount[p]);
	}

	@Test
	public void theDefenderAttacksNextAfterABeatenAttack() {
		GameJudge j = position(c(H, V6), 0,
				new int[] { c(S, V6), c(D, VK) },
				new int[] { c(S, V8), c(D, V7) },
				new int[] { c(C, V7), c(D, V9) });
		j.playerTurn(0, c(S, V6));
		advance(j);
		j.playerTurn(1, c(S, V8));
		advance(j);

		assertTrue(seat(j, 2).told.contains("-1:" + GameJudge.ANNOTATION_DONE));
		assertFalse(hand(j, 1).contains(c(S, V6)));
		// After a beaten attack the defender, player 1, attacks next and player 2 defends.
		assertEquals(1, j.currentAttacker);
		assertEquals(2, j.currentDefender);
	}

	@Test
	public void theBuckIsPassedOnWithACardOfTheAttacksValueOnlyIfTheNextPlayerCanTakeTheTable() {
		// three players: the defender lays his seven beside the attack and the next player defends both
		GameJudge j = position(c(H, V6), 10,
				new int[] { c(S, V7), c(D, VK), c(D, VQ) },
				new int[] { c(C, V7), c(S, V6) },
				new int[] { c(D, V6), c(D, V8), c(C, VA), c(S, VA) });
		// gameType is switched after position() set up the attack, so the pass-the-buck rules
		// apply from the first playerTurn on.
		j.gameType = GameJudge.GT_PASSTHEBUCK;
		j.playerTurn(0, c(S, V7));
		advance(j);
		assertArrayEquals(new int[] { c(C, V7) }, seat(j, 1).offer);
		j.playerTurn(1, c(C, V7));
		advance(j);
		assertTrue(seat(j, 0).told.contains("1:" + GameJudge.ANNOTATION_PASSTHEBUCK));
		assertEquals(2, j.currentDefender);
		// Both sevens now lie on the table as attacks: the lead first, then the passed card.
		assertEquals(Arrays.asList(c(S, V7), c(C, V7)), Arrays.asList(j.table[0][0], j.table[0][1]));
		// The offer answers S7: of player 2's cards only SA beats it, since D6 and D8 are diamonds
		// and CA is clubs.
		assertArrayEquals(new int[] { c(S, VA) }, seat(j, 2).offer);

		// two players: the attacker, left with one card, could not take two: the seven is not offered
		j = position(c(H, V6), 10,
				new int[] { c(S, V7), c(D, VK) },
				new int[] { c(C, V7), c(S, V6) });
		j.gameType = GameJudge.GT_PASSTHEBUCK;
		j.playerTurn(0, c(S, V7));
		advance(j);
		// The buck would return to the attacker, who holds one card, one short of the two the
		// table would then hold; so the seven is withheld and only taking remains.
		assertNull(seat(j, 1).offer);
		assertTrue(seat(j, 1).canGet);
	}

	@Test
	public void withAnEmptyPackTheLastPlayerHoldingCardsIsTheFool() {
		GameJudge j = position(c(H, V6), 0,
				new int[] { c(S, V6) },
				new int[] { c(S, V7), c(C, V8) });
		// Player 1 beats with S7 and keeps C8 while player 0 is out of cards; with nothing left to
		// draw, player 1 is the fool.
		j.playerTurn(0, c(S, V6));
		advance(j);
		j.playerTurn(1, c(S, V7));
		advance(j);

		assertEquals(GameJudge.JS_GAME_END, j.state);
		assertTrue(seat(j, 0).told.contains("0:" + GameJudge.ANNOTATION_PLUS1));
		assertTrue(seat(j, 0).told.contains("1:" + GameJudge.ANNOTATION_FOOL));
		// The fool's entry in the points is EMPTY.
		assertArrayEquals(new int[] { 4, GameJudge.EMPTY }, seat(j, 0).points);
	}

	@Test
	public void botsPlayWholeGamesOfBothKindsToTheirEnd() {
		// With a fixed seed the bots' random choices repeat, so a failing game can be replayed.
		P.rnd.setSeed(10);
		// gt covers game types 0 and 1, each with 2, 3 and 4 players.
		for (int gt = 0; gt < 2; gt++)
			for (int players = 2; players <= 4; players++) {
				GameJudge j = new GameJudge(gt, players, 1);
				for (int i = 0; i < players; i++)
					j.addPlayer(new DummyPlayer(j));
				j.start(0);
				// Each step runs the judge and then lets every player react; the 100000 cap ends a
				// game that never finishes, which the assert after the loop reports.
				for (int k = 0; k < 100000 && j.state != GameJudge.JS_GAME_END; k++) {
					j.turn();
					j.processPlayers();
					assertNotEquals(GameJudge.JS_ILLEGAL_STATE, j.state);
				}
				assertEquals(GameJudge.JS_GAME_END, j.state);
				int fools = 0;
				for (int p : j.playerPoints)
					if (p == GameJudge.EMPTY)
						fools++;
				// EMPTY in playerPoints marks the fool, and a game may have at most one.
				assertTrue(fools <= 1);
			}
	}
}
