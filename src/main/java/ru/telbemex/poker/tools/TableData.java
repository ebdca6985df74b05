/*
 * Holds the client's card state for one table: each player's hand, the five table cards and the
 * remaining pack count, with EMPTY marking unfilled slots. The constructor also builds a rotation
 * between server and client seat numbers so that seat mplace becomes client seat 0. initTableData
 * resets the cards for a new deal and leaves that mapping unchanged.
 */
package ru.telbemex.poker.tools;

import java.util.Arrays;

/** Данные стола, полученные от сервера. */
public class TableData {
	private int[] place_srv2cli, place_cli2srv;

	// =============================================================
	// константы для определения местоположения карт
	public static final int CARDS_COUNT = 52;
	public static final int PLAYER_HAND_COUNT = 2;
	public static final int TABLE_CARD_COUNT = 5;

	public static final int COL_COUNT = 13;	// кол-во элементов массива - число достоинств карт

	public int playersCount;	// число игроков
	public int[][] playersCards;	// [0..playersCount][0..PLAYER_HAND_COUNT]
	public int[] playersCardsCount;	// число выданных карт по игрокам
	public final int[] tableCards = new int[TABLE_CARD_COUNT];	// карты на столе. Изначально EMPTY.
	public int tableCadrdCount = 0;
	public int packCardsCount = CARDS_COUNT;

	public static final int EMPTY = -2;
	public static final int ANIMATING = -5;
	
	public TableData(int playersCount, int mplace) {
		this.playersCount = playersCount;
		playersCardsCount = new int[playersCount];
		Arrays.fill(playersCardsCount, 0);
		tableCadrdCount = 0;
		
		Arrays.fill(tableCards, EMPTY);

		playersCards = new int[playersCount][];
		for (int i = 0; i < playersCount; i++) {
			playersCards[i] = new int[PLAYER_HAND_COUNT];
			Arrays.fill(playersCards[i], EMPTY);
		}

		place_srv2cli = new int[playersCount];
		place_cli2srv = new int[playersCount];

		// mplace must lie in 0..playersCount-1. Example with 4 players and mplace 2: server seats
		// 2, 3, 0, 1 map to client seats 0, 1, 2, 3.
		int mppos = mplace;
		for (int i = 0; i < playersCount; i++) {
			place_srv2cli[mppos] = i;
			place_cli2srv[i] = mppos;
			mppos = (mppos + 1) % playersCount;
		}
	}

	public void initTableData() {
		packCardsCount = CARDS_COUNT;
		tableCadrdCount = 0;
		Arrays.fill(tableCards, EMPTY);
		Arrays.fill(playersCardsCount, 0);
		for (int i = 0; i < playersCount; i++)
			Arrays.fill(playersCards[i], EMPTY);
	}

	public void insertPlayerCard(int pid, int card, int card_id) {
		playersCards[pid][card_id] = card;
	}

	public void putCard(int card, int table_card_id) {
		tableCards[table_card_id] = card;
	}

	public int getPlayerCardIndex(int plid, int card) {
		int ret = -1;
		// Searches only the first playersCardsCount[0] slots, using seat 0's dealt count for every
		// player, and returns -1 when the card is absent.
		for (int i = 0; i < playersCardsCount[0]; i++)
			if (playersCards[plid][i] == card) {
				ret = i;
				break;
			}
		return ret;
	}


	public int placeSrv2Cli(int id) {
		int ret = -1;
		// An out-of-range id is caught and yields -1 instead of throwing.
		try {
			ret = place_srv2cli[id];
		} catch (Exception e) {}
		return ret;
	}

	public int placeCli2Srv(int id) {
		int ret = -1;
		try {
			ret = place_cli2srv[id];
		} catch (Exception e) {}
		return ret;
	}

}
