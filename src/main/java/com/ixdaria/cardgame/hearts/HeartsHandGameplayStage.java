/*
 * The stages a hand passes through, in order, each paired with a fixed int that intValue returns
 * for IntEnumerable.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.json.IntEnumerable;

public enum HeartsHandGameplayStage implements IntEnumerable {
    ExchangeCardsStage(0),
    ExchangeCardsWaitStage(1),
    PlayCardsStage(2),
    ShootersChoiceStage(3),
    HandOverStage(4);

    private final int intValue;

    HeartsHandGameplayStage(int intValue) { this.intValue = intValue; }
    @Override
    public int intValue() { return intValue; }
}
