package com.ixdaria.cardgame;

import com.ixdaria.json.IntEnumerable;

/**
 * intValue runs from 2 (Two) to 14 (Ace); stringValue is the one-character name used in card
 * strings such as "QS" and "TH".
 */
public enum Rank implements IntEnumerable {
    Two(2, "2"),
    Three(3, "3"),
    Four(4, "4"),
    Five(5, "5"),
    Six(6, "6"),
    Seven(7, "7"),
    Eight(8, "8"),
    Nine(9, "9"),
    Ten(10, "T"),
    Jack(11, "J"),
    Queen(12, "Q"),
    King(13, "K"),
    Ace(14, "A");

    private final int intValue;
    private final String stringValue;

    Rank(int intValue, String stringValue) {
        this.intValue = intValue;
        this.stringValue = stringValue;
    }

    /**
     * Returns null for an unknown string.
     */
    public static Rank rankForString(String stringValue) {
        for (Rank rank : Rank.values()) {
            if (rank.stringValue.equals(stringValue)) {
                return rank;
            }
        }

        return null;
    }

    public int intValue() {
        return this.intValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
