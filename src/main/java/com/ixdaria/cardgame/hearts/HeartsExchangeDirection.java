/*
 * Passing direction for a hand's card exchange; each constant's integer code matches its
 * declaration order.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.json.IntEnumerable;

public enum HeartsExchangeDirection implements IntEnumerable {
    Left(0),
    Right(1),
    Across(2),
    None(3);
    
    private final int intValue;
    HeartsExchangeDirection(int intValue) {
        this.intValue = intValue;
    }
    
    @Override
    public int intValue() {
        return this.intValue;
    }
}
