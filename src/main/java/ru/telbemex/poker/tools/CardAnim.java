/*
 * Resolves the card's bitmap through the pack, which must be a PokerPack or the cast throws, and
 * runs calcPos once image, card, callback and param are set.
 */
package ru.telbemex.poker.tools;

import org.galronor.poker.engine.Card;

import ru.telbemex.cardgames.tools.AnimCallback;
import ru.telbemex.cardgames.tools.Pack;

public class CardAnim extends ru.telbemex.cardgames.tools.CardAnim
	{
	public Card card;
	public CardAnim(float startX, float startY, float startScale, float startYrot, float startZrot, float endX, float endY, float endScale, float angleYrot, float angleZrot, long count, long initialDelay, boolean paintOnDelay, int order, final Pack pack,
							Card card, AnimCallback callback, Object param)
		{
		super(startX, startY, startScale, startYrot, startZrot, endX, endY, endScale, angleYrot, angleZrot, count, initialDelay, paintOnDelay, order, pack);
		this.callback = callback;
		this.card = card;
		this.param = param;
		this.bCard = ((PokerPack)pack).getCardImage(card);
		calcPos();
		}
	}
