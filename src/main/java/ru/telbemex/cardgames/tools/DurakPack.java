/*
 * Defines a pack of nine values from six to ace in four suits. The overrides return these lists
 * and the card count, precomputed as 9 × 4 = 36.
 */
package ru.telbemex.cardgames.tools;

public class DurakPack extends Pack {

	private static final byte[] _valuesList = new byte[] {P.VALUE.V6, P.VALUE.V7, P.VALUE.V8, P.VALUE.V9, P.VALUE.V10, P.VALUE.VJ, P.VALUE.VQ, P.VALUE.VK, P.VALUE.VA};
	private static final byte[] _suitsList = new byte[] {P.SUIT.SPADES, P.SUIT.CLUBS, P.SUIT.HEARTS, P.SUIT.DIAMONDS};
	private static final int _cardCount = _valuesList.length * _suitsList.length;
	
	@Override
	public byte[] getValuesList() {		
		return _valuesList;
	}
	
	@Override
	public byte[] getSuitList() {
		return _suitsList;
	}
	
	@Override
	public int getCardCount() {
		return _cardCount;
	}

}
