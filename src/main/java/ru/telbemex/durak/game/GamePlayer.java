package ru.telbemex.durak.game;

import java.util.Arrays;

public class GamePlayer {
	
	final int DECK_SIZE = 36;

	public GameJudge judge = null;  //уведомление о событиях получает ссылку на судью
	
	public int playerNum; // назначается методом judgeInit судьи
	public int []cards; // выбрал сам себе размер колоды = 36. заранее не знаем размер колоды игры
	
	
	public GamePlayer(GameJudge judge) {
		super();
		// Slots start at 0 here. judgeInit must mark them free with -1 before dealing, or gameDeal
		// finds no free slot and drops every card.
		cards = new int [DECK_SIZE];
		this.judge = judge;
	}
	
	public String toString() {
		return String.format("playerNum = %d, cards = %s", playerNum, P.TOOLS.sarray(cards));
	}
	
	// обработка накопленных действий игрока
	public void process() {
		
	}
	
	// судья сообщает игроку к какой позиции он относится
	public void judgeInit(int place) {
		// -1 marks a free slot, so no card code may be -1.
		Arrays.fill(cards, -1);
		playerNum = place;
	}
	
	// судья просит игрока сыграть
	public void judgeOffersTurn(int turnKind, int []possibleCards, boolean canGet, boolean canPass, boolean canEnd) {
		
	}

	// судья просит игрока принять решение (атовать или отбиваться)
	public void judgeOffersDecide() {
		
	}

	public void judgeAnnotation(int place, int kind) {
		
	}

	
	// нотификация о новом игроке
	public void gamePlayerAdded(int place, GamePlayer newPlayer) {
		
	}
	
	// нотификация об удалении игрока
	public void gamePlayerRemoved(int place) {
		
	}

	// нотификация о начале игры
	public void gameStartGame() {
		
	}
	
	public void gameEndGame(int []playerPoints) {
		
	}

	// судья сообщает о раздаче карты
	public void gameDeal(int place, int card) {
		// Only this player's own cards are stored; deals to other places are ignored.
		if (place == playerNum) {
			// Fills the first free slot. With all 36 slots taken, the card is dropped.
			for(int i=0; i<DECK_SIZE; i++) {
				if (cards[i] == -1) {
					cards[i] = card; 
					break;
				}
			}
		}
	}

	// судья сообщает о козыре - последней карте во время раздачи (после обычной раздачи)
	public void gameTrumpReveal(int trumpCard) {
		
	}

	// судья сообщает игроку place о ходе
	public void gamePlayerTurns(int place, int turnKind, int card) {
		
	}

	// судья сообщает игроку место которе должно забрать карты со стола
	public void gamePlayerGets(int place) {
		
	}

	// судья сообщает, что игрок place пасует
	public void gamePlayerPasses(int place) {
		
	}
	
	// судья сообщает, что карты со стола уходят в отбой
	public void gameTableCardsOut() {
		
	}


}
