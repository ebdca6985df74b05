/*
 * Computer player that, when offered cards, picks one and plays it from process after a random
 * delay of 500 to 999 ms. Each offered card scores its value plus 16 for every offered card of the
 * same suit, so suits with more playable cards weigh more. The highest score wins, and the first
 * card wins a tie.
 */
package ru.telbemex.nine;

import android.util.Log;

import java.security.SecureRandom;

import ru.telbemex.cardgames.tools.Tools;

public class DummyPlayer extends GamePlayer {
	int cardToGo=-1;
	long moveAfter=-1;
	final static SecureRandom rnd=new SecureRandom();
	
	public DummyPlayer(GameJudge judge2) {
		super(judge2);
	}

	public void judgeInit(int playerNum){
		super.judgeInit(playerNum);
		cardToGo=-1;
	}
	public void judgeOffersTurn(int[] possibleCards){
		super.judgeOffersTurn(possibleCards);
		try{
			int[] s=new int[4];
			for (int key:possibleCards){
				int idx=Tools.cardSuit(key);
				if (idx>-1 && idx<4)
					s[idx]+=16;
			}
			cardToGo=-1;
			int score=-1,curscore=-1;
			for (int key:possibleCards){
				curscore=Tools.cardValue(key)+s[Tools.cardSuit(key)];
				if (curscore>score){
					score=curscore;
					cardToGo=key;
				}
			}
			// moveAfter is set only when a card was chosen; process needs both before acting.
			if (cardToGo>-1)
				moveAfter=System.currentTimeMillis()+500+rnd.nextInt(500);
		}catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}
	}
	
	public void process(){
		if (cardToGo>-1 && moveAfter<System.currentTimeMillis()){
			// The pause delays the judge's next turn, and cardToGo is cleared so the card is
			// played once.
			judge.setPause(P.AFTER_TURN_PAUSE);
			judge.playerTurn(playerNum, cardToGo);
			cardToGo=-1;
		}
	}
	
}
