/*
 * Drives Table directly through its stage methods: blinds, hole cards, a betting round on each
 * street, then a showdown. ScriptedClient plays a fixed list of moves and records what the table
 * reports. The tests fix the chips, the deck order and the moves, so the expected cash can be
 * worked out by hand. The last test lets BasicBot play many hands to check that no chips are lost
 * or created.
 */
package org.galronor.poker.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.RaiseAction;
import org.galronor.poker.engine.bots.BasicBot;
import org.galronor.poker.engine.bots.Bot;
import org.junit.Test;

/**
 * Hands played through the table's stages in the order ru.telbemex.poker.game.GameJudge calls them.
 */
public class TableTest {

	/**
	 * Plays the moves it is given and keeps what it is told.
	 */
	private static class ScriptedClient extends Bot {
		/**
		 * Taken from the front. remove throws NoSuchElementException when the table asks for more
		 * moves than were scripted, which fails the test.
		 */
		final Deque<Action> moves = new ArrayDeque<Action>();
		final List<String> acted = new ArrayList<String>();
		/**
		 * One set per decision in order, so index 0 is the client's first decision.
		 */
		final List<Set<Action>> allowed = new ArrayList<Set<Action>>();
		List<Winner> winners;
		Player me;
		boolean sawOthersCards;

		ScriptedClient(Action... moves) {
			this.moves.addAll(Arrays.asList(moves));
		}

		@Override
		public Action act(Player me, BigDecimal minBet, BigDecimal currentBet, Set<Action> allowedActions) {
			allowed.add(allowedActions);
			return moves.remove();
		}

		@Override
		public void joinedTable(TableType type, BigDecimal bigBlind, List<Player> players, Player me) {
			this.me = me;
		}

		@Override
		public void playerActed(Player player) {
			acted.add(player.getId() + " " + player.getAction().getName());
		}

		@Override
		public void playerUpdated(Player player) {
			// The |= keeps it true once any other player's cards have been shown.
			sawOthersCards |= player != me && player.getCards().length > 0;
		}

		@Override
		public void handEnd(List<Winner> winners) {
			this.winners = winners;
		}

		@Override
		public void messageReceived(String message) {
		}

		@Override
		public void handStarted(Player dealer, BigDecimal bigBlind, List<Player> players) {
		}

		@Override
		public void actorRotated(Player actor) {
		}

		@Override
		public void boardUpdated(List<Card> cards, BigDecimal bet, BigDecimal pot) {
		}
	}

	/**
	 * Players A, B, C... with 100 each unless given, big blind 10; A deals the first hand.
	 */
	private static Table table(long[] cash, Client... clients) {
		Table table = new Table(TableType.NO_LIMIT, BigDecimal.TEN);
		for (int i = 0; i < clients.length; i++) {
			// Seats get the ids A, B, C... and the same text as the name.
			String id = "" + (char) ('A' + i);
			table.addPlayer(new Player(id, id, BigDecimal.valueOf(i < cash.length ? cash[i] : 100), clients[i]));
		}
		// Called once before the first hand.
		table.prepareGame();
		return table;
	}

	private static void postBlinds(Table table) {
		// Order matters: resetHand clears the last hand before each rotateActor picks the player
		// who posts the next blind.
		table.resetHand();
		table.rotateActor();
		table.postSmallBlind();
		table.rotateActor();
		table.postBigBlind();
	}

	/**
	 * Cards in dealing order: two rounds of hole cards from the left of the dealer, then a burnt
	 * card before the flop, the turn and the river.
	 */
	private static void stackDeck(Table table, String codes) {
		// Drops the shuffled cards so that cards are drawn in exactly the order given.
		table.deck.clear();
		for (String code : codes.split(" ")) {
			table.deck.add(new Card(code));
		}
	}

	private static void playToEnd(Table table) {
		table.dealHoleCards();
		bettingRound(table);
		// Flop, turn and river.
		for (int count : new int[] { 3, 1, 1 }) {
			// A hand won by folds deals no more cards.
			if (table.activePlayers.size() == 1) {
				return;
			}
			table.dealCommunityCards("street", count);
			bettingRound(table);
		}
		if (table.activePlayers.size() > 1) {
			table.doShowdown();
		}
	}

	private static void bettingRound(Table table) {
		// Held in an array so the lambda can write back the number of players still to act.
		final int[] playersToAct = { table.determineBettingPlayersCount() };
		while (playersToAct[0] > 0) {
			table.doAskPlayerBet(playersToAct[0], result -> playersToAct[0] = result);
		}
		// Runs after the last player of the round has acted.
		table.endBettingRound();
	}

	private static List<BigDecimal> cash(Table table) {
		List<BigDecimal> cash = new ArrayList<BigDecimal>();
		for (Player player : table.players) {
			cash.add(player.getCash());
		}
		return cash;
	}

	private static List<BigDecimal> amounts(long... amounts) {
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		for (long amount : amounts) {
			list.add(BigDecimal.valueOf(amount));
		}
		return list;
	}

	@Test
	public void blindsAndBettingRoundsGoInSeatOrderAndFoldsLeaveThePotToTheLast() {
		ScriptedClient a = new ScriptedClient(Action.CALL, Action.FOLD);
		ScriptedClient b = new ScriptedClient(Action.CALL, new BetAction(BigDecimal.TEN));
		ScriptedClient c = new ScriptedClient(Action.CHECK, Action.FOLD);
		Table table = table(new long[0], a, b, c);

		postBlinds(table);
		playToEnd(table);

		// A deals: B and C post the blinds, A opens, the big blind acts last; after the flop B opens
		assertEquals(Arrays.asList("B Small blind", "C Big blind", "A Call", "B Call", "C Check",
				"B Bet", "C Fold", "A Fold"), a.acted);
		// C's first decision, as big blind after plain calls, offers exactly check or raise, with
		// no call or fold.
		assertEquals(new HashSet<Action>(Arrays.asList(Action.CHECK, Action.RAISE)), c.allowed.get(0));
		assertEquals(3, table.board.size());
		assertEquals("B", a.winners.get(0).getPlayer().getId());
		// Pot 40: blinds 5 + 10, A's call of 10, B's 5 to complete, then B's flop bet of 10.
		assertEquals(0, BigDecimal.valueOf(40).compareTo(a.winners.get(0).getPrize()));
		// A 100 - 10, B 100 - 10 - 10 + 40, C 100 - 10.
		assertEquals(amounts(90, 120, 90), cash(table));
		// With no showdown, no other player's cards are ever shown.
		assertFalse(a.sawOthersCards);
	}

	@Test
	public void headsUpTheDealerPostsTheSmallBlindAndActsFirstBeforeTheFlopOnly() {
		ScriptedClient a = new ScriptedClient(Action.CALL, Action.CHECK, Action.CHECK, Action.CHECK);
		ScriptedClient b = new ScriptedClient(Action.CHECK, Action.CHECK, Action.CHECK, Action.CHECK);
		Table table = table(new long[0], a, b);

		postBlinds(table);
		playToEnd(table);

		// After the flop B acts first and A last, on the flop, the turn and the river.
		assertEquals(Arrays.asList("A Small blind", "B Big blind", "A Call", "B Check", "B Check", "A Check",
				"B Check", "A Check", "B Check", "A Check"), a.acted);
		// Whatever the showdown gives, the two stacks still add up to 200.
		assertEquals(0, BigDecimal.valueOf(200).compareTo(cash(table).get(0).add(cash(table).get(1))));
	}

	@Test
	public void anAllInWinsOnlyWhatItCoveredAndTheRestIsASidePot() {
		ScriptedClient s = new ScriptedClient(new RaiseAction(BigDecimal.valueOf(20)));
		ScriptedClient m = new ScriptedClient(Action.CALL, new BetAction(BigDecimal.valueOf(30)), Action.CHECK,
				Action.CHECK);
		ScriptedClient l = new ScriptedClient(Action.CALL, Action.CALL, Action.CHECK, Action.CHECK);
		// S has 20, M and L have 100 each. S deals, M posts 5 and L posts 10.
		Table table = table(new long[] { 20 }, s, m, l);

		postBlinds(table);
		// S holds aces, M kings, L queens
		stackDeck(table, "Kh Qh Ah Kd Qd Ad 4s 2c 7s 9d 5s Jc 6s 3h");
		// Dealing starts left of S: M, L, S get Kh Qh Ah, then Kd Qd Ad. The 4s, 5s and 6s are
		// burnt, so the board is 2c 7s 9d Jc 3h.
		playToEnd(table);

		// S's all-in for 20 is called by M and L, making a main pot of 60 that S's aces take. M's
		// bet of 30, called by L, makes a side pot of 60 for M's kings: M 100 - 50 + 60 = 110, L
		// 100 - 50 = 50.
		assertEquals(amounts(60, 110, 50), cash(table));
		// The showdown shows S the other players' cards.
		assertTrue(s.sawOthersCards);
		// A pair of aces, since the board pairs nothing.
		assertEquals(HandValueType.ONE_PAIR, table.players.get(0).getHandValue().getType());
	}

	@Test
	public void aSplitPotGivesTheOddChipToTheFirstWinnerLeftOfTheDealer() {
		ScriptedClient a = new ScriptedClient(Action.CALL, Action.CHECK, Action.CHECK, Action.CHECK);
		ScriptedClient b = new ScriptedClient(Action.FOLD);
		ScriptedClient c = new ScriptedClient(Action.CHECK, Action.CHECK, Action.CHECK, Action.CHECK);
		Table table = table(new long[0], a, b, c);

		postBlinds(table);
		// both play the straight on the board
		stackDeck(table, "7h 4c 2c 8h 5d 3d 9c Ts Js Qd 9d Kc 9h Ah");
		// B gets 7h 8h, C 4c 5d, A 2c 3d. With 9c, 9d and 9h burnt, the board is Ts Js Qd Kc Ah.
		playToEnd(table);

		// Pot 25 (blinds 5 + 10 and A's call of 10) splits into 12 and 12. The odd chip goes to C,
		// the first winner left of A: A 90 + 12, B 95, C 90 + 13.
		assertEquals(amounts(102, 95, 103), cash(table));
		// Both winners are reported, each with a share.
		assertEquals(2, c.winners.size());
	}

	@Test
	public void botsPlayHandsToTheEndAndHandOutTheWholePot() {
		// A fixed seed makes the bots and every run the same.
		Random random = new Random(7);
		Table table = table(new long[0], new BasicBot(random.nextInt(50), 100 - random.nextInt(10)),
				new BasicBot(random.nextInt(50), 100 - random.nextInt(10)),
				new BasicBot(random.nextInt(50), 100 - random.nextInt(10)),
				new BasicBot(random.nextInt(50), 100 - random.nextInt(10)));
		int playing = 4;
		// Stops after 300 hands or once only one player has chips.
		for (int hand = 0; hand < 300 && playing > 1; hand++) {
			postBlinds(table);
			playToEnd(table);

			BigDecimal total = BigDecimal.ZERO;
			playing = 0;
			for (BigDecimal cash : cash(table)) {
				assertTrue(cash.signum() >= 0);
				total = total.add(cash);
				// signum adds 1 for each player with chips left and 0 for a broke one.
				playing += cash.signum();
			}
			// 4 players of 100, so 400 chips must stay in play after every hand.
			assertEquals(0, BigDecimal.valueOf(400).compareTo(total));
		}
	}
}
