/*
 * Plays a card game automatically against GameJudge, keeping its own hand, the cards on the table
 * and the cards already taken out. The gameDeal, gameTrumpReveal, gamePlayerTurns and
 * gamePlayerGets notifications update that state. judgeOffersTurn chooses cards from it and queues
 * them, and process later sends one queued move to judge.playerTurn. Throughout, -1 marks an empty
 * card slot, and judgeInit must run before any table notification because it builds the table
 * array.
 */
package ru.telbemex.burkozel.game;

import java.util.Arrays;
import java.util.LinkedList;

public class DummyPlayer extends GamePlayer
{
	
	/**
	 * Number of cards laid on turn 0; every later turn covers this many.
	 */
	int rowSize;
	
	/**
	 * Suit index of the trump, -1 until revealed in a round.
	 */
	int trump;
	/**
	 * cardsOut[suit][value] is set once that card has been collected from the table.
	 */
	boolean[][] cardsOut = new boolean[4][13];
	/**
	 * Rows are indexed by turn number within the current table, not by player.
	 */
	int[][] table;
	LinkedList<int[]> queue = new LinkedList<int[]>();
	/**
	 * Turn index whose cards currently beat all the others on the table.
	 */
	int getter;
	int[] playerCards;
	
	public DummyPlayer(GameJudge setJudge)
	{
		super(setJudge);
		playerCards = new int[setJudge.tableTurnCardsCount];
		Arrays.fill(playerCards, -1);
	}
	
	@Override
	public void judgeInit(int playerNum)
	{
		super.judgeInit(playerNum);
		// One row per turn and one slot per card of a turn, all starting empty.
		table = new int[judge.playerCount][judge.tableTurnCardsCount];
		
		for (int i = 0; i < judge.playerCount; i++)
		{
			Arrays.fill(table[i], -1);
		}
	}

	@Override
	public void judgeOffersTurn(int turnNum, int combinationId)
	{
		if (combinationId != GameJudge.COMB_NONE)
		{
			// A copy is queued so later removals from playerCards don't change the queued move.
			int[] cards = new int[playerCards.length];
			System.arraycopy(playerCards, 0, cards, 0, playerCards.length); 
			queue.add(cards);
		}
		else if (turnNum == 0)
		{
			int cnt = 0;
			int suit = 0;
			int[] scnt = GameJudge.countSuits(playerCards);
			
			for (int i = 0; i < scnt.length; i++)
			{
				if (scnt[i] > cnt)
				{
					cnt = scnt[i];
					suit = i;
				}
			}
			
			if (cnt > 1)
			{
				int[] cards = GameJudge.getCardsOfSuit(playerCards, suit);
				queue.add(cards);
			}
			else
			{
				int[] cards = new int[1];
				cards[0] = getStrongerCard(playerCards);
				queue.add(cards);
			}
		}
		else
		{
			int[] cards = getTableCover(playerCards);
			queue.add(cards);
		}
	}
	
	void removeCardsToGo(int[] cardsToGo)
	{
		try
		{
			for(int i = 0; i < playerCards.length; i++)
			{
				for(int j = 0; j < cardsToGo.length; j++)
				{
					// The -1 check keeps empty hand slots from matching padding in the played
					// cards.
					if (cardsToGo[j] != -1 && playerCards[i] == cardsToGo[j])
					{
						playerCards[i] = -1;
						break;
					}
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Among non-trump cards, picks the one with the fewest cards of its suit already out at its
	 * own value or higher. A value-10 card whose suit has 11 and 12 out scores 2. The first card
	 * wins ties. With only trumps, the first held card is returned, and -1 if the hand is empty.
	 */
	int getStrongerCard(int[] cards)
	{
		int minv = Integer.MAX_VALUE;
		int ret = -1;
		int anycard = -1;
		
		for(int i = 0; i < cards.length; i++)
		{
			if (cards[i] != -1)
			{
				if (anycard == -1) anycard = cards[i];
				
				int suit = GameJudge.cardSuit(cards[i]);
				
				if (trump != suit)
				{
					int value =  GameJudge.cardValue(cards[i]);
					
					int v = 0;
					for(int j = value; j < cardsOut[suit].length; j++)
						if (cardsOut[suit][j])
							v++;
					
					if (minv > v)
					{
						minv = v;
						ret = cards[i];
					}
				}
			}
		}
		
		if (ret == -1) ret = anycard;
		
		return ret;
	}
	
	int[] getTableCover(int[] cards)
	{
		int[] ret = new int[rowSize];
		int ptr = 0;
		
		Arrays.fill(ret, -1);
		
		int[] fcards = new int[cards.length];
		System.arraycopy(cards, 0, fcards, 0, cards.length);
		
		// looking for cards more powerful than on table
		for(int i = 0; i < rowSize; i++)
		{
			int min = -1;
			int diff = Integer.MAX_VALUE;
			
			// Each card of the winning turn must be beaten by a different hand card, chosen for
			// the smallest price gap: against price 5, a 7 is used before a 9.
			int srcprice = GameJudge.cardPrice(table[getter][i], trump);
			
			for(int j = 0; j < fcards.length; j++)
			{
				if (fcards[j] != -1 && GameJudge.cardCompare(fcards[j], table[getter][i], trump))
				{
					int ndiff = GameJudge.cardPrice(fcards[j], trump) - srcprice;
					
					if (ndiff < diff)
					{
						diff = ndiff;
						min = j;
					}
				}
			}
			
			// cover this card if we can, otherwise stop trying to cover
			if (min > -1)
			{
				ret[ptr] = fcards[min];
				fcards[min] = -1;
				ptr++;
			}
			else
			{
				ptr = -1;
				break;
			}
		}
		
		if (ptr == -1)
		{
			// The fallback discards instead, preferring suits with the fewest cards out; the +100
			// keeps trumps until nothing else is left.
			System.arraycopy(cards, 0, fcards, 0, cards.length);
			
			Arrays.fill(ret, -1);
			
			// do what we can
			for(int i = 0; i < rowSize; i++)
			{
				int min = Integer.MAX_VALUE;
				int pos = -1;
				
				for (int j = 0; j < fcards.length; j++)
				{
					if (fcards[j] != -1)
					{
						int suit = GameJudge.cardSuit(fcards[j]);
						
						int ccnt = 0;
						
						for (int k = 0; k < cardsOut[suit].length; k++)
						{
							if (cardsOut[suit][k]) ccnt++;
						}
						
						if (trump == GameJudge.cardSuit(fcards[j])) ccnt += 100;
						
						if (min > ccnt)
						{
							min = ccnt;
							pos = j;
						}
					}
				}
				
				if (pos > -1)
				{
					ret[i] = fcards[pos];
					fcards[pos] = -1;
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void gameStartRound(int roundNum)
	{
		trump = -1;
		for (int i = 0; i < 4; i++)
		{
			Arrays.fill(cardsOut[i], false);
		}
		Arrays.fill(playerCards, -1);
	}
	
	@Override
	public void gameEndRound(int[] playerPoints, boolean isLast)
	{
		super.gameEndRound(playerPoints, isLast);
		// Signals readiness for the next round immediately after the base class handles the round
		// end.
		judge.playerNextRound(playerNum);
	}

	@Override
	public void gameDeal(int playerNum, int card)
	{
		// Each deal resets the current winner to turn 0.
		getter = 0;
		
		if (playerNum != this.playerNum || card == GameJudge.HIDDEN) return;
		
		for(int i = 0; i < playerCards.length; i++)
		{
			if (playerCards[i] == -1)
			{
				playerCards[i] = card;
				return;
			}
		}
	}
	
	@Override
	public void gameTrumpReveal(int card)
	{
		trump = GameJudge.cardSuit(card);
	}

	@Override
	public void gamePlayerTurns(int playerNum, int turnNum, int[] cards)
	{
		if (playerNum == this.playerNum)
		{
			removeCardsToGo(cards);
		}
		
		// Later turns are compared slot by slot against the current winner. A turn takes over only
		// if every slot where both cards are present beats the winner's card; otherwise pretender
		// falls back to getter.
		if (turnNum == 0) rowSize = cards.length;
		
		int pretender = turnNum;
		
		try
		{
			for(int i=0;i<cards.length;i++)
			{
				table[turnNum][i] = cards[i];
				if (turnNum > 0 && table[getter][i] != -1 && table[pretender][i] != -1)
				{
					if (!GameJudge.cardCompare(table[pretender][i], table[getter][i], trump))
						pretender = getter;
				}
			}
			getter = pretender;
		}
		catch (Exception e) {}
	}
	
	@Override
	public void gamePlayerGets(int playerNum)
	{
		// Every table card is recorded as out, then its slot is cleared for the next table.
		for(int i = 0; i < judge.playerCount; i++)
			for(int j = 0; j < judge.tableTurnCardsCount; j++)
			{
				if (table[i][j] != -1)
				{
					try
					{
						cardsOut[GameJudge.cardSuit(table[i][j])][GameJudge.cardValue(table[i][j])] = true;
					}
					catch (Exception e) {}
				}

				table[i][j] = -1;
			}
	}
	
	@Override
	public void process()
	{
		// At most one queued move is sent per call; nothing happens when the queue is empty.
		int[] cards = queue.poll();
		if (cards != null)
			judge.playerTurn(playerNum, cards);
	}

}
