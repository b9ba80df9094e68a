/*
 * The four card suits plus None, each with an int value, a one-letter code and a display symbol.
 * The color is derived from the suit.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.IntEnumerable;

public enum Suit implements IntEnumerable {
    None(-1, "X", " "),
    Hearts(0, "H", "♥"),
    Spades(1, "S", "♠"),
    Diamonds(2, "D", "♦"),
    Clubs(3, "C", "♣");

    private final int intValue;
    private final String letterString;
    private final String symbolString;

    /**
     * Matching is exact and case-sensitive. "X" yields None, an unknown letter yields null, and a
     * null argument throws NullPointerException.
     */
    public static Suit suitForLetter(String letterString) {
        for (Suit suit : Suit.values()) {
            if (letterString.equals(suit.letterString())) {
                return suit;
            }
        }

        return null;
    }

    Suit(int intValue, String letterString, String symbolString) {
        this.intValue = intValue;
        this.letterString = letterString;
        this.symbolString = symbolString;
    }

    public String letterString() {
        return this.letterString;
    }

    public int intValue() {
        return this.intValue;
    }

    public String symbolString() {  return this.symbolString; }

    public SuitColor getColor() {

        if ((this == Clubs) || (this == Spades)) {
            return SuitColor.Black;
        } else if ((this == Hearts) || (this == Diamonds)) {
            return SuitColor.Red;
        }

        return SuitColor.None;
    }

    /**
     * Excludes None and builds a new array on each call, so callers may change it freely.
     */
    public static Suit[] realSuits() {
        return new Suit[] { Hearts, Spades, Diamonds, Clubs };
    }
}
