package ru.telbemex.burkozel.game;

import java.util.Arrays;

/**
 * Referee for one game: turn() runs the automatic phases, and playerTurn, playerCombination and
 * playerNextRound move it on while it waits for players.
 */
public class GameJudge {

	// Game types
	public static final int GT_BURA = 0;
	public static final int GT_BURKOZEL = 1;
	public static final int GT_COUNT = 2;

	// Combination IDs
	public static final int COMB_BURA = 0;
	public static final int COMB_MOLODKA = 1;
	public static final int COMB_MOSKVA = 2;
	public static final int COMB_4KONCA = 3;
	/**
	 * playerTurn treats COMB_BURA..COMB_4KONCA as a range, so keep COMB_ONESUIT after them.
	 */
	public static final int COMB_ONESUIT = 4;

	public static final int COMB_NONE = -1;

	// Card places
	public static final int EMPTY = -1;
	/**
	 * EMPTY also means "no free slot" from getFreeCardPlace, which callers test with > EMPTY.
	 */
	public static final int HIDDEN = -2;

	public static final int WAITING_CARD = -3;

	/**
	 * All the cards points
	 */
	public static final int[] CARDS_PTS = { 0, 0, 0, 0, 0, 0, 0, 0, 10, 2, 3, 4, 11 };
	
	/**
	 * Card values to compare
	 */	
	public static final int[] CARDS_VALS = { 2, 3, 4, 5, 6, 7, 8, 9, 13, 10, 11, 12, 14 };

	public static final int JS_CREATED = 0;
	public static final int JS_ILLEGAL_STATE = 1;
	public static final int JS_DEAL = 2;
	public static final int JS_TRUMP_REVEAL = 3;
	public static final int JS_MOVE = 4;
	public static final int JS_MOVE_REACTION = 5;
	public static final int JS_GET = 6;
	public static final int JS_ROUND_END = 7;
	public static final int JS_GAME_END = 8;

	public static final int CLEAR = 1;

	public static final int ALLOWED = 3;

	/**
	 * Active player annotation
	 */
	public static final int ANNOTATION_MOVE = 0;
	

	/**
	 * Game type: 0 - Bura; 1 - Burkozel
	 */
	public int gameType;

	/**
	 * The total number of players
	 */
	public int playerCount;

	/**
	 * The number of cards placed on table in one turn
	 */
	int tableTurnCardsCount;

	/**
	 * An array of the players
	 */
	GamePlayer[] players;

	
	/**
	 * Current game state
	 */
	int state = JS_CREATED;

	/**
	 * Game deck
	 */
	int[] deck;

	/**
	 * Deck length
	 */
	int deckLength;

	/**
	 * Deck pointer
	 */
	int deckPointer;

	/**
	 * How many game points end the game
	 */
	public int playPointsTill = 12;
	
	/**
	 * Trump card
	 */
	int trump;

	/**
	 * Player cards: as they are in the hands
	 */
	int[][] playerCards;

	/**
	 * Cards those the players place on the table
	 */
	int[][] table;

	/**
	 * Current turn number
	 */
	int turnNum;

	/**
	 * How many cards are thrown this turn
	 */
	int thisTurnCardsCount;

	/**
	 * Turn starter
	 */
	int turnStarter;

	/**
	 * Current round number
	 */
	int roundNum;

	/**
	 * How many tricks got player
	 */
	int[] roundGets;

	/**
	 * How many points each player has this round
	 */
	int[] roundPoints;

	/**
	 * What are the game scores
	 */
	int[] gamePoints;

	/**
	 * Checks if the player is ready to the next round
	 */
	boolean[] playerReadyToNextRound;

	
	// Temp variables
	final int[] suitCount = new int[4];	

	
	/**
	 * The Game Judge constructor
	 * 
	 * @param gameType
	 *            - current game type
	 * @param playerCount
	 *            - how many players should we have?
	 */
	public GameJudge(int gameType, int playerCount, int playPointsTill) {
		this.gameType = gameType;
		this.playPointsTill = playPointsTill;
		this.playerCount = playerCount;

		if (this.gameType != GT_BURA && this.gameType != GT_BURKOZEL)
			this.gameType = GT_BURA;

		// Hand size and largest throw: 3 in Bura, 4 in Burkozel.
		this.tableTurnCardsCount = (this.gameType == GT_BURA) ? 3 : 4;

		this.players = new GamePlayer[playerCount];
		Arrays.fill(this.players, null);
		
		this.deck = new int[36];
		this.deckLength = this.deck.length;

		this.playerCards = new int[playerCount][this.tableTurnCardsCount];
		for (int i = 0; i < playerCount; i++)
			Arrays.fill(this.playerCards[i], EMPTY);

		// Rows follow turn order within a trick, not seats: doGet maps row i to seat (turnStarter
		// + i).
		this.table = new int[playerCount][this.tableTurnCardsCount];
		for (int i = 0; i < playerCount; i++)
			Arrays.fill(this.table[i], EMPTY);

		this.roundNum = 1;

		this.roundGets = new int[playerCount];
		this.roundPoints = new int[playerCount];
		this.gamePoints = new int[playerCount];

		Arrays.fill(this.roundGets, 0);
		Arrays.fill(this.roundPoints, 0);
		Arrays.fill(this.gamePoints, 0);

		this.playerReadyToNextRound = new boolean[playerCount];
	}

	/**
	 * Add player!
	 * 
	 * @param newPlayer
	 *            - who wants to join our game?
	 */
	synchronized public void addPlayer(GamePlayer newPlayer) {
		// Takes the first free seat, or drops the player silently when none is free; judgeInit
		// runs before the announcements, which reach the newcomer too.
		for (int i = 0; i < this.playerCount; i++) {
			if (this.players[i] == null) {
				this.players[i] = newPlayer;
				newPlayer.judgeInit(i);

				for (int j = 0; j < this.playerCount; j++) {
					if (this.players[j] != null)
						this.players[j].gamePlayerAdded(i, this.players[i]);
				}

				break;
			}
		}
	}

	/**
	 * Remove player!
	 * 
	 * @param oldPlayer
	 *            - who doesn't want to play this game?
	 */
	synchronized public void removePlayer(GamePlayer oldPlayer) {
		if (oldPlayer != null) {
			for (int i = 0; i < this.playerCount; i++) {
				if (this.players[i] == oldPlayer) {
					// Everyone, the leaving player included, is told before the seat is cleared.
					for(int j = 0; j<this.playerCount; j++) {
						if(this.players[j] != null)
							this.players[j].gamePlayerRemoved(i);
					}

					this.players[i] = null;
					
					// A round cannot go on with an empty seat, as start() also refuses one.
					if (this.state >= JS_DEAL && this.state <= JS_GET)
						this.state = JS_ILLEGAL_STATE;
					
					break;
				}
			}
		}
	}
	
	public void processPlayers() {
		for (int i = 0; i < this.playerCount; i++) {
			// A null seat or a failing player is skipped so the rest still run.
			try {
				this.players[i].process();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Start the game!
	 * 
	 * @param turnStarterNum
	 *            - who will be the current turn starter?
	 */
	public void start(int turnStarterNum) {
		try {
			// Only a new judge or a finished round can start; any failed check leaves
			// JS_ILLEGAL_STATE, where turn() does nothing.
			if (this.state != JS_CREATED && this.state != JS_ROUND_END) {
				throw new Exception();
			}

			if (this.gameType < 0 || this.gameType >= GT_COUNT) {
				throw new Exception();
			}

			for (int i = 0; i < this.playerCount; i++) {
				if (this.players[i] == null)
					throw new Exception();

				this.players[i].gameStartRound(this.roundNum);
			}

			this.trump = EMPTY;
			this.turnStarter = turnStarterNum;

			this.deckPointer = 0;
			int deckPointer = 0;
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 9; j++) {
					// Card = suit * 16 + value, with value 4..12 indexing CARDS_PTS and
					// CARDS_VALS; suit 2 and j 3 give 39.
					this.deck[deckPointer++] = i * 16 + j + 4;
				}
			}

			// Shuffle it!
			for (int i = 0; i < this.deckLength; i++) {
				int iRnd = P.rnd.nextInt(this.deckLength);
				int t = this.deck[i];
				this.deck[i] = this.deck[iRnd];
				this.deck[iRnd] = t;
			}

			for (int i = 0; i < this.playerCount; i++) {
				Arrays.fill(this.playerCards[i], EMPTY);
			}

			Arrays.fill(this.roundGets, 0);
			Arrays.fill(this.roundPoints, 0);

			// Game points carry over between rounds.
			if (this.state == JS_CREATED)
				Arrays.fill(this.gamePoints, 0);

			this.state = JS_DEAL;
		} catch (Exception e) {
			this.state = JS_ILLEGAL_STATE;
		}
	}

	public void turn() {
		switch (this.state) {
		case JS_DEAL:
			doDeal();
			break;
		case JS_TRUMP_REVEAL:
			doTrumpReveal();
			break;
		case JS_MOVE:
			doMove();
			break;
		case JS_GET:
			doGet();
			break;
		}
	}

	/**
	 * Get the internal id of the free card place in playerCards structure for
	 * the player
	 * 
	 * @param place
	 *            - player place
	 * @return free place
	 */
	int getFreeCardPlace(int place) {
		try {
			for (int i = 0; i < this.tableTurnCardsCount; i++) {
				if (this.playerCards[place][i] == EMPTY)
					return i;
			}
		} catch (Exception e) {
		}

		return EMPTY;
	}

	/**
	 * Do the deal
	 */
	void doDeal() {
		if (!checkGameEnded()) {
			int curPlr = this.turnStarter;
			// Deals one card per seat per pass from the starter until the starter's hand is full
			// or the deck runs out; only the receiver sees the card, the others get HIDDEN.
			while (getFreeCardPlace(this.turnStarter) > EMPTY) {
				int i;
				for (i = 0; i < this.playerCount; i++) {
					if (this.deckPointer >= this.deckLength)
						break;								

					for (int j = 0; j < this.playerCount; j++) {
						this.players[j].gameDeal(curPlr, j == curPlr ? this.deck[this.deckPointer] : HIDDEN);
					}

					int fp = getFreeCardPlace(curPlr);
					if(fp > EMPTY)
						this.playerCards[curPlr][fp] = this.deck[this.deckPointer];
					
					this.deckPointer++;
					
					curPlr = (curPlr + 1) % this.playerCount;
				}

				if (i < this.playerCount)
					break;
			}

			this.turnNum = 0;
			this.thisTurnCardsCount = 0;
		}

		// Trump is EMPTY only on a round's first deal, so it is revealed once; later deals check
		// whether the round is over.
		if (this.trump == EMPTY) {
			this.state = JS_TRUMP_REVEAL;
		} else {
			// last card
			if (this.checkGameEnded()) {
				doGameEnd();
			} else {
				this.state = JS_MOVE;
			}
		}
	}

	/**
	 * Do the trump reveal
	 */
	void doTrumpReveal() {
		this.trump = this.deck[this.deckLength - 1];

		for (int i = 0; i < this.playerCount; i++) {
			this.players[i].gameTrumpReveal(this.trump);
		}

		this.state = JS_MOVE;
	}

	/**
	 * Do move offering
	 */
	void doMove() {
		int act = (this.turnStarter + this.turnNum) % this.playerCount;

		for (int i = 0; i < this.playerCount; i++)
			this.players[i].judgeAnnotation(act, ANNOTATION_MOVE);

		// search for combinations
		boolean notifyStarter = true;
		// Combinations are offered only on a trick's first throw; a starter holding one gets that
		// offer instead of the plain COMB_NONE one.
		if (this.turnNum == 0) {
			for (int i = 0; i < this.playerCount; i++) {
				int comb = this.getCombinationId(this.playerCards[i]);

				if (comb != COMB_NONE) {
					this.players[i].judgeOffersTurn(this.turnNum, comb);

					if (i == act)
						notifyStarter = false;
				}
			}
		}

		// if no one offers combinations, the starter may do what she wants!
		if (notifyStarter)
			this.players[act].judgeOffersTurn(this.turnNum, COMB_NONE);

		this.state = JS_MOVE_REACTION;
	}

	/**
	 * Get combination id if the cards contain it
	 * 
	 * @param cards
	 *            - cards to check
	 * @return combination id, -1 otherwise
	 */
	int getCombinationId(int[] cards) {
		if (cards != null && cards.length >= 1) {
			// suitCount is a shared buffer, so this method must not run on two threads at once.
			Arrays.fill(this.suitCount, 0);

			int trumpSuit = cardSuit(this.trump);

			int aceCount = 0, tenCount = 0;
			boolean trumpAce = false, trumpTen = false;
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != EMPTY) {
					this.suitCount[cardSuit(cards[i])]++;

					if (cardValue(cards[i]) == 8) {
						tenCount++;

						if (cardSuit(cards[i]) == trumpSuit)
							trumpTen = true;
					}

					if (cardValue(cards[i]) == 12) {
						aceCount++;

						if (cardSuit(cards[i]) == trumpSuit)
							trumpAce = true;
					}
				}
			}

			for (int i = 0; i < 4; i++) {
				if (this.suitCount[i] == this.tableTurnCardsCount) {
					return i == trumpSuit ? COMB_BURA : COMB_MOLODKA;
				}
			}

			if (gameType == GT_BURKOZEL) {
				// Moskva: three aces including the trump ace; 4 konca: four tens or aces, one of
				// them of the trump suit.
				if (trumpAce && aceCount == 3) {
					return COMB_MOSKVA;
				}

				if ((aceCount + tenCount) == 4 && ( trumpAce || trumpTen)) {
					return COMB_4KONCA;
				}
			}

			// A full hand of one suit already returned above, so this matches only shorter throws
			// of one suit, such as any single card; an EMPTY entry prevents it.
			int[] scounts = countSuits(cards);
			for (int i = 0; i < scounts.length; i++) {
				if (scounts[i] == cards.length)
					return COMB_ONESUIT;
			}

			return COMB_NONE;
		}

		return COMB_NONE;
	}

	/**
	 * A player makes it's move
	 * 
	 * @param playerNum
	 *            - player place
	 * @param cards
	 *            - cards he thrown
	 */
	public void playerTurn(int playerNum, int[] cards) {
		// A rejected move during JS_MOVE_REACTION goes back to JS_MOVE, so turn() offers the move
		// again; in other states the state is kept.
		int nstate = JS_MOVE;
		if (this.state == JS_MOVE_REACTION) {
			int act = (this.turnStarter + this.turnNum) % this.playerCount;
			if (cards != null && cards.length > 0) {
				int ccomb = getCombinationId(cards);
				// Out of turn, only BURA..4KONCA may be thrown, and only on the first throw, where
				// that player becomes the starter.
				if (playerNum == act || (this.turnNum == 0 && ccomb >= COMB_BURA && ccomb <= COMB_4KONCA)) {
					if (playerNum != act && this.turnNum == 0)
						this.turnStarter = playerNum;

					// The lead must be a combination, so a mixed-suit lead passes only as Moskva
					// or 4 konca.
					if (ccomb != COMB_NONE || this.turnNum != 0) {
						// A card that the hand does not hold (or holds fewer times) counts as empty.
						int emptyCount = 0;
						int[] hand = this.playerCards[playerNum].clone();
						for (int i = 0; i < cards.length; i++) {
							int j = 0;
							while (j < hand.length && (cards[i] == EMPTY || hand[j] != cards[i]))
								j++;
							if (j < hand.length)
								hand[j] = EMPTY;
							else
								emptyCount++;
						}

						// Later throws must match the lead's card count.
						if (emptyCount == 0
								&& (this.thisTurnCardsCount == 0 || this.thisTurnCardsCount == cards.length)) {
							if (this.thisTurnCardsCount == 0)
								this.thisTurnCardsCount = cards.length;

							System.arraycopy(cards, 0, this.table[this.turnNum], 0, this.thisTurnCardsCount);

							for (int i = 0; i < this.thisTurnCardsCount; i++) {
								for (int j = 0; j < this.tableTurnCardsCount; j++) {
									if (this.playerCards[playerNum][j] == cards[i]) {
										this.playerCards[playerNum][j] = EMPTY;
										break;
									}
								}
							}

							for (int i = 0; i < this.playerCount; i++) {
								this.players[i].gamePlayerTurns(playerNum, this.turnNum, cards);
							}

							nstate = JS_MOVE;
							this.turnNum++;

							if (this.turnNum >= this.playerCount)
								nstate = JS_GET;
						}
					}
				}
			}
		} else {
			nstate = this.state;
		}

		this.state = nstate;
	}

	/**
	 * Who got this turn cards?
	 */
	void doGet() {
		// A later player takes over only if each of its cards beats the taker's card at the same
		// position; ties stay with the earlier seat.
		int getter = this.turnStarter;
		int getterTP = 0;

		for (int i = 1; i < this.playerCount; i++) {
			int pretender = (this.turnStarter + i) % this.playerCount;
			int pretenderTP = i;

			for (int j = 0; j < this.tableTurnCardsCount; j++) {
				if (this.table[pretenderTP][j] != EMPTY && this.table[getterTP][j] != EMPTY
						&& !cardCompare(this.table[pretenderTP][j], this.table[getterTP][j], this.trump)) {
					pretender = getter;
					pretenderTP = getterTP;

					break;
				}
			}

			getter = pretender;
			getterTP = pretenderTP;
		}

		// The winner leads next and scores all table cards; values 8 and 12 give 10 + 11 = 21.
		this.turnStarter = getter;

		for (int i = 0; i < this.playerCount; i++)
			this.players[i].gamePlayerGets(getter);

		this.roundGets[getter]++;
		for (int i = 0; i < this.playerCount; i++) {
			for (int j = 0; j < this.tableTurnCardsCount; j++) {
				if (this.table[i][j] != EMPTY)
					this.roundPoints[getter] += CARDS_PTS[cardValue(this.table[i][j])];
			}
		}

		for (int i = 0; i < this.playerCount; i++) {
			Arrays.fill(this.table[i], EMPTY);
		}

		this.state = JS_DEAL;
	}

	/**
	 * Players makes it's combination
	 * 
	 * @param playerNum
	 *            - player place
	 * @param combinationId
	 *            - what kind of combination is this?
	 */
	public void playerCombination(int playerNum, int combinationId) {
		// Only on the lead, and only for the combination the hand really holds; COMB_ONESUIT
		// builds no throw and is ignored.
		if (this.state == JS_MOVE_REACTION && this.turnNum == 0) {
			if (combinationId == getCombinationId(this.playerCards[playerNum])) {
				int[] moveCards = null;

				if (combinationId == COMB_BURA || combinationId == COMB_MOLODKA || combinationId == COMB_4KONCA) {
					moveCards = new int[this.tableTurnCardsCount];
					System.arraycopy(this.playerCards[playerNum], 0, moveCards, 0, this.tableTurnCardsCount);
				}

				if (combinationId == COMB_MOSKVA) {
					// Trump ace first, then the two other aces; playerTurn rechecks the three as
					// Moskva.
					moveCards = new int[3];

					int c = 0;
					moveCards[c++] = cardCard(cardSuit(this.trump), cardValue(12));
					for (int i = 0; i < this.tableTurnCardsCount; i++) {
						if (this.playerCards[playerNum][i] != moveCards[0]
								&& cardValue(this.playerCards[playerNum][i]) == 12) {
							if (c > 2)
								break;

							moveCards[c++] = this.playerCards[playerNum][i];
						}
					}
				}

				if (moveCards != null) {
					// Set first so playerTurn sees the claimant as the active player.
					this.turnStarter = playerNum;

					playerTurn(playerNum, moveCards);
				}
			}
		}
	}

	/**
	 * Check if the game is ended
	 * 
	 * @return true if no more cards and turns
	 */
	boolean checkGameEnded() {
		// In Bura, 31 round points end the round at once; otherwise it ends when the deck is spent
		// and all hands are empty.
		if (this.gameType == GT_BURA) {
			for (int i = 0; i < this.playerCount; i++) {
				if (this.roundPoints[i] >= 31)
					return true;
			}
		}

		if (this.deckPointer >= this.deckLength) {
			for (int i = 0; i < this.playerCount; i++) {
				for (int j = 0; j < this.tableTurnCardsCount; j++) {
					if (this.playerCards[i][j] != EMPTY)
						return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Do the game end: set new scores and notify clients about it
	 */
	void doGameEnd() {
		// Game points are penalties, and reaching playPointsTill ends the game. In Bura everyone
		// below the top round score pays 2, and tied leaders pay nothing.
		if (this.gameType == GT_BURA) {
			int winnerPoints = 0;

			for (int i = 0; i < this.playerCount; i++) {
				if (this.roundPoints[i] > winnerPoints)
					winnerPoints = this.roundPoints[i];
			}

			for (int i = 0; i < this.playerCount; i++) {
				if (this.roundPoints[i] < winnerPoints)
					this.gamePoints[i] += 2;
			}
		} else {
			// Burkozel: no penalty when all scores are equal. Otherwise everyone except the lowest
			// seat with the top score pays 2 with 31+ points, 4 with at least one trick, else 6.
			// Points 60/40/20 with tricks 5/2/0 give 0, 2, 6.
			int maxOwner = 0;

			boolean draw = true;
			for (int i = 1; i < this.playerCount; i++) {
				if (this.roundPoints[i] > this.roundPoints[maxOwner])
					maxOwner = i;

				if (this.roundPoints[i] != this.roundPoints[0])
					draw = false;
			}

			if (!draw) {
				for (int i = 0; i < this.playerCount; i++) {
					if (i != maxOwner) {
						if (this.roundPoints[i] >= 31) {
							// Kuvert
							this.gamePoints[i] += 2;
						} else {
							if (this.roundGets[i] > 0) {
								// Gica
								this.gamePoints[i] += 4;
							} else {
								// Svecha
								this.gamePoints[i] += 6;
							}
						}
					}
				}
			}
		}

		boolean isGameEnd = false;
		for (int i = 0; i < this.playerCount; i++) {
			if (this.gamePoints[i] >= this.playPointsTill) {
				isGameEnd = true;
				break;
			}
		}

		this.state = isGameEnd ? JS_GAME_END : JS_ROUND_END;

		Arrays.fill(this.playerReadyToNextRound, false);

		for (int i = 0; i < this.playerCount; i++) {
			if(this.players[i] != null)
				this.players[i].gameEndRound(this.gamePoints, isGameEnd);
		}
		
		if (!isGameEnd)
			this.roundNum++;
	}

	/**
	 * Player is ready to the next game round
	 * 
	 * @param playerNum
	 *            - ready player
	 */
	public void playerNextRound(int playerNum) {
		// Bad seat numbers are ignored; once all seats are ready, the last trick winner leads the
		// next round.
		if (this.state == JS_ROUND_END) {
			try {
				this.playerReadyToNextRound[playerNum] = true;
			} catch(Exception e) {				
			}
			
			for (int i = 0; i < this.playerCount; i++)
				if (!this.playerReadyToNextRound[i])
					return;

			start(this.turnStarter);
		}
	}	
	
	/*
	 * +----------------------------------------+ | Static methods and
	 * definitions | +----------------------------------------+
	 */
	/**
	 * Get card suit
	 * 
	 * @param card
	 *            - any card
	 * @return suit (card >= 0) or card (card < 0)
	 */
	static public final int cardSuit(int card) {
		// Negative markers pass through, so EMPTY and HIDDEN never equal a suit 0..3.
		return (card >= 0) ? (card >> 4) & 3 : card;
	}

	/**
	 * Get card value
	 * 
	 * @param card
	 *            - any card
	 * @return value (card >= 0) or card (card < 0)
	 */
	static public final int cardValue(int card) {
		return (card >= 0) ? card & 15 : card;
	}

	/**
	 * Get card by it's suit and value: reverse operation to cardSuit and
	 * cardValue
	 * 
	 * @param suit
	 *            - suit
	 * @param value
	 *            - value
	 * @return card
	 */
	static public final int cardCard(int suit, int value) {
		// cardCard(2, 7) gives 39, the inverse of cardSuit 2 and cardValue 7.
		return ((suit & 3) << 4) + (value & 15);
	}

	/**
	 * Compare two cards
	 * 
	 * @param c1
	 *            - first card
	 * @param c2
	 *            - second card
	 * @param ct
	 *            - trump card
	 * @return true if the first card is upper
	 */
	static public final boolean cardCompare(int c1, int c2, int ct) {
		int tr = cardSuit(ct);
		int s1 = cardSuit(c1), s2 = cardSuit(c2);

		// Same suit: higher CARDS_VALS wins, so value 8 (13) beats value 11 (12). Otherwise c1
		// wins only as trump, so an off-suit answer never wins.
		return s1 == s2 ? CARDS_VALS[cardValue(c1)] > CARDS_VALS[cardValue(c2)] : s1 == tr;
	}

	static public final int[] countSuits(int[] cards) {
		int[] ret = new int[4];
		Arrays.fill(ret, 0);
		try {
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != EMPTY)
					ret[cardSuit(cards[i])]++;
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Returns null, never an empty array, when nothing matches or cards is null.
	 */
	static public final int[] getCardsOfSuit(int[] cards, int suit) {
		int retCnt = 0;
		try {
			for (int i = 0; i < cards.length; i++)
				if (cardSuit(cards[i]) == suit)
					retCnt++;

			if (retCnt > 0) {
				int[] ret = new int[retCnt];
				int c = 0;
				for (int i = 0; i < cards.length; i++) {
					if (cardSuit(cards[i]) == suit) {
						ret[c++] = cards[i];
						if (c >= retCnt)
							break;
					}
				}

				return ret;
			}
		} catch (Exception e) {
		}

		return null;
	}

	static public final int cardPrice(int card, int trump) {
		int ret = cardValue(card);

		// Adding 100 puts any trump above any non-trump: trump value 4 gives 104 against 12.
		if (cardSuit(card) == cardSuit(trump))
			ret += 100;

		return ret;
	}
}
