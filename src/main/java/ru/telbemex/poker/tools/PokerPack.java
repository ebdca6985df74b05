/*
 * Describes a 52-card pack, 13 values by 4 suits listed in the order 0, 1, 3, 2, and looks images
 * up by an engine Card's suit and rank; a null Card gives a null image.
 */
package ru.telbemex.poker.tools;

import android.graphics.Bitmap;

import org.galronor.poker.engine.Card;

import ru.telbemex.cardgames.tools.Pack;

public class PokerPack extends Pack
{
private static final byte _valuesList[] = new byte[]
	{
	0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
	};
private static final byte _suitsList[] = new byte[]
	{ 0, 1, 3, 2 };
private static final int _cardCount = _valuesList.length * _suitsList.length;
@Override
public int getCardCount()
	{
	return _cardCount;
	}
@Override
public byte[] getValuesList()
	{
	return _valuesList;
	}
@Override
public byte[] getSuitList()
	{
	return _suitsList;
	}
public Bitmap getCardImage(Card card)
	{
	return card == null ? null : getCardBySuitValue(card.getSuit(), card.getRank());
	}
}
