/*
 * Base class for players, holding the callbacks the judge makes on each seated player. The default
 * versions only record the seat number, copy the dealt hand and log calls. Subclasses override
 * them to act, and process is polled through the judge's processPlayers.
 */
package ru.telbemex.nine;

import android.util.Log;

import java.util.Arrays;

import ru.telbemex.venturesomeclub.Tools;

public class GamePlayer {
	public GameJudge judge=null;
	public int playerNum, cards[], cardsCount;
	/**
	 * The judge is kept so that subclasses can call back into it; for example, DummyPlayer calls
	 * playerTurn.
	 */
	public GamePlayer(GameJudge judge2) {
		judge=judge2;
	}

	public String toString(){
		return String.format("playerNum = %d, cards = %s", playerNum, Tools.sarray(cards));
	}
	
	/**
	 * The judge calls this on every tick; by default it does nothing.
	 */
	public void process(){
		
	}
	public void judgeInit(int playerNum){
		this.playerNum=playerNum;
		Log.d("app", "judgeInit(playerNum = "+playerNum+")");
	}
	public void judgeOffersTurn(int[] possibleCards){
		Log.d("app", playerNum+" judgeOffersTurn(possibleCards = "+Tools.sarray(possibleCards)+")");
	}
	public void judgeAnnotation(int place, int kind){
		Log.d("app", playerNum+" judgeAnnotation(place = "+place+", kind = "+kind+")");
	}
	public void gamePlayerAdded(int place, GamePlayer newPlayer){}
	public void gamePlayerRemoved(int place){}
	
	public void gameStartGame(int playerCards[]){
		cardsCount=playerCards.length;
		// Copies the hand, so the judge's later removals don't change cards here, and this class
		// never updates the copy.
		cards=Arrays.copyOf(playerCards, cardsCount);
		Log.d("app", playerNum+" gameStartGame(playerCards = "+Tools.sarray(playerCards)+")");
	}
	public void gameEndGame(int playerPoints[], int winnerPlace){}
	/**
	 * The parameter shadows the field, so inside this method playerNum is the seat that moved.
	 */
	public void gamePlayerTurns(int playerNum, int card){
		Log.d("app", playerNum+" gamePlayerTurns(playerNum = "+playerNum+", card = "+card+")");
	}
}
