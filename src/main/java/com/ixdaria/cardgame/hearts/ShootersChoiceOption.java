/*
 * How a moon shot is scored: AddToOpponents charges everyone else 26, while SubtractFromSelf takes
 * 26 from the shooter.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.json.IntEnumerable;

public enum ShootersChoiceOption implements IntEnumerable {
    AddToOpponents(0), SubtractFromSelf(1);

    private final int intValue;

    ShootersChoiceOption(int intValue) { this.intValue = intValue; }
    @Override
    public int intValue() { return intValue; }
}
