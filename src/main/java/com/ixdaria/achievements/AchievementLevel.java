/*
 * Achievement tiers from lowest to highest; intValue equals the ordinal, which other code
 * compares.
 */
package com.ixdaria.achievements;

public enum AchievementLevel {
    Unearned(0),
    Bronze(1),
    Silver(2),
    Gold(3);

    private final int intValue;

    AchievementLevel(int intValue) {
        this.intValue = intValue;
    }

    public int intValue() {
        return intValue;
    }
}
