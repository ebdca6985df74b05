/*
 * Pairs an engine card with its bitmap, passing rank and suit queries to the card; create looks
 * the bitmap up from the pack.
 */
package ru.telbemex.poker.tools;

import android.graphics.Bitmap;

import org.galronor.poker.engine.Card;

import ru.telbemex.cardgames.tools.Pack;

public class SCard {
	public Card card;
	public Bitmap image;

	public SCard(Card card, Bitmap image) {
		this.card = card;
		this.image = image;
	}

	public int getValue() {
		return card.getRank();
	}

	public int getSuit() {
		return card.getSuit();
	}

	@Override
	public String toString() {
		return card != null ? card.toString() : "{empty}";
	}

	public static SCard create(
		Card card,
		Pack pack) {
		// The cast throws unless pack is a PokerPack.
		Bitmap img = ((PokerPack)pack).getCardImage(card);
		return new SCard(card, img);
	}
}
