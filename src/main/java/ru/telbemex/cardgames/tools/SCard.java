/*
 * Pairs a card's suit and value with its bitmap from a Pack, fetched once when built.
 */
package ru.telbemex.cardgames.tools;

import android.graphics.Bitmap;

/**
 * Holds card image with it card suit and value
 *
 */
public class SCard {
    public int suit = 0;
    public int value = 0;
    public Bitmap image = null;

    public SCard(int suit, int value, Pack pack) {
        this.suit = suit;
        this.value = value;
        // Stays null if the pack has no loaded bitmap for this suit and value.
        this.image = pack.getCardBySuitValue(suit, value);
    }
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + String.valueOf(suit) + ", " + String.valueOf(value) + ", " + String.valueOf(image) +")";
    }
}
