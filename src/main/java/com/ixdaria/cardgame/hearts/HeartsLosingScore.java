/*
 * The losing score choices of 50, 100 or 150, with fromIntValue mapping a stored number back to
 * its constant.
 */
package com.ixdaria.cardgame.hearts;

public enum HeartsLosingScore {
    Score50(50), Score100(100), Score150(150);

    private final int intValue;
    HeartsLosingScore(int intValue) { this.intValue = intValue; }
    public int intValue() { return intValue; }

    static public HeartsLosingScore fromIntValue(int v) {
        for (HeartsLosingScore s : HeartsLosingScore.values()) {
            if (s.intValue() == v) {
                return s;
            }
        }

        // Any number other than 50, 100 or 150, such as 75, fails here.
        throw new RuntimeException("Invalid HeartsLosingScore value: " + v);
    }
};
