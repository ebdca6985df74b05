package ru.telbemex.cardgames.tools;

/**
 * Some global constants & functions for use by all project classes
 *
 */
public class Tools {
    /**
     * Extract card suit value from inner card format
     *
     * @param card card number in inner format
     * @return suit of given card
     */
    public static final int cardSuit(int card) {
        // The suit is bits 4-5 and the value is the low 4 bits. Negative input such as -1 is
        // returned unchanged in both.
        if (card >= 0) card = (card >> 4) & 0x3;
        return card;
    }

    /**
     * Extract card value from inner card format
     *
     * @param card card number in inner format
     * @return value of given card
     */
    public static final int cardValue(int card) {
        if (card >= 0) card = card & 0x0f;
        return card;
    }


    /**
     * Returns inner card value built from it suit and it value
     *
     * @param suit card suit
     * @param value card value
     * @return inner card value
     */
    public static final int cardCard(int suit, int value) {
        // For example, suit 2 and value 11 give 0x2B, which is 43.
        return ((suit & 0x3) << 4) + (value & 0xf);
    }

    /**
     * Return string representation of given integer array<br/>
     *
     * @param src integer array for convert
     * @return string representation of given array
     */
    public static final String sarray(int[] src) {
        String ret = "";

        if (src == null) ret = "null";
        else for (int v : src) {
            // The reference check holds only before the first append, while ret still is the same
            // "" literal.
            ret += ((ret == "") ? "" : ", ")	// Separator
                    + Integer.toString(v);				// Value
        }
        return "[" + ret + "]";
    }
}
