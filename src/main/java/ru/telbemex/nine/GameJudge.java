/*
 * Runs a game in which players lay cards in suit rows that grow outward from value 7, starting
 * with card 39 (suit 2, value 7). The constructor sizes the hands, addPlayer fills seats, and
 * start deals, shuffles and finds the first player. The caller then repeatedly calls turn and
 * processPlayers. turn offers the current player its legal cards and waits in JS_MOVE_REACTION.
 * playerTurn checks the card, extends the row, removes the card and moves on to the next player
 * with cards. The first player left without cards wins.
 */
package ru.telbemex.nine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telbemex.nine.tools.Tools;

public class GameJudge {
	public static final int
		JS_CREATED=0,
		JS_ILLEGAL_STATE=1,
		JS_MOVE=2,
		JS_MOVE_REACTION=3,
		JS_GAME_END=4;

	/**
	 * A deck of 36 cards is 4 suits times 9 values, and a card code is suit*16+value with values
	 * from 4 to 12.
	 */
	final static int PACK_CARDS_COUNT=36, DIAMONDS_9=39;
	public static final int ANNOTATION_MOVE=0,ANNOTATION_PASS=1;
	public GamePlayer[] players;
	public int playerCount, state=JS_CREATED;
	int playerHandSize;
	int playerCards[][];
	int playerCardsCount[];
	public int playerPoints[];
	/**
	 * Per suit, these hold the low and high values that can be played next; both start at 7, so
	 * only the 7 is playable at first.
	 */
	final int minrow[]=new int[4];
	final int maxrow[]=new int[4];
	int currentPlayer=-1;
	boolean firstTurn;
	public int tableRound=1;
	/**
	 * turn does nothing until this time; -1 means no pause.
	 */
	long pauseTill=-1;
	
	void doIllegalState(int code){
		state=JS_ILLEGAL_STATE;
	}
	
	public GameJudge(int playersCount){
		super();
		playerCount=playersCount;
		players=new GamePlayer[playerCount];
		Arrays.fill(players, null);
		// Integer division gives, for example, hands of 18, 12 or 9 cards for 2, 3 or 4 players.
		playerHandSize=PACK_CARDS_COUNT/playerCount;
		playerCards=new int[playerCount][playerHandSize];
		playerCardsCount=new int[playerCount];
		playerPoints=new int[playerCount];
		Arrays.fill(playerPoints, 0);
	}

	/**
	 * Takes the first empty seat and calls judgeInit with its index, then tells every seated
	 * player, the new one included. On a full table the player is ignored.
	 */
	public synchronized void addPlayer(GamePlayer player){
		for (int i=0;i<playerCount;i++){
			if (players[i]==null){
				players[i]=player;
				players[i].judgeInit(i);
				for (int ii=0;ii<playerCount;ii++){
					if (players[ii]!=null){
						players[ii].gamePlayerAdded(i, players[i]);
					}
				}
				break;
			}
		}
	}
	
	public synchronized void removePlayer(GamePlayer player){
		if (player==null) return;
		for (int i=0;i<playerCount;i++){
			if (players[i]==player){
				for (int ii=0;ii<playerCount;ii++){
					if (players[ii]!=null){
						players[ii].gamePlayerRemoved(i);
					}
				}
				players[i]=null;
				break;
			}
		}
	}
	
	public void start(){

		try{
			// The game can start only from JS_CREATED, and any failure, an empty seat included,
			// leads to JS_ILLEGAL_STATE.
			if (state!=JS_CREATED) throw new Exception();
			Arrays.fill(playerCardsCount, playerHandSize);
			
			int p=0,c=0;
			// Deals the codes in order, filling each hand to playerHandSize before moving to the
			// next.
			for (int k=0;k<4;k++)
				for (int i=0;i<9;i++){
					playerCards[p][c]=k*16+i+4;
					c++;
					if (c>=playerHandSize){
						p++;
						c-=playerHandSize;
					}
				}

			// Swaps every slot with a random slot in any hand, so the hand sizes stay equal.
			for (int i=0;i<playerCount;i++)
				for (int ii=0;ii<playerHandSize;ii++){
					p=Tools.rnd.nextInt(playerCount);
					c=Tools.rnd.nextInt(playerHandSize);
					int xch=playerCards[i][ii];
					playerCards[i][ii]=playerCards[p][c];
					playerCards[p][c]=xch;
				}
			
			for (int i=0;i<playerCount;i++)
				Arrays.sort(playerCards[i]);
			

			firstTurn=true;
			for (int i=0;i<playerCount;i++){
				z:for (int ii=0;ii<playerHandSize;ii++){
					// Whoever holds card 39 moves first, and firstTurn makes that card the only
					// offer.
					if (playerCards[i][ii]==DIAMONDS_9){
						currentPlayer=i;
						break z;
					}
				}
			}
			
			for (int i=0;i<playerCount;i++){
				if (players[i]==null) throw new Exception();
				players[i].gameStartGame(playerCards[i]);
			}
			
			Arrays.fill(minrow, 7);
			Arrays.fill(maxrow, 7);
			
			state=JS_MOVE;
		}catch (Exception e) {
			doIllegalState(1);
			Log.d("app",Log.getStackTraceString(e));
		}
	}
	
	public void setPause(long millis){
		pauseTill=System.currentTimeMillis()+millis; 
	}
	public void turn(){
		if (System.currentTimeMillis()<pauseTill) return;
		if (state==JS_MOVE){
			// the first player left without cards wins
			int winnerPlace=-1;
			for (int k=0;k<playerCount;k++)
				if (playerCardsCount[k]==0){
					winnerPlace=k;
					break;
				}
			if (winnerPlace==-1){
				List<Integer> possibleTurns=new ArrayList<Integer>();
				// The first offer is card 39 alone.
				if (firstTurn){
					possibleTurns.add(DIAMONDS_9);
					firstTurn=false;
				}else for (int i=0;i<playerCardsCount[currentPlayer];i++){
					int s=cardSuit(playerCards[currentPlayer][i]);
					if (s>-1 && s<4){
						int v=cardValue(playerCards[currentPlayer][i]);
						// A card is legal when its value equals one of its suit's open ends.
						if (v==maxrow[s] || v==minrow[s])
							possibleTurns.add(playerCards[currentPlayer][i]);
					}
				}
				if (possibleTurns.size()>0){
					int[] possibleTurnsA=new int[possibleTurns.size()];
					for (int i=0;i<possibleTurns.size();i++)
						possibleTurnsA[i]=possibleTurns.get(i);
					for (int i=0;i<playerCount;i++)
						if (players[i]!=null){
							if (i==currentPlayer){
								players[i].judgeOffersTurn(possibleTurnsA);
							}else{
								players[i].judgeAnnotation(currentPlayer, ANNOTATION_MOVE);
							}
						}
					// turn now waits until playerTurn sets the state back to JS_MOVE.
					state=JS_MOVE_REACTION;
				}else{
					for (int i=0;i<playerCount;i++)
						if (players[i]!=null){
							players[i].judgeAnnotation(currentPlayer, ANNOTATION_PASS);
						}
					// With no legal card, every player is told the current player passed, and the
					// state stays JS_MOVE.
					nextPlayerWithCards();
				}
			}else{
				state=JS_GAME_END;
				for (int i=0;i<playerCount;i++)
					playerPoints[i]=(i==winnerPlace)?playerCount:0;
				for (int i=0;i<playerCount;i++)	if (players[i]!=null)
					players[i].gameEndGame(playerPoints,winnerPlace);
			}
		}
	}

	/**
	 * Steps forward, wrapping, at most playerCount times. For example, with 3 players, current
	 * seat 2 and seat 0 empty, it lands on seat 1.
	 */
	void nextPlayerWithCards(){
		for (int i=0;i<playerCount;i++){
			if (++currentPlayer>=playerCount) currentPlayer-=playerCount;
			if (playerCardsCount[currentPlayer]>0) break;
		}
	}

	public void processPlayers(){
		for (int i=0;i<playerCount;i++){
			try{
				// An exception from one seat, including an empty one, is swallowed, so the other
				// seats still run.
				players[i].process();
			}catch (Exception e) { }
		}
	}

	public void playerTurn(int playerNum, int card) {
		if (state==JS_GAME_END) return;
		boolean hasCard=false;
		// The card is checked against currentPlayer's hand.
		for (int i=0;i<playerCardsCount[currentPlayer];i++)
			if (playerCards[currentPlayer][i]==card) {
				hasCard=true;
				break;
			}
		int suit=cardSuit(card);
		int value=cardValue(card);
		if (!(suit>-1 && suit<4 && value>=4 && value<=0xc && hasCard)){
			doIllegalState(2);
			return;
		}
		if (!(value==minrow[suit] || value==maxrow[suit])){
			doIllegalState(3);
			return;
		}
		// Both checks run, so playing the 7 opens both ends: minrow becomes 6 and maxrow becomes
		// 8.
		if (value==minrow[suit]) minrow[suit]--;
		if (value==maxrow[suit]) maxrow[suit]++;
		for (int i=0;i<playerCount;i++)
			if (players[i]!=null){
				players[i].gamePlayerTurns(currentPlayer, card);
			}
		// Players are notified before the card leaves the judge's copy of the hand.
		removePlayerCard(currentPlayer, card);
		state=JS_MOVE;
		nextPlayerWithCards();
	}
	
	void removePlayerCard(int player, int card){
		try{
			// Matches the card by suit and value, decrements the count, and shifts later cards
			// left to keep the order. If no card matches, the state becomes illegal.
			for (int i=0,cnt=playerCardsCount[player];i<cnt;i++){
				if (cardSuit(card)==cardSuit(playerCards[player][i]) &&
					cardValue(card)==cardValue(playerCards[player][i])){
					if ((--playerCardsCount[player])==i) return;
					for (int ii=i;ii<playerCardsCount[player];ii++){
						playerCards[player][ii]=playerCards[player][ii+1];
					}
					return;
				}
			}
		}catch (Exception e) {}
		doIllegalState(3);
	}
	
	/**
	 * Bits 4 and 5 hold the suit and the low four bits the value, so 39 gives suit 2 and value 7;
	 * negative codes are returned unchanged.
	 */
	public final static int cardSuit(int card){return card>=0?((card>>4)&3):card;}
	public final static int cardValue(int card){return card>=0?card&0xF:card;}
}
