/*
 * Base player whose hooks GameJudge calls: judgeInit stores the seat on joining, then round, deal,
 * trump, turn and trick events arrive through the empty methods, which subclasses override to
 * react.
 */
package ru.telbemex.burkozel.game;

/**
 * GamePlayer class: the base player representation
 */
public class GamePlayer {
	/**
	 * Seat index into the judge's per-player arrays; stays 0 until addPlayer calls judgeInit.
	 */
	public int playerNum;	
	public GameJudge judge = null;
	
	public GamePlayer(GameJudge judge) {
		this.judge = judge;
	}
	
	public void process() {		
	}
	
	public void judgeInit(int place) {
		this.playerNum = place;
	}
	
	public void judgeOffersTurn(int turnNum, int combinationId) {		
	}
	
	public void judgeAnnotation(int place, int kind) {
	}	
	
	public void gamePlayerAdded(int place, GamePlayer newPlayer) {		
	}
	
	public void gamePlayerRemoved(int place) {
	}	
	
	public void gameStartRound(int roundNum) {
	}
	
	public void gameEndRound(int[] playerPoints, boolean endGame) {
	}
	
	public void gameDeal(int place, int card) {		
	}
	
	public void gameTrumpReveal(int trumpCard) {
	}
	
	public void gamePlayerTurns(int place, int turnNum, int[] cards){
	}
	
	public void gamePlayerGets(int place) {		
	}
}
