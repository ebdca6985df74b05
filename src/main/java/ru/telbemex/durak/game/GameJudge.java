/*
 * Referees an attack-and-defence card game for a fixed number of seats as a state machine held in
 * state. After players are added and start() shuffles the deck, each call to turn() performs one
 * step for the current state: it tells every GamePlayer what happened and offers moves. The
 * *_REACTION states then wait for a callback through playerTurn, playerDecide, playerGet,
 * playerPass or playerEnds, which checks the move against the marked hand and sets the next state.
 * All these steps share the hands with their ALLOWED/CLEAR marks, the two-row table and the role
 * indices, and any broken rule moves the game to JS_ILLEGAL_STATE, where turn() does nothing more.
 */
package ru.telbemex.durak.game;

import java.util.Arrays;

public class GameJudge {

	/**
	 * Negative, so they never collide with real card codes, which cardCard keeps in 0..63.
	 */
	public static final int EMPTY = -1;
	/**
	 * doDeal sends HIDDEN in gameDeal to every player except the receiver, in place of the real
	 * card.
	 */
	public static final int HIDDEN = -2;
	public static final int WAITING_CARD = -3;
	
	/**
	 * Turn kinds passed to judgeOffersTurn, gamePlayerTurns and playerDecide.
	 */
	public static final int TK_ATTACK = 0;
	public static final int TK_DEFEND = 1;
	public static final int TK_THROWIN = 2;
	public static final int TK_PASSTHEBUCK = 3;
	
	/**
	 * start() rejects any value outside 0..GT_COUNT-1. Pass-the-buck is only offered when gameType
	 * is GT_PASSTHEBUCK and only from the second round on.
	 */
	public static final int GT_THROWIN = 0;
	public static final int GT_PASSTHEBUCK = 1;
	static final int GT_COUNT = 2;
	
	/**
	 * Per-card marks kept in playerCardsStates; a card can only be played while it is marked
	 * ALLOWED.
	 */
	public static final int CLEAR = 1;
	public static final int ALLOWED = 3;

	/**
	 * Codes sent through judgeAnnotation together with the player they refer to, or EMPTY when
	 * they refer to none.
	 */
	public static final int ANNOTATION_ATTACK = 0;
	public static final int ANNOTATION_DEFEND = 1;
	public static final int ANNOTATION_DONE = 2;
	public static final int ANNOTATION_GOT = 3;
	public static final int ANNOTATION_THROWIN = 4;
	public static final int ANNOTATION_YOURTURN = 5;
	public static final int ANNOTATION_PASSTHEBUCK = 6;
	public static final int ANNOTATION_PLUS1 = 7;
	public static final int ANNOTATION_PLUS2 = 8;
	public static final int ANNOTATION_PLUS3 = 9;
	public static final int ANNOTATION_FOOL = 10;
	
	/**
	 * Indexed by nextReward-1 in checkGameEnded. Since nextReward starts at 4, the first player to
	 * finish gets index 3, ANNOTATION_PLUS1.
	 */
	public static final int[] ANNOTATION_POINTS_ORDER = new int[] { ANNOTATION_FOOL, ANNOTATION_PLUS3, ANNOTATION_PLUS2, ANNOTATION_PLUS1 };
	
	/**
	 * turn() acts on the plain states and ignores JS_CREATED, JS_ILLEGAL_STATE, JS_GAME_END and
	 * every *_REACTION state, which wait for a player callback or are final. Within each throw-in
	 * group the attacker, A2 and A3 states follow one another.
	 */
	public static final int JS_CREATED = 0;
	public static final int JS_ILLEGAL_STATE = 1;
	public static final int JS_DEAL = 2;
	public static final int JS_TRUMP_REVEAL = 3;
	public static final int JS_ATTACK = 4;
	public static final int JS_ATTACK_REACTION = 5;
	public static final int JS_DEFEND = 6;
	public static final int JS_DEFEND_REACTION = 7;
	public static final int JS_DECIDED_DEFEND = 8;
	public static final int JS_DECIDED_PASSTHEBUCK = 9;
	public static final int JS_ATTACKER_THROWIN = 10;
	public static final int JS_ATTACKER_THROWIN_REACTION = 11;
	public static final int JS_A2_THROWIN = 12;
	public static final int JS_A2_THROWIN_REACTION = 13;
	public static final int JS_A3_THROWIN = 14;
	public static final int JS_A3_THROWIN_REACTION = 15;
	public static final int JS_ATTACKER_GET_THROWIN = 16;
	public static final int JS_ATTACKER_GET_THROWIN_REACTION = 17;
	public static final int JS_A2_GET_THROWIN = 18;
	public static final int JS_A2_GET_THROWIN_REACTION = 19;
	public static final int JS_A3_GET_THROWIN = 20;
	public static final int JS_A3_GET_THROWIN_REACTION = 21;
	public static final int JS_DEFENDED = 22;
	public static final int JS_GOT = 23;
	public static final int JS_ROUND_END = 24;
	public static final int JS_GAME_END = 25;
	
	/**
	 * State names indexed by state number, used only in debug text, so they must stay in the same
	 * order as the JS_ constants.
	 */
	public static final String[] _JS_DBG = { "JS_CREATED", "JS_ILLEGAL_STATE", "JS_DEAL", "JS_TRUMP_REVEAL", "JS_ATTACK", "JS_ATTACK_REACTION", "JS_DEFEND", "JS_DEFEND_REACTION", "JS_DECIDED_DEFEND", "JS_DECIDED_PASSTHEBUCK", "JS_ATTACKER_THROWIN", "JS_ATTACKER_THROWIN_REACTION", "JS_A2_THROWIN", "JS_A2_THROWIN_REACTION", "JS_A3_THROWIN", "JS_A3_THROWIN_REACTION", "JS_ATTACKER_GET_THROWIN", "JS_ATTACKER_GET_THROWIN_REACTION", "JS_A2_GET_THROWIN", "JS_A2_GET_THROWIN_REACTION", "JS_A3_GET_THROWIN", "JS_A3_GET_THROWIN_REACTION", "JS_DEFENDED", "JS_GOT", "JS_ROUND_END", "JS_GAME_END" };
	
	public int gameType;
	public int playerCount;
	
	public int difficulty;
	
	/**
	 * Seats indexed by player number, null until addPlayer fills them.
	 */
	GamePlayer [] players;
	/**
	 * Reward per player; it stays EMPTY until the player runs out of cards after the deck is
	 * exhausted.
	 */
	int [] playerPoints;
	
	/**
	 * Cards from deckPointer onward are still undealt; the last one is the trump and is therefore
	 * dealt last.
	 */
	int deck[];
	int deckLength;
	/**
	 * Number of table columns, so a round can hold at most six attack cards.
	 */
	int tableLength;
	
	/**
	 * Count of valid entries at the front of each hand row; slots past it hold nothing meaningful.
	 */
	int playerCardsCount [];
	
	// card states: CLEAR, ALLOWED, or EMPTY where there is no card
	int playerCardsStates[][];
	/**
	 * One row per player, 36 wide so a single hand can hold the whole deck.
	 */
	int playerCards[][];
	/**
	 * Row 0 holds attack cards and row 1 holds the defence card that beat the attack card in the
	 * same column; both rows fill from column 0 without gaps.
	 */
	int table[][];
	
	int trump;
	int currentAttacker;
	/**
	 * Set by alignRoles; the defender, A2 and A3 are -1 when no player with cards is left for that
	 * role.
	 */
	int currentDefender;
	int currentA2;
	int currentA3;
	
	int gameRound;
	int state;

	int deckPointer;
	/**
	 * Attacker for the next round; -1 before the first round means the holder of the lowest trump
	 * attacks.
	 */
	int desiredAttacker;
	/**
	 * The defender's chosen card, held from JS_DEFEND_REACTION until it is placed as a defence or
	 * passed on, then reset to EMPTY.
	 */
	int cardUnderDecision;
	/**
	 * Refill order for doDeal, written by doRoundEnd; -1 entries are skipped.
	 */
	int [] dealOrder;
	/**
	 * Points for the next player or players to empty their hand; counts down from
	 * ANNOTATION_POINTS_ORDER.length.
	 */
	int nextReward;
	
	public GameJudge(int gameType, int playerCount, int difficulty) {
		super();
		// The game starts in JS_CREATED with empty seats, empty hands and an empty table; only
		// start() fills and shuffles the deck.
		state = JS_CREATED;
		desiredAttacker = -1;
		dbgm("new GameJudge("+gameType+", "+playerCount+", "+difficulty+")");
		this.gameType = gameType;
		this.playerCount = playerCount;
		this.difficulty = difficulty;
		nextReward = ANNOTATION_POINTS_ORDER.length;
		
		players = new GamePlayer[playerCount];
		Arrays.fill(players, null);
		dealOrder = new int[playerCount];
		
		playerPoints = new int[playerCount];
		Arrays.fill(playerPoints, EMPTY);
		
		deck = new int[36];
		deckLength = deck.length;
		
		playerCards = new int[playerCount][deckLength];
		playerCardsStates = new int[playerCount][deckLength];
		playerCardsCount = new int[playerCount];
		Arrays.fill(playerCardsCount, 0);
		
		for(int i=0; i<playerCount; i++){
			Arrays.fill(playerCards[i], EMPTY);
			Arrays.fill(playerCardsStates[i], EMPTY);
		}
		
		tableLength = 6;
		
		table = new int [2][tableLength];
		Arrays.fill(table[0], EMPTY);
		Arrays.fill(table[1], EMPTY);
	}
	
	/**
	 * Formats a card array for debug text, marking each card with the matching entry of marks, or
	 * with CLEAR when marks is null or too short.
	 */
	public String $cc(int [] cards, int [] marks){
		String ret = "";
		if(cards == null)
			ret = "null";
		else{
			for(int i=0; i<cards.length; i++){
				if(ret != "")
					ret += ", ";
				ret += $c(cards[i], (marks == null || marks.length <= i) ? CLEAR : marks[i]);
			}
		}
		return "["+ret+"]";
	}
	
	public String $c(int card, int marker){
		// Faces for values 4..12, indexed by value minus 4; the suit letter comes from the string
		// below, indexed by suit. An out-of-range code makes the lookup throw, and the raw number
		// is then printed in angle brackets.
		String [] vals = { "6", "7", "8", "9", "0", "в", "д", "к", "т" };
		String ret = "";
		if(card == EMPTY)
			ret += "-";
		else{
			if(marker == GameJudge.ALLOWED)
				ret += "*";
			else{
				ret += " ";	
			}
			try{
				ret += "ПКБЧ".charAt(cardSuit(card))+vals[cardValue(card)-4];
			}
			catch(Exception e){
				ret += "<"+card+">";
			}
		}
		return ret;
	}
	
	/**
	 * Builds "title(Type: value, ...)" for debug calls, writes null for null arguments, and prints
	 * an empty list when there are no arguments.
	 */
	public String $(String title, Object ... args){
		
		String ret = title+"(";
		
		if(args != null && args.length > 0){
			
			String text = "";
			for(Object arg : args){
				if(text != ""){
					text += ", ";
				}
				if(arg == null){
					text += "null";
				}
				else{
					text += arg.getClass().getSimpleName()+": "+arg.toString();
				}
			}
			ret += text;
		}
		
		return ret+")";
	}
	
	public void dbgm(String msg){
		
		dbgm(msg, false);
	}
	
	/**
	 * The body is empty, so every message built for dbgm is dropped.
	 */
	public void dbgm(String msg, boolean stateLog){
	}
	
	/**
	 * Puts the player in the first free seat and gives it that seat number through judgeInit. It
	 * then notifies every seated player, the new one included. When no seat is free the player is
	 * ignored.
	 */
	public synchronized void addPlayer(GamePlayer player){
		for(int i=0; i<playerCount; i++){
			if(players[i] == null){
				players[i] = player;
				player.judgeInit(i);
				// notify players about the new player
				for(int j=0; j<playerCount; j++){
					if(players[j] != null){
						players[j].gamePlayerAdded(i, players[i]);
					}
				}
				break;
			}
		}
	}

	/**
	 * Every seated player, the leaving one included, is notified before the seat is cleared; a
	 * player who is not seated is ignored.
	 */
	public synchronized void removePlayer(GamePlayer player){
		if(player != null){
			for(int i=0; i<playerCount; i++){
				if(players[i] == player){
					// notify players about the leaving player
					for(int j=0; j<playerCount; j++){
						if(players[j] != null){
							players[j].gamePlayerRemoved(i);
						}
					}
					players[i] = null;
					break;
				}
			}
		}
	}
	
	/**
	 * Only valid in JS_CREATED with a known game type, a non-negative difficulty and every seat
	 * filled. Any failed check throws inside the try and ends in JS_ILLEGAL_STATE. If a later seat
	 * turns out to be empty, players in earlier seats have already received gameStartGame.
	 */
	public void start(int attackerNum){
		
		dbgm($("start", attackerNum));
		
		try{
			
			if(state != JS_CREATED)
				throw new Exception();
			
			if(gameType < 0 || gameType >= GT_COUNT)
				throw new Exception();
			
			if(difficulty < 0)
				throw new Exception();
			
			for(int i=0; i<playerCount; i++)
				if(players[i] == null)
					throw new Exception();
				else
					players[i].gameStartGame();
			
			trump = EMPTY;
			
			desiredAttacker = attackerNum;
			
			// An attackerNum outside -1..playerCount-1 falls back to -1, so doTrumpReveal picks
			// the attacker by lowest trump.
			if(desiredAttacker < EMPTY || desiredAttacker >= playerCount)
				desiredAttacker = EMPTY;
			
			deckPointer = 0;
			
			// init the deck
			{
				// Four suits times nine values (4..12) fill all 36 slots.
				int i = 0;
				for(int suit = 0; suit<4; suit++)
					for(int value = 0; value < 9; value++){
						deck[i++] = cardCard(suit, value + 4);
					}
			}
			
			// shuffle the deck
			for(int i = 0; i<deckLength; i++){
				// Fisher–Yates shuffle: position i swaps with a random index in i..35, so every
				// order is equally likely given a uniform nextInt.
				int swap = i + P.rnd.nextInt(deckLength - i);
				int temp = deck[i];
				deck[i] = deck[swap];
				deck[swap] = temp;
			}
			
			state = JS_DEAL;
			
			gameRound = 0;
		}
		catch(Exception ex){
			state = JS_ILLEGAL_STATE;
		}
		
	}

	/**
	 * Performs one step per call, so callers must keep calling it, with player callbacks in
	 * between. The throw-in cases run attacker, A2, A3 in turn and then JS_DEFEND, or JS_GOT when
	 * the defender is taking the cards.
	 */
	public void turn() {
		
		switch (state) {
		case JS_DEAL:
			doDeal();
			break;
		
		case JS_TRUMP_REVEAL:
			doTrumpReveal();
			break;
			
		case JS_ATTACK:
			doAttack();
			break;
			
		case JS_DEFEND:
			doDefend();
			break;
			
		case JS_DECIDED_DEFEND:
			playerTurnDefend();
			break;
			
		case JS_DECIDED_PASSTHEBUCK:
			playerTurnPassthebuck();
			break;
			
		case JS_ATTACKER_THROWIN:
			doCommonThrowin(currentAttacker, JS_ATTACKER_THROWIN_REACTION, JS_A2_THROWIN);
			break;
		
		case JS_A2_THROWIN:
			doCommonThrowin(currentA2, JS_A2_THROWIN_REACTION, JS_A3_THROWIN);
			break;
		
		case JS_A3_THROWIN:
			doCommonThrowin(currentA3, JS_A3_THROWIN_REACTION, JS_DEFEND);
			break;
			
		case JS_ATTACKER_GET_THROWIN:
			doCommonThrowin(currentAttacker, JS_ATTACKER_GET_THROWIN_REACTION, JS_A2_GET_THROWIN);
			break;
		
		case JS_A2_GET_THROWIN:
			doCommonThrowin(currentA2, JS_A2_GET_THROWIN_REACTION, JS_A3_GET_THROWIN);
			break;
				
		case JS_A3_GET_THROWIN:
			doCommonThrowin(currentA3, JS_A3_GET_THROWIN_REACTION, JS_GOT);
			break;
			
		case JS_DEFENDED:
			doDefended();
			break;
			
		case JS_GOT:
			doGot();
			break;
			
		case JS_ROUND_END:
			doRoundEnd();
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * Any exception, including one from an empty seat, is swallowed so one player cannot stop the
	 * loop for the rest.
	 */
	public void processPlayers() {
		for(int i=0;i<playerCount; i++)
			try{
				players[i].process();
			}
			catch(Exception e){				
			}
	}
	
	void doDeal(){

		dbgm($("doDeal"), true);
		
		// Round 0 deals six cards to each player one at a time around the table, then moves to the
		// trump reveal. Later rounds refill hands to six in dealOrder.
		if(gameRound >= 1){
			// not first round: refill hands in deal order
			
			int j;
			
			out:
			for(int i=0; i<playerCount; i++)
			 if(dealOrder[i] > -1)
			 while(playerCardsCount[dealOrder[i]] < 6){
				// The labelled break leaves both loops once the deck runs out, so players later in
				// dealOrder may stay below six cards.
				if(deckPointer >= deckLength)
					break out;
					 for(int m=0; m<playerCount; m++){
						 // Every player is told about the deal, but only the receiver sees the
						 // card.
						 players[m].gameDeal(dealOrder[i], dealOrder[i] == m ? deck[deckPointer] : HIDDEN);
					 }
					 playerCards[dealOrder[i]][playerCardsCount[dealOrder[i]]] = deck[deckPointer];
					 playerCardsStates[dealOrder[i]][playerCardsCount[dealOrder[i]]] = CLEAR;
					 playerCardsCount[dealOrder[i]]++;
					 deckPointer++;
				 }
			
			// Falls back to seat 0, then moves forward past players without cards, checking at
			// most playerCount-1 seats.
			currentAttacker = desiredAttacker;
			
			if(currentAttacker < 0)
				currentAttacker = 0;
			
			for(j=0; j<playerCount-1; j++){
				if(playerCardsCount[currentAttacker] > 0)
					break;
				currentAttacker = (currentAttacker + 1) % playerCount;
			}
			
			// Checked after the refill, so players who emptied their hands are scored once the
			// deck is exhausted.
			if(checkGameEnded()){
				
				doGameEnd();
				
				return;
			}
			
			alignRoles();			
			
			state = JS_ATTACK;
		}
		else{
		
			for(int j=0; j<6; j++)
			for(int i = 0; i<playerCount; i++){
	
				for(int m=0; m<playerCount; m++){
					players[m].gameDeal(i, i == m ? deck[deckPointer] : HIDDEN);
				}
				
				playerCards[i][playerCardsCount[i]] = deck[deckPointer];
				playerCardsStates[i][playerCardsCount[i]] = CLEAR;
				playerCardsCount[i]++;
				deckPointer++;
			}
			
			state = JS_TRUMP_REVEAL;
		}
	}
	
	void doTrumpReveal(){

		dbgm($("doTrumpReveal"), true);
		
		// The bottom card of the deck, which doDeal reaches last.
		trump = deck[deckLength-1];
		
		for(int i=0; i<playerCount; i++){
			players[i].gameTrumpReveal(trump);
		}
		
		if(desiredAttacker < 0){
			// minTrump starts above the highest value, 12, so the first trump found always
			// qualifies. Seat 0 attacks when nobody holds a trump.
			int minTrump = 13;
			desiredAttacker = 0;
				for(int i=0; i<playerCount; i++)
				for(int j=0;j<playerCardsCount[i]; j++){
					if(cardSuit(playerCards[i][j]) == cardSuit(trump) && cardValue(playerCards[i][j]) < minTrump){
						// found trump card that is lower than minTrump
						minTrump = cardValue(playerCards[i][j]);
						desiredAttacker = i;
					}
				}
		}
		
		currentAttacker = desiredAttacker;
		
		alignRoles();
		
		state = JS_ATTACK;
	}
	
	void doAttack() {

		dbgm($("doAttack"), true);
		
		// Every card in the attacker's hand is allowed for the opening card.
		int [] possibleCards = new int[playerCardsCount[currentAttacker]];
		
		for(int i=0; i<playerCardsCount[currentAttacker]; i++){
			playerCardsStates[currentAttacker][i] = ALLOWED;
			possibleCards[i] = playerCards[currentAttacker][i];
		}
		
		// YOURTURN is sent only while the table is empty, so it is not repeated for follow-up
		// cards.
		if(table[0][0] == EMPTY){
			players[currentAttacker].judgeAnnotation(currentAttacker, ANNOTATION_YOURTURN);
		}
		
		for(int i=0; i<playerCount; i++)
		 if (i != currentAttacker){
			// show ATTACK annotation to all other players
			players[i].judgeAnnotation(currentAttacker, ANNOTATION_ATTACK);
		 }
		players[currentAttacker].judgeOffersTurn(TK_ATTACK, possibleCards, false, false, false);
		
		state = JS_ATTACK_REACTION;
	}
	
	void doDefend(){
		
		dbgm($("doDefend"), true);
		
		// When attack cards are still uncovered, the defender may play any card that beats the
		// first of them; otherwise the round counts as defended.
		if(getUndefendedCount() >= 1){

			// compute which cards ARE allowed

			markCards(currentDefender, CLEAR);
			
			for(int i=0; i<tableLength; i++){
			 if(table[0][i] != EMPTY){
				 if(table[1][i] == EMPTY){
					 markStrongerFor(currentDefender, table[0][i]);
					 break;
				 }
			 }
			}
			
			// pass-the-buck
	        // for the first card we allow-decline only if player has enough cards
			if(table[0][0] != EMPTY && table[1][0] == EMPTY && gameType == GT_PASSTHEBUCK && gameRound > 0){
				// Counts the attack cards plus one for the card the defender would add. The next
				// defender (A2, or the attacker when there is no A2) must hold more than that,
				// e.g. two attack cards give 3, so that player needs at least 4 cards.
				int tableCardsCount = 1;
				for(int i=0; i<tableLength; i++)
					if(table[0][i] != EMPTY)
						tableCardsCount++;
				int i = currentA2 > -1 ? currentA2 : currentAttacker;
				if(playerCardsCount[i] >= tableCardsCount + 1){
					// Cards with the same value as the first attack card are marked on top of the
					// stronger cards, so the offered set can mix defences and passes.
					for(int i2 = 0; i2 < playerCardsCount[currentDefender]; i2++){
						int cv = cardValue(playerCards[currentDefender][i2]);
						if(cv == cardValue(table[0][0]))
							playerCardsStates[currentDefender][i2] = ALLOWED;
					}
				}
			}
			
			players[currentDefender].judgeAnnotation(currentDefender, ANNOTATION_YOURTURN);
			for(int i=0; i<playerCount; i++)
			 if (i != currentDefender){
				// show DEFEND annotation to all other players
				players[i].judgeAnnotation(currentDefender, ANNOTATION_DEFEND);
			 }
			players[currentDefender].judgeOffersTurn(TK_DEFEND, getAllowedArray(currentDefender), true, false, false);
			
			state = JS_DEFEND_REACTION;
		}
		else{
			// defended
			state = JS_DEFENDED;
		}
	}
	
	public void playerTurn(int playerNum, int card){

		dbgm($("playerTurn", playerNum, $c(card, CLEAR)), true);
		
		if(state == JS_ATTACK_REACTION){
			
			// The illegal state is only recorded here; the card check below still runs, and the
			// guard after it blocks any table change.
			if(playerNum != currentAttacker)
				state = JS_ILLEGAL_STATE;
			
			boolean isCardAllowed = false;
			// A card matches on suit and value, and only while it is marked ALLOWED.
			for(int i=0;i<playerCardsCount[playerNum];i++)
				if(cardSuit(card) == cardSuit(playerCards[playerNum][i])
					  && cardValue(card) == cardValue(playerCards[playerNum][i])				  
					  && playerCardsStates[playerNum][i] == ALLOWED)
				{
					isCardAllowed = true;
					break;
				}
			if(!isCardAllowed)
				state = JS_ILLEGAL_STATE;
			
			if(state != JS_ILLEGAL_STATE){

				for(int i=0; i<playerCount; i++){
					if(i != playerNum){
						players[i].judgeAnnotation(playerNum, ANNOTATION_ATTACK);
					}
					players[i].gamePlayerTurns(playerNum, TK_ATTACK, card);
				}
				
				// The attack card goes into the first free attack column.
				int pos = getFirstTablePos(0);
				
				table[0][pos] = card;
	
				removePlayerCard(playerNum, card);
	
				// After an attack card, only cards of the same value stay allowed, so the attacker
				// can add more of that value before the defender answers.
				if(playerCardsCount[playerNum] > 0){
	
					// compute which cards ARE allowed
					
					markCards(playerNum, CLEAR);
					
					for(int i=0; i<playerCardsCount[playerNum]; i++){
					if(cardValue(card) == cardValue(playerCards[playerNum][i])){
						 playerCardsStates[playerNum][i] = ALLOWED;
					 }
					}
				}
				
				int [] allowedCards = getAllowedArray(playerNum);
				
				// More attack cards are offered only while the defender holds more cards than
				// there are uncovered attacks, e.g. a defender with 3 cards facing 2 uncovered
				// attacks still allows one more; otherwise the defender must respond.
				if(allowedCards != null && currentDefender > -1 && getUndefendedCount() < playerCardsCount[currentDefender]){

					players[playerNum].judgeOffersTurn(TK_ATTACK, allowedCards, false, false, true);
					
					// The state stays JS_ATTACK_REACTION, waiting for another card or for
					// playerEnds.
					return;
				}
				
				state = JS_DEFEND;
			}
			
		}
		else if(state == JS_DEFEND_REACTION){
			
			if(playerNum != currentDefender)
				state = JS_ILLEGAL_STATE;
			
			if(!isCardAllowed(playerNum, card))
				state = JS_ILLEGAL_STATE;
			
			if(state != JS_ILLEGAL_STATE){

				// the card may either beat the attack or pass the buck
				
				cardUnderDecision = card;
				
				// pass the buck
				boolean doTurnPassTheBuck = (gameType == GT_PASSTHEBUCK && gameRound > 0);
				
				// Passing needs no defence card on the table and every attack card to share the
				// played card's value; empty columns have value -1, so they are skipped.
				if(doTurnPassTheBuck){
					for(int i=0; i<tableLength; i++)
						if(table[1][i] != EMPTY || (cardValue(card) != cardValue(table[0][i]) && cardValue(table[0][i]) != EMPTY)){
							doTurnPassTheBuck = false;
							break;
						}
				}
				
				// Same hand-size rule as in doDefend.
				if(doTurnPassTheBuck){
					int tableCardsCount = 1;
					for(int i=0; i<tableLength; i++)
						if(table[0][i] != EMPTY)
							tableCardsCount++;
					int i = currentA2 > -1 ? currentA2 : currentAttacker;
					if(playerCardsCount[i] < tableCardsCount + 1)
						doTurnPassTheBuck = false;
				}
				
				// defend
				
				int firstCard = EMPTY;
				// A defence always targets the first uncovered attack card.
				for(int i=0; i<tableLength; i++){
					if(table[0][i] != EMPTY && table[1][i] == EMPTY){
						firstCard = table[0][i];
						break;
					}
				}
				
				boolean doTurnDefend = cardCompare(card, firstCard, trump);
				
				// When the card could either defend or pass, the player chooses through
				// playerDecide, which sets a JS_DECIDED_ state for the next turn() while
				// cardUnderDecision holds the card. If the card can do neither, nothing changes
				// and the state stays JS_DEFEND_REACTION.
				if(doTurnDefend && doTurnPassTheBuck){
					
					// need player decision
					players[playerNum].judgeOffersDecide();
					
				}
				else if(doTurnDefend){
					
					// normal defend
					
					playerTurnDefend();
				}
				else if(doTurnPassTheBuck){
					
					// pass the buck
					
					playerTurnPassthebuck();
				}
				
			}
		}
		else if(state == JS_ATTACKER_THROWIN_REACTION){
						
			// nextState is the same player's throw-in state, so after a successful throw-in turn()
			// offers that player another card.
			commonThrowinReaction(currentAttacker, card, JS_ATTACKER_THROWIN, false);
		}
		else if(state == JS_A2_THROWIN_REACTION){
						
			commonThrowinReaction(currentA2, card, JS_A2_THROWIN, false);
		}
		else if(state == JS_A3_THROWIN_REACTION){
						
			commonThrowinReaction(currentA3, card, JS_A3_THROWIN, false);
		}
		else if(state == JS_ATTACKER_GET_THROWIN_REACTION){
						
			commonThrowinReaction(currentAttacker, card, JS_ATTACKER_GET_THROWIN, true);
		}
		else if(state == JS_A2_GET_THROWIN_REACTION){
						
			commonThrowinReaction(currentA2, card, JS_A2_GET_THROWIN, true);
		}
		else if(state == JS_A3_GET_THROWIN_REACTION){
						
			commonThrowinReaction(currentA3, card, JS_A3_GET_THROWIN, true);
		}
	}
	
	/**
	 * Places an allowed throw-in card in the first free attack column and notifies everyone. A
	 * card that is not allowed, or a full row, makes the state illegal.
	 */
	void commonThrowinReaction(int attacker, int card, int nextState, boolean isGot){
		
		dbgm($("commonThrowinReaction", attacker, $c(card, CLEAR), _JS_DBG[nextState], isGot), true);
		
		if(isCardAllowed(attacker, card)){
			
			boolean cardPlaced = false;
			
			for(int i=0; i<tableLength;i++){	
				if(table[0][i] == EMPTY){
					table[0][i] = card;
					removePlayerCard(attacker, card);
					cardPlaced = true;
					break;
				}
			}
			
			if(cardPlaced){
				
				for(int i=0; i<playerCount; i++){
					if(i != attacker){
						players[i].judgeAnnotation(attacker, ANNOTATION_THROWIN);
					}
					players[i].gamePlayerTurns(attacker, TK_ATTACK, card);
				}
				
				// While the defender is taking the cards, throw-ins go on until the sixth column
				// is used, and then the defender takes.
				if(isGot){
					if(table[0][tableLength - 1] == EMPTY)
						state = nextState;
					else
						state = JS_GOT;
				}
				else{
					// Otherwise throw-ins go on only while the table has room and the defender
					// holds more cards than there are uncovered attacks. For example, a defender
					// with 2 cards facing 2 uncovered attacks sends play back to JS_DEFEND.
					if(table[0][tableLength - 1] == EMPTY && getUndefendedCount() < playerCardsCount[currentDefender])
						state = nextState;
					else
						state = JS_DEFEND;
				}
			}
			else
				state = JS_ILLEGAL_STATE;
		}
		else
			state = JS_ILLEGAL_STATE;
		
	}
	
	/**
	 * Runs once the defence card is settled, either directly from playerTurn or through
	 * JS_DECIDED_DEFEND.
	 */
	void playerTurnDefend(){
		
		dbgm($("playerTurnDefend"), true);
		
		for(int i=0; i<playerCount; i++){
			if(i != currentDefender)
				players[i].judgeAnnotation(currentDefender, ANNOTATION_DEFEND);
			players[i].gamePlayerTurns(currentDefender, TK_DEFEND, cardUnderDecision);
		}
		
		// The defence goes into the first empty defence column. Because both rows fill left to
		// right, that is the column of the first uncovered attack, and an empty attack column
		// there means the table is inconsistent.
		for(int i=0; i<tableLength; i++){
			if(table[1][i] == EMPTY){
				table[1][i] = cardUnderDecision;
				removePlayerCard(currentDefender, cardUnderDecision);
				cardUnderDecision = EMPTY;
				
				if(table[0][i] == EMPTY)
					state = JS_ILLEGAL_STATE;
				break;
			}
		}
		
		if(cardUnderDecision != EMPTY)
			state = JS_ILLEGAL_STATE;
		
		if(state != JS_ILLEGAL_STATE){
			
			boolean isDefended = true;
			boolean canThrowin = false;
			
			// With all six columns defended, the round ends without throw-ins. Otherwise the scan,
			// which stops at the first empty attack column, re-marks the defender's cards that
			// beat the next uncovered attack.
			if(table[1][tableLength - 1] == EMPTY){

				// compute which cards ARE allowed	
				
				for(int i=0; i<tableLength && table[0][i] != EMPTY; i++){
					if(table[1][i] == EMPTY){

						markCards(currentDefender, CLEAR);
						
						markStrongerFor(currentDefender, table[0][i]);
						isDefended = false;
						break;
					}
				}
				
				// Throw-ins are offered only while the defender still has cards to answer them.
				if(isDefended){
					if(playerCardsCount[currentDefender] > 0){
						canThrowin = true;
					}
				}
			}
			
			if(isDefended){

				if(canThrowin){
					// defend and allow throw-in
					
					state = JS_ATTACKER_THROWIN;
				}
				else{
					// defend but no throw-ins
					
					state = JS_DEFENDED;
				}
			}
			else{
												
				players[currentDefender].judgeAnnotation(currentDefender, ANNOTATION_YOURTURN);
				players[currentDefender].judgeOffersTurn(TK_DEFEND, getAllowedArray(currentDefender), true, false, false);

				state = JS_DEFEND_REACTION;
			}
		}
	}
	
	void playerTurnPassthebuck(){
		
		dbgm($("playerTurnPassthebuck"), true);
		
		// The defender's card joins the attack row and the defender becomes the attacker.
		// alignRoles then picks the next player with cards as defender, who must answer every
		// attack card in JS_DEFEND.
		for(int i=0; i<playerCount; i++){
			if(i != currentDefender)
				players[i].judgeAnnotation(currentDefender, ANNOTATION_PASSTHEBUCK);
			players[i].gamePlayerTurns(currentDefender, TK_PASSTHEBUCK, cardUnderDecision);
		}

		int pos = getFirstTablePos(0);
		
		if(pos > EMPTY){
			table[0][pos] = cardUnderDecision;			
			removePlayerCard(currentDefender, cardUnderDecision);
			cardUnderDecision = EMPTY;
		}

		if(cardUnderDecision != EMPTY)
			state = JS_ILLEGAL_STATE;
		
		if(state != JS_ILLEGAL_STATE){
			
			currentAttacker = currentDefender;
			
			alignRoles();
			
			state = JS_DEFEND;
		}
	}

	public void playerDecide(int turnKind){

		dbgm($("playerDecide", turnKind), true);

		// Neither the caller nor the current state is checked; any other turn kind is illegal.
		if(turnKind == TK_DEFEND){
			state = JS_DECIDED_DEFEND;
		}
		else if(turnKind == TK_PASSTHEBUCK){
			state = JS_DECIDED_PASSTHEBUCK;
		}
		else
			state = JS_ILLEGAL_STATE;
	}
	
	void doCommonThrowin(int currentPlayer, int reactionState, int nextPlayerThrowinState){

		dbgm($("doCommonThrowin", currentPlayer, _JS_DBG[reactionState], _JS_DBG[nextPlayerThrowinState]), true);
		
		
		// A missing role (-1), or a hand where markThrowin finds no matching value, moves straight
		// to the next state; otherwise the game waits in reactionState.
		if(currentPlayer > -1){		
			
			markCards(currentPlayer, CLEAR);
			
			if(markThrowin(currentPlayer) > 0)
			{
				players[currentPlayer].judgeAnnotation(currentPlayer, ANNOTATION_YOURTURN);
				players[currentPlayer].judgeOffersTurn(TK_ATTACK, getAllowedArray(currentPlayer), false, true, false);
				state = reactionState;
			}
			else
				state = nextPlayerThrowinState;
		}
		else
			state = nextPlayerThrowinState;
	}
	
	void doDefended(){

		dbgm($("doDefended"), true);
		
		// Every attack was beaten: the table cards leave play and the defender attacks next round.
		for(int i=0; i<playerCount; i++){
			players[i].judgeAnnotation(EMPTY, ANNOTATION_DONE);
			players[i].gameTableCardsOut();
		}
		
		desiredAttacker = currentDefender;
		
		state = JS_ROUND_END;
	}
	
	void doGot(){

		dbgm($("doGot"), true);
		
		// The defender takes every table card, attack and defence alike, column by column. The
		// next attack goes to the seat after the defender, and doDeal skips that seat if it has no
		// cards.
		for(int i=0; i<playerCount; i++){
			if(i != currentDefender){
				players[i].judgeAnnotation(currentDefender, ANNOTATION_GOT);
			}
			players[i].gamePlayerGets(currentDefender);
		}
		
		for(int i=0; i<tableLength; i++)
			for(int j=0; j<2; j++){
				if(table[j][i] != EMPTY){
					playerCards[currentDefender][playerCardsCount[currentDefender]] = table[j][i];
					playerCardsStates[currentDefender][playerCardsCount[currentDefender]] = CLEAR;
					playerCardsCount[currentDefender]++;
				}
			}
		
		desiredAttacker = (currentDefender + 1) % playerCount;
		
		state = JS_ROUND_END;
	}
	
	void doRoundEnd(){

		dbgm($("doRoundEnd"), true);
		
		// Clears the table and records the refill order: attacker first, then defender, A2 and A3,
		// with -1 for absent roles.
		for(int i=0; i<tableLength; i++){
			for(int j=0; j<2;j++)
				table[j][i] = EMPTY;
		}
		
		gameRound++;
		
		dealOrder[0] = currentAttacker;
		dealOrder[1] = currentDefender;
		if(playerCount > 2)
			dealOrder[2] = currentA2;
		if(playerCount > 3)
			dealOrder[3] = currentA3;
		
		if(checkGameEnded()){
			doGameEnd();
		}
		else
			state = JS_DEAL;
	}
	
	boolean checkGameEnded(){
		boolean ended = true;
		
		dbgm($("checkGameEnded"));
		
		// "is deck empty?" test:
		ended = (deckPointer >= deckLength);
		
		// for <ended> games, we should calculate points
		
		if(ended){
			
			// negative reward means end-of-game did not come for this player yet
			boolean decReward = false;
			
			// Each player who has just emptied their hand and has no points yet gets nextReward.
			// Players emptying in the same call share that value, and then nextReward drops once.
			// For example, the first finisher gets 4 points with PLUS1, and the next gets 3 with
			// PLUS2.
			for(int i=0;i<playerCount; i++)
				if(playerCardsCount[i] < 1 && playerPoints[i] < 0){
					// player has just got rid of all his cards
					playerPoints[i] = nextReward;
					decReward = true;
					
					for(int j=0; j<playerCount; j++)
						if(players[j] != null)
						 players[j].judgeAnnotation(i, ANNOTATION_POINTS_ORDER[nextReward-1]);
				}
			
			if(decReward)
				nextReward--;
			
			int playersWithCards = 0;
			int lastPlayerWithCards = EMPTY;
			
			for(int i=0; i<playerCount; i++){
				
				if(playerCardsCount[i] > 0){
					playersWithCards++;
					lastPlayerWithCards = i;
				}
			}
			
			// When exactly one player still holds cards, every seat gets ANNOTATION_FOOL for that
			// player. The game ends when fewer than two players hold cards, including when none
			// do.
			if(playersWithCards == 1 && lastPlayerWithCards > EMPTY)
				for(int i2 = 0; i2 < playerCount; i2++)
					if(players[i2] != null)
						players[i2].judgeAnnotation(lastPlayerWithCards, ANNOTATION_FOOL);
			
			ended = (playersWithCards < 2);
		}
		
		return ended;
	}
	
	void doGameEnd(){

		dbgm($("doGameEnd"), true);
		
		state = JS_GAME_END;
		
		// Sends the final points; players still holding cards keep EMPTY (-1).
		for(int i=0; i<playerCount; i++)
			if(players[i] != null)
				players[i].gameEndGame(playerPoints);
	}
	
	public void playerGet(int playerNum){

		dbgm($("playerGet", playerNum), true);
		
		// Only the defender, while being asked to defend, may take the cards; this starts the
		// taking throw-in chain, which ends in JS_GOT.
		if(currentDefender == playerNum && state == JS_DEFEND_REACTION){
			
			state = JS_ATTACKER_GET_THROWIN;
		}
		else
			state = JS_ILLEGAL_STATE;
	}

	public void playerPass(int playerNum){

		dbgm($("playerPass", playerNum), true);
		
		// A non-defender declining a throw-in; the caller is not matched against the role whose
		// reaction state this is. By default the round resolves: JS_GOT while the defender is
		// taking, else JS_DEFEND if attacks are uncovered, otherwise JS_DEFENDED.
		if(playerNum != currentDefender 
				&& (state == JS_ATTACKER_THROWIN_REACTION 
				|| state == JS_A2_THROWIN_REACTION 
				|| state == JS_A3_THROWIN_REACTION 
				|| state == JS_ATTACKER_GET_THROWIN_REACTION 
				|| state == JS_A2_GET_THROWIN_REACTION 
				|| state == JS_A3_GET_THROWIN_REACTION)){
			
			int finalState = JS_ILLEGAL_STATE;
			
			boolean isGot = false;
			
			if(getUndefendedCount() > 0){
				finalState = JS_DEFEND;
			}
			else{
				finalState = JS_DEFENDED;
			}

			if(state == JS_ATTACKER_GET_THROWIN_REACTION || state == JS_A2_GET_THROWIN_REACTION || state == JS_A3_GET_THROWIN_REACTION){
				
				isGot = true;
				finalState = JS_GOT;
			}
			
			state = finalState;
			
			// switch throw-in state
			
			if(playerNum == currentAttacker && playerCount > 2){
				// With three players, for example, an attacker passing a normal throw-in moves the
				// game to JS_A2_THROWIN instead of resolving.
				state = isGot ? JS_A2_GET_THROWIN : JS_A2_THROWIN;
			}
			else if(playerNum == currentA2 && playerCount > 3){
				state = isGot ? JS_A3_GET_THROWIN : JS_A3_THROWIN;
			}
			
		}
		else
			state = JS_ILLEGAL_STATE;
	}

	public void playerEnds(int playerNum){

		dbgm($("playerEnds", playerNum), true);
		
		// Ends the attacker's opening; legal only with at least one attack card on the table, and
		// the caller's number is not checked.
		if(state == JS_ATTACK_REACTION){
			if(getUndefendedCount() > 0)
				state = JS_DEFEND;
			else
				state = JS_ILLEGAL_STATE;
		}
		else
			state = JS_ILLEGAL_STATE;
	}
	
	boolean isCardAllowed(int playerNum, int card){
		// Keeps only the six suit and value bits, then looks for an exact match among the player's
		// ALLOWED cards. A bad player number makes the lookup throw, and the method returns false.
		int c = card&0x3f;
		
		try{
		
			for(int i=0;i<playerCardsCount[playerNum];i++)
				if(c == playerCards[playerNum][i] && playerCardsStates[playerNum][i] == ALLOWED)
					return true;
			
		}
		catch(Exception e){
		}
		
		return false;
	}
	
	int markThrowin(int playerNum){

		int ret = 0;
		
		// reset all cards to CLEAR, then mark as ALLOWED those matching a table card value
		for(int i=0;i<playerCardsCount[playerNum];i++)
			playerCardsStates[playerNum][i] = CLEAR;
		// Only if an attack column is still free, every card sharing a value with any table card
		// in either row is marked. The return counts each newly marked card once, even when its
		// value appears several times, and is 0 for a full table.
		if(table[0][tableLength-1] == EMPTY){
			
			// compute which cards ARE allowed	
			
			ret = 0;
			
			for(int i=0; i<tableLength; i++){
				for(int k=0;k<2;k++)
				 if(table[k][i] != EMPTY){
					int c = cardValue(table[k][i]);
					for(int i2=0;i2<playerCardsCount[playerNum];i2++)
						if(cardValue(playerCards[playerNum][i2]) == c){		
							
							if(playerCardsStates[playerNum][i2] != ALLOWED){
								
								playerCardsStates[playerNum][i2] = ALLOWED;
								
								ret++;
							}
						}
				 }
			}
		}
	
		return ret;
	}
	
	/**
	 * Only adds ALLOWED marks and never clears any, so callers reset the hand with markCards
	 * first.
	 */
	void markStrongerFor(int playerNum, int card){
		for(int i=0; i<playerCardsCount[playerNum]; i++)
			if(cardCompare(playerCards[playerNum][i], card, trump))
			 playerCardsStates[playerNum][i] = ALLOWED;
	}
	
	/**
	 * Sets flag on every held card and keeps EMPTY slots EMPTY; errors such as a bad player number
	 * are swallowed.
	 */
	void markCards(int playerNum, int flag){
		try{
			if(playerCardsCount[playerNum] > 0){
				for(int i=0; i<playerCardsCount[playerNum]; i++){
					if(playerCards[playerNum][i] != EMPTY)
						playerCardsStates[playerNum][i] = flag;
					else
						playerCardsStates[playerNum][i] = EMPTY;
				}
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Counts columns that hold an attack card but no defence card.
	 */
	int getUndefendedCount(){
		
		int undefendedCount = 0;
		for(int i=0; i<tableLength; i++){
			if(table[0][i] != EMPTY){
				if(table[1][i] == EMPTY){
					undefendedCount++;
				}
			}
		}
		
		return undefendedCount;
	}
	
	int[] getAllowedArray(int playerNum){
		
		// Counts the ALLOWED cards, then copies them in hand order. Returns null when the hand is
		// empty or nothing is allowed.
		int[] ret;
		
		int allowed = 0;
		
		try{
			if(playerCardsCount[playerNum] > 0){
				
				for(int i=0; i<playerCardsCount[playerNum]; i++)
					if(playerCardsStates[playerNum][i] == ALLOWED){
						allowed++;
					}
				
				if(allowed > 0){
					ret = new int [allowed];
					allowed = 0;
					for(int i=0; i<playerCardsCount[playerNum]; i++)
						if(playerCardsStates[playerNum][i] == ALLOWED){
							ret[allowed++] = playerCards[playerNum][i];
						}
					return ret;
				}
			}
		}
		catch(Exception e){}
		
		return null;
	}
	
	int getFirstTablePos(int kind){
		
		// Row 0 is the attack row and row 1 the defence row; returns -1 when the row is full.
		for(int i=0; i<tableLength;i++)
			if(table[kind][i] == EMPTY)
				return i;
		
		return -1;
	}
	
	void removePlayerCard(int playerNum, int card){
		// Removes the first card matching suit and value and shifts later cards left, so the hand
		// stays packed; when it was the last card, only the count shrinks. A card not in the hand
		// sets JS_ILLEGAL_STATE.
		try{
			int cnt = playerCardsCount[playerNum];
			for(int i=0; i<cnt; i++)
				if(cardSuit(card) == cardSuit(playerCards[playerNum][i])
						  && cardValue(card) == cardValue(playerCards[playerNum][i])){	
					playerCardsCount[playerNum]--;
					if(i==playerCardsCount[playerNum])
						return;			
					
					for(int j=i; j<playerCardsCount[playerNum]; j++){
						playerCards[playerNum][j] = playerCards[playerNum][j+1];
						playerCardsStates[playerNum][j] = playerCardsStates[playerNum][j+1];
					}
					return;
				}
		}
		catch(Exception e){}
		state = JS_ILLEGAL_STATE;
	}
	
	void alignRoles(){
		
		dbgm($("alignRoles"));
		// Walks the other seats in increasing order, starting after the attacker and wrapping
		// around, and gives defender, A2 and A3 to the first three players with cards. For
		// example, with four players, attacker 2 and seat 3 empty-handed, seat 0 defends, seat 1
		// is A2 and A3 stays -1.
		int ca = (currentAttacker + 1) % playerCount;
		int st = 0;
		
		currentDefender = -1;
		currentA2 = -1;
		currentA3 = -1;
		
		for(int i=0; i<playerCount - 1; i++){
			
			if(playerCardsCount[ca] > 0){
				
				if(st == 0)
					currentDefender = ca;
				else if(st == 1)
					currentA2 = ca;
				else if(st == 2)
					currentA3 = ca;
				
				st++;
			}			
			ca = (ca+1) % playerCount;
		}
		dbgm("currentAttacker = "+currentAttacker+", currentDefender = "+currentDefender+", currentA2 = "+currentA2+", currentA3 = "+currentA3);
	}
	
	/**
	 * Get card suit
	 * @param card
	 * @return suit, or the card itself if it is negative (e.g. GameJudge.EMPTY)
	 */
	public final static int cardSuit(int card){
		// The suit sits in bits 4-5, e.g. card 38 is suit 2, value 6.
		return card >= 0 ? (card>>4)&3 : card;
	}

	/**
	 * Get card value
	 * @param card
	 * @return card value, or the card itself if it is negative (e.g. GameJudge.EMPTY)
	 */
	public final static int cardValue(int card){
		return card >= 0 ? card&15 : card;
	}

	/**
	 * Get generalized card representation
	 * @param suit
	 * @param value
	 * @return card code built from the lower bits of suit and value
	 */
	public final static int cardCard(int suit, int value){
		// For example, suit 2 with value 6 gives 32 + 6 = 38; the deck uses values 4..12.
		return ((suit&3)<<4)+(value&15);
	}
	
	/**
	 * Compare two cards
	 * 
	 * @param c1 card to check
	 * @param c2 card to check against
	 * @param ct trump card
	 * @return true if c1 beats c2, false otherwise
	 */
	public final static boolean cardCompare(int c1, int c2, int ct){
		
		// A card of the same suit must be strictly higher; a card of another suit wins only if it
		// is a trump. For example, with trump suit 1, suit 1 value 5 beats suit 0 value 12, but
		// the reverse never wins.
		int tr = cardSuit(ct);
		int s1 = cardSuit(c1);
		int s2 = cardSuit(c2);
		
		if (s1 == s2){			
			if(cardValue(c1) <= cardValue(c2))
				return false;
		}
		else if(s1 != tr){
			return false;
		}
		return true;
	}
	
}
