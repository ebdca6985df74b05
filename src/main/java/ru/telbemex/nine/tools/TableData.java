/*
 * Holds a round's table and hand state: the lowest and highest value laid so far in each of four
 * suits, the local player's sorted hand, and each player's remaining card count. It also maps
 * server seats to client seats, with client seat 0 being the local player. putCard widens a suit's
 * range, prepareCardsRow turns that range into a nine-slot row, and removePlayerCard keeps the
 * hand compact.
 */
package ru.telbemex.nine.tools;

import java.util.Arrays;

import ru.telbemex.venturesomeclub.Tools;

public class TableData {
	public static final int EMPTY = -2;
	public static final int COL_COUNT = 9;
	public static final int CARDS_COUNT = 36;
	public final int[] minCards = new int[4];
	public final int[] maxCards = new int[4];

	public int[] playerCards;
	public int[] playersCardsCount;

	private final int[] preparedCardsRow = new int[COL_COUNT];

	public int playersCount;
	private int[] place_srv2cli;
	private int[] place_cli2srv;

	public TableData(int playersCount, int playerPlace) {
		this.playersCount = playersCount;
		this.playersCardsCount = new int[playersCount];
		// Each player starts with an equal integer share: 4 players get 9 cards, 5 get 7.
		Arrays.fill(this.playersCardsCount, CARDS_COUNT / playersCount);
		Arrays.fill(minCards, EMPTY);
		Arrays.fill(maxCards, EMPTY);
		this.playerCards = new int[this.playersCardsCount[0]];
		Arrays.fill(this.playerCards, EMPTY);
		place_srv2cli = new int[playersCount];
		place_cli2srv = new int[playersCount];

		// Rotates the seats so the local player is client 0: with 4 players and playerPlace 2,
		// server seats 2,3,0,1 map to clients 0,1,2,3, and back again.
		for (int i=0; i < playersCount; i++) {
			place_srv2cli[playerPlace] = i;
			place_cli2srv[i] = playerPlace;
			playerPlace = (playerPlace + 1) % playersCount;
		}
	}

	public void initTableData() {
		Arrays.fill(minCards, EMPTY);
		Arrays.fill(maxCards, EMPTY);
		Arrays.fill(playerCards, EMPTY);
		Arrays.fill(playersCardsCount, CARDS_COUNT / playersCount);	
	}
	
	public void setPlayerCards( int[] cards) {
		for (int i=0; i < this.playerCards.length; i++) {
			this.playerCards[i] = cards[i];
		}
		Arrays.sort(this.playerCards);
	}

	public void putCard(int card) {
		int suit;
		int value;

		suit = Tools.cardSuit(card);

		if ((suit < 0) || (suit >= 4))
			return;

		value = Tools.cardValue(card);
		if ((minCards[suit] == EMPTY) || (minCards[suit] > value))
			minCards[suit] = value;

		if ((maxCards[suit] == EMPTY) || (maxCards[suit] < value))
			maxCards[suit] = value;
	}

	/**
	 * Returns one shared array that each call overwrites. Slot value - 4 holds the card, so a
	 * range of 5 to 8 fills slots 1 to 4 and the rest stay EMPTY.
	 */
	public int[] prepareCardsRow(int suit) {
		Arrays.fill(preparedCardsRow, EMPTY);

		if ((suit < 0) || (suit >= 4))
			return preparedCardsRow;

		if (minCards[suit] == EMPTY)
			return preparedCardsRow;

		for (int i = minCards[suit]; i <= maxCards[suit]; i++) {
			preparedCardsRow[i - 4] = Tools.cardCard(suit, i);
		}
		
		return preparedCardsRow;
	}

	public int getPlayerCardIndex(int card) {
		for (int i=0; i < playersCardsCount[0]; i++)
			if (playerCards[i] == card) {
				return i;
			}
		
		return -1;
	}
	
	/**
	 * For the local player, the later cards shift left over the removed one. When the card is last
	 * or absent nothing shifts, and the count drops whenever it was positive.
	 */
	public void removePlayerCard(int playerNum, int card) {
		if (playersCardsCount[playerNum] > 0) {
			
			if (playerNum == 0) {
				int ix = getPlayerCardIndex(card);
				if ((ix > -1) && (ix < (playersCardsCount[playerNum] - 1))) {
					for (int i=ix; i < playersCardsCount[playerNum] - 1; i++) {
						playerCards[i] = playerCards[i+1];
					}
				}
				
			}
			
			playersCardsCount[playerNum]--;
		}
		
	}
	
	public int placeSrv2Cli(int srvPlace) {
		try {
			return place_srv2cli[srvPlace];
		}
		catch (Exception ex) {
			return -1;
		}
	}

	public int placeCli2Srv(int cliPlace) {
		try {
			return place_cli2srv[cliPlace];
		}
		catch (Exception ex) {
			return -1;
		}
	}

}
