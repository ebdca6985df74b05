/*
 * Runs one hold'em hand at a time over a list of seated Players. Each stage changes shared state
 * (activePlayers, bet, pot, contributions, the deck and the actor position) and then broadcasts it
 * to every client. Money always passes through the private pay, which keeps each player's bet, the
 * contributions of the hand, the pot and the round's highest bet in step; doShowdown later splits
 * the contributions into side pots. Moves arrive through a stored callback that either the client
 * or doAutoCheckFold answers, and the callback reports how many players still have to act.
 */
package org.galronor.poker.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galronor.poker.engine.actions.Action;
import org.galronor.poker.engine.actions.BetAction;
import org.galronor.poker.engine.actions.CallAction;
import org.galronor.poker.engine.actions.FoldAction;
import org.galronor.poker.engine.actions.RaiseAction;
import org.galronor.poker.engine.util.Callback;

/**
 * No-limit Texas hold'em table. A subclass runs the stages of a hand: resetHand, rotateActor,
 * postSmallBlind, rotateActor, postBigBlind, dealHoleCards, then betting rounds (doAskPlayerBet
 * until no player is left to act, then endBettingRound) between the community cards, and
 * doShowdown. Every client hears of every change; the others' hole cards stay hidden until the
 * showdown.
 */
public class Table {

	private static final int NO_OF_HOLE_CARDS = 2;

	/**
	 * Seats in table order; dealerPosition and actorPosition index this list, and it also holds
	 * players who sit out.
	 */
	protected final List<Player> players = new ArrayList<Player>();
	/**
	 * Players still in the current hand (not folded), in seat order.
	 */
	protected final List<Player> activePlayers = new ArrayList<Player>();
	protected final List<Card> board = new ArrayList<Card>();
	/**
	 * Highest bet of the current betting round.
	 */
	protected BigDecimal bet = BigDecimal.ZERO;
	protected final FinalRanking finalRankings = new FinalRanking();

	/**
	 * Cards still to deal, the next one first.
	 */
	final List<Card> deck = new ArrayList<Card>();

	private final TableType tableType;
	private final BigDecimal bigBlind;
	/**
	 * Everything put in during the hand: the current bets included.
	 */
	private BigDecimal pot = BigDecimal.ZERO;
	/**
	 * What each player put in during the hand, for the side pots.
	 */
	private final Map<Player, BigDecimal> contributions = new HashMap<Player, BigDecimal>();
	/**
	 * Least raise allowed: the last raise of the round, at least the big blind.
	 */
	private BigDecimal minRaise;
	/**
	 * Starts at -1, so the first resetHand puts the button on the first seat that is in the hand.
	 */
	private int dealerPosition = -1;
	private int actorPosition = -1;
	private Player actor;
	/**
	 * Set by doAskPlayerBet and cleared once the answer is applied; doAutoCheckFold does nothing
	 * while it is null.
	 */
	private Client.ActionCallback pendingCallback;
	private Set<Action> pendingAllowedActions;

	public Table(TableType tableType, BigDecimal bigBlind) {
		this.tableType = tableType;
		this.bigBlind = bigBlind;
		this.minRaise = bigBlind;
	}

	public void addPlayer(Player player) {
		players.add(player);
	}

	/**
	 * Seats are taken: every client learns the table and its own player.
	 */
	protected void prepareGame() {
		for (Player player : players) {
			player.getClient().joinedTable(tableType, bigBlind, players, player);
		}
	}

	/**
	 * Starts a hand with the players who have cash: the dealer button moves on and a new deck is
	 * shuffled. The next rotateActor lands on the small blind: left of the dealer, or the dealer
	 * himself heads-up.
	 */
	protected void resetHand() {
		board.clear();
		bet = BigDecimal.ZERO;
		pot = BigDecimal.ZERO;
		minRaise = bigBlind;
		contributions.clear();
		activePlayers.clear();
		for (Player player : players) {
			player.resetHand();
			// Players who sit out or have no cash are left out of the hand, so they are never
			// dealt to or asked.
			if (player.isActive() && player.getCash().signum() > 0) {
				activePlayers.add(player);
			}
		}
		// Runs after activePlayers is rebuilt, so the button only lands on a player in this hand.
		dealerPosition = nextPosition(dealerPosition, false);
		// rotateActor moves one seat on before the small blind. Heads-up it starts from the other
		// player, so the blind falls to the dealer; otherwise it starts from the dealer, so the
		// blind falls to his left.
		actorPosition = activePlayers.size() == 2 ? nextPosition(dealerPosition, false) : dealerPosition;

		deck.clear();
		for (int rank = 0; rank < Card.RANKS.length(); rank++) {
			for (int suit = 0; suit < Card.SUITS.length(); suit++) {
				deck.add(new Card("" + Card.RANKS.charAt(rank) + Card.SUITS.charAt(suit)));
			}
		}
		Collections.shuffle(deck);

		// Clients get a copy, so later folds do not change the list they were given.
		Player dealer = players.get(dealerPosition);
		for (Player player : players) {
			player.getClient().handStarted(dealer, bigBlind, new ArrayList<Player>(activePlayers));
		}
		for (Player player : players) {
			notifyPlayerUpdated(player, false);
		}
		notifyBoardUpdated();
	}

	/**
	 * The turn passes to the next player in the hand who still has cash.
	 */
	protected void rotateActor() {
		// Passing withCash skips all-in players, who have nothing left to act with.
		actorPosition = nextPosition(actorPosition, true);
		actor = players.get(actorPosition);
		for (Player player : players) {
			player.getClient().actorRotated(view(actor, player, false));
		}
	}

	protected Player getActor() {
		return actor;
	}

	/**
	 * The seat after the given one whose player is in the hand (and has cash, if asked).
	 */
	private int nextPosition(int position, boolean withCash) {
		for (int i = 1; i <= players.size(); i++) {
			int next = (position + i) % players.size();
			Player player = players.get(next);
			if (activePlayers.contains(player) && (!withCash || player.getCash().signum() > 0)) {
				return next;
			}
		}
		// When no seat qualifies, for example when everyone in the hand is all-in, the given
		// position is returned unchanged.
		return position;
	}

	protected void postSmallBlind() {
		// Halving a BigDecimal is exact: a big blind of 5 gives a small blind of 2.5.
		postBlind(bigBlind.divide(BigDecimal.valueOf(2)), Action.SMALL_BLIND);
	}

	protected void postBigBlind() {
		postBlind(bigBlind, Action.BIG_BLIND);
	}

	/**
	 * A player short of the blind puts in all he has.
	 */
	private void postBlind(BigDecimal amount, Action action) {
		// Table.pay lifts the round's highest bet to the blind, so the big blind sets the amount
		// to call.
		pay(actor, amount.min(actor.getCash()));
		actor.setAction(action);
		notifyPlayerActed(actor);
		notifyBoardUpdated();
	}

	/**
	 * Two cards to every player in the hand, one at a time from the left of the dealer. Only the
	 * owner's client sees the card.
	 */
	public void dealHoleCards() {
		List<Player> order = playersFromDealer();
		for (int i = 0; i < NO_OF_HOLE_CARDS; i++) {
			for (Player owner : order) {
				// Cards come off the front of the shuffled deck, one round per hole card.
				Card card = deck.remove(0);
				owner.addCard(card);
				for (Player player : players) {
					player.getClient().cardDealt(view(owner, player, false), owner == player ? card : null);
				}
			}
		}
	}

	/**
	 * Burns one card and turns the given number of cards onto the board.
	 */
	protected void dealCommunityCards(String phase, int count) {
		// The burnt card is only removed and is shown to nobody.
		deck.remove(0);
		for (int i = 0; i < count; i++) {
			board.add(deck.remove(0));
		}
		notifyMessage("Dealing the " + phase);
		notifyBoardUpdated();
	}

	/**
	 * Players to act in a betting round that starts now: those in the hand who have cash, or none
	 * when only one has cash and owes nothing.
	 */
	protected int determineBettingPlayersCount() {
		int count = 0;
		Player lastWithCash = null;
		for (Player player : activePlayers) {
			if (player.getCash().signum() > 0) {
				count++;
				lastWithCash = player;
			}
		}
		// Example: three players in the hand, two of them all-in, and the third has already
		// matched the bet; nobody has to act, so the round returns 0.
		if (count == 1 && lastWithCash.getBet().compareTo(bet) >= 0) {
			count = 0;
		}
		return count;
	}

	/**
	 * Asks the next actor for a move through his client and applies it. The callback receives how
	 * many players are still to act: one less after a check, call or fold, all the others with cash
	 * after a bet or raise, and 0 when the others have all folded (the last one has then won the
	 * pot).
	 */
	protected void doAskPlayerBet(final int playersToAct, final Callback<Integer> callback) {
		rotateActor();
		final Player player = actor;
		// The allowed moves are fixed when the question is asked, and doAutoCheckFold later reads
		// the same set.
		pendingAllowedActions = getAllowedActions(player);
		pendingCallback = new Client.ActionCallback() {
			@Override
			public void onPlayerAction(Action action) {
				// Only the first answer counts: a late reply after doAutoCheckFold is dropped.
				if (pendingCallback != this) {
					return;
				}
				pendingCallback = null;
				// The answer is applied at once and its count of players still to act goes to the
				// stage's callback.
				callback.onDone(applyAction(player, action, playersToAct));
			}
		};
		// The client gets the big blind as the least bet, along with the round's highest bet.
		player.getClient().act(player, bigBlind, bet, pendingAllowedActions, pendingCallback);
	}

	/**
	 * Answers for the actor: a check when it is free, otherwise a fold.
	 */
	protected void doAutoCheckFold() {
		if (pendingCallback != null) {
			// The set holds the Action constants, and contains compares them by identity.
			pendingCallback.onPlayerAction(pendingAllowedActions.contains(Action.CHECK) ? Action.CHECK : Action.FOLD);
		}
	}

	private Set<Action> getAllowedActions(Player player) {
		Set<Action> actions = new HashSet<Action>();
		// Example: with a bet of 10 and 10 already in, the player may check or raise; with no bet
		// at all, he may check or bet.
		BigDecimal toCall = bet.subtract(player.getBet());
		if (toCall.signum() == 0) {
			actions.add(Action.CHECK);
			actions.add(bet.signum() == 0 ? Action.BET : Action.RAISE);
		} else {
			actions.add(Action.CALL);
			actions.add(Action.FOLD);
			// Example: with a bet of 10, a player who has 4 in and 6 left may only call all-in or
			// fold, because a raise needs cash beyond the call.
			if (player.getCash().compareTo(toCall) > 0) {
				actions.add(Action.RAISE);
			}
		}
		return actions;
	}

	/**
	 * A bet or raise puts in its amount, at least the least raise and at most the cash.
	 */
	private int applyAction(Player player, Action action, int playersToAct) {
		// The default for check, call and fold: one player fewer left to act.
		int result = playersToAct - 1;
		if (action instanceof FoldAction) {
			// A folded player's chips stay in pot and contributions, so they still go into the
			// side pots.
			activePlayers.remove(player);
		} else if (action instanceof CallAction) {
			// A call that is short of cash puts in everything that is left.
			pay(player, bet.subtract(player.getBet()).min(player.getCash()));
		} else if (action instanceof BetAction || action instanceof RaiseAction) {
			// Action.BET and Action.RAISE carry no amount, which counts as a least raise.
			BigDecimal amount = action.getAmount() == null ? BigDecimal.ZERO : action.getAmount();
			// Example: with a bet of 10 and a least raise of 10, a player with nothing in who
			// names 15 goes to 20; one who names 40 goes to 40.
			BigDecimal raiseTo = player.getBet().add(amount).max(bet.add(minRaise));
			BigDecimal previousBet = bet;
			pay(player, raiseTo.subtract(player.getBet()).min(player.getCash()));
			// An all-in too small to top the bet counts like a call: the count and the least raise
			// stay.
			if (bet.compareTo(previousBet) > 0) {
				// Raising from 10 to 40 makes 30 the new least raise; a raise from 10 to 20 leaves
				// it at 10.
				minRaise = minRaise.max(bet.subtract(previousBet));
				result = 0;
				// Everyone else with cash must act again; all-in players are left out.
				for (Player other : activePlayers) {
					if (other != player && other.getCash().signum() > 0) {
						result++;
					}
				}
			}
		}
		player.setAction(action);
		notifyPlayerActed(player);
		notifyMessage(player.getName() + " " + action.getVerb());
		notifyBoardUpdated();

		// The last player left takes the whole pot without a showdown, and the stage's callback
		// then gets 0.
		if (activePlayers.size() == 1) {
			awardPrizes(Collections.singletonMap(activePlayers.get(0), pot), false);
			result = 0;
		}
		return result;
	}

	private void pay(Player player, BigDecimal amount) {
		player.pay(amount);
		BigDecimal contribution = contributions.get(player);
		// contributions builds up over the whole hand, while the player's bet is zeroed each
		// round.
		contributions.put(player, contribution == null ? amount : contribution.add(amount));
		pot = pot.add(amount);
		// Only a larger bet raises the round's highest bet; short all-ins leave it unchanged.
		if (player.getBet().compareTo(bet) > 0) {
			bet = player.getBet();
		}
	}

	/**
	 * The bets of the round go into the pot; the next round starts left of the dealer.
	 */
	protected void endBettingRound() {
		bet = BigDecimal.ZERO;
		minRaise = bigBlind;
		// rotateActor starts from the dealer, so the first to act is the next player to his left
		// who has cash.
		actorPosition = dealerPosition;
		for (Player player : players) {
			// Bets are only zeroed here, since pay already added them to pot and contributions.
			player.setBet(BigDecimal.ZERO);
			notifyPlayerUpdated(player, false);
		}
		notifyBoardUpdated();
	}

	/**
	 * Shows the hands and shares the pot. Every level of contribution makes a pot for the players
	 * in the hand who put in at least that much; the best hands among them split it, any odd chip
	 * going to the first of them from the left of the dealer.
	 */
	protected void doShowdown() {
		for (Player player : activePlayers) {
			// The board plus two hole cards, which HandValue searches for the best five.
			List<Card> hand = new ArrayList<Card>(board);
			Collections.addAll(hand, player.getCards());
			player.setHandValue(new HandValue(hand));
		}

		// The distinct contributions of the players still in the hand, smallest first.
		TreeSet<BigDecimal> levels = new TreeSet<BigDecimal>();
		for (Player player : activePlayers) {
			levels.add(contribution(player));
		}
		Map<Player, BigDecimal> prizes = new LinkedHashMap<Player, BigDecimal>();
		BigDecimal previousLevel = BigDecimal.ZERO;
		for (BigDecimal level : levels) {
			BigDecimal sidePot = BigDecimal.ZERO;
			// All seats are summed, so chips from folded players go into the pots too.
			for (Player player : players) {
				BigDecimal contribution = contribution(player);
				// Example: A all-in for 50, B and C with 100 each, D folded after 30. The levels
				// are 50 and 100; the first pot is 50+50+50+30 = 180 for A, B and C, and the
				// second is 50+50 = 100 for B and C.
				sidePot = sidePot.add(contribution.min(level).subtract(contribution.min(previousLevel)));
				if (level.compareTo(levels.last()) == 0) {
					// what folded players put in beyond everyone still in the hand
					sidePot = sidePot.add(contribution.subtract(level).max(BigDecimal.ZERO));
				}
			}
			List<Player> best = new ArrayList<Player>();
			for (Player player : playersFromDealer()) {
				if (contribution(player).compareTo(level) >= 0) {
					// Players are visited from the dealer's left, so best.get(0) is the earliest
					// of the tied best hands.
					int compared = best.isEmpty() ? 1 : player.getHandValue().value - best.get(0).getHandValue().value;
					if (compared > 0) {
						best.clear();
					}
					if (compared >= 0) {
						best.add(player);
					}
				}
			}
			// Rounding down at the pot's scale: a pot of 25 split two ways gives 12 each and 1 odd
			// chip; 2.5 gives 1.2 each and 0.1 over.
			BigDecimal share = sidePot.divide(BigDecimal.valueOf(best.size()), sidePot.scale(), RoundingMode.DOWN);
			BigDecimal oddChips = sidePot.subtract(share.multiply(BigDecimal.valueOf(best.size())));
			for (Player winner : best) {
				BigDecimal prize = prizes.get(winner);
				// The first winner takes the odd chips, then they are zeroed for the others.
				prizes.put(winner, (prize == null ? BigDecimal.ZERO : prize).add(share).add(oddChips));
				oddChips = BigDecimal.ZERO;
			}
			previousLevel = level;
		}

		awardPrizes(prizes, true);
	}

	/**
	 * Pays the prizes, shows the players still in the hand (with their cards at a showdown) and
	 * ends the hand.
	 */
	private void awardPrizes(Map<Player, BigDecimal> prizes, boolean showCards) {
		List<Winner> winners = new ArrayList<Winner>();
		// prizes keeps the order of the first award, so handEnd lists the winners in that order.
		for (Player winner : prizes.keySet()) {
			winner.win(prizes.get(winner));
			winners.add(new Winner(winner, prizes.get(winner)));
		}
		pot = BigDecimal.ZERO;
		contributions.clear();
		// Only players still in the hand are shown, so folded hands stay hidden even at the
		// showdown.
		for (Player player : activePlayers) {
			notifyPlayerUpdated(player, showCards);
		}
		for (Player player : players) {
			player.getClient().handEnd(winners);
		}
	}

	private BigDecimal contribution(Player player) {
		BigDecimal contribution = contributions.get(player);
		return contribution == null ? BigDecimal.ZERO : contribution;
	}

	/**
	 * Players in the hand in seat order, starting left of the dealer.
	 */
	private List<Player> playersFromDealer() {
		List<Player> order = new ArrayList<Player>();
		for (int i = 1; i <= players.size(); i++) {
			Player player = players.get((dealerPosition + i) % players.size());
			if (activePlayers.contains(player)) {
				order.add(player);
			}
		}
		return order;
	}

	/**
	 * The player as the viewer may see him: the hole cards only for himself or at the showdown.
	 */
	private static Player view(Player player, Player viewer, boolean showCards) {
		// The owner, and everyone at the showdown, gets the live Player object itself rather than
		// a copy.
		return showCards || player == viewer ? player : player.publicClone();
	}

	private void notifyPlayerUpdated(Player updated, boolean showCards) {
		for (Player player : players) {
			player.getClient().playerUpdated(view(updated, player, showCards));
		}
	}

	private void notifyPlayerActed(Player acted) {
		for (Player player : players) {
			player.getClient().playerActed(view(acted, player, false));
		}
	}

	/**
	 * Clients get the board, the highest bet of the round and the pot.
	 */
	private void notifyBoardUpdated() {
		// One copy of the board for all clients, so a client cannot change the table's board.
		List<Card> cards = new ArrayList<Card>(board);
		for (Player player : players) {
			player.getClient().boardUpdated(cards, bet, pot);
		}
	}

	private void notifyMessage(String message) {
		for (Player player : players) {
			player.getClient().messageReceived(message);
		}
	}
}
