/*
 * Four AI difficulty levels, each with a fixed integer that fromIntValue maps back to a level by
 * linear search, so 3 gives Expert.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.IntEnumerable;

public enum AiLevel implements IntEnumerable {
    Easy(0),
    Medium(1),
    Hard(2),
    Expert(3);

    private final int intValue;

    AiLevel(int intValue) {
        this.intValue = intValue;
    }

    public int intValue() {
        return this.intValue;
    }

    /**
     * Returns null when no level has the given value.
     */
    public static AiLevel fromIntValue(int intValue) {
        for (AiLevel level : AiLevel.values()) {
            if (level.intValue == intValue) {
                return level;
            }
        }

        return null;
    }
}
