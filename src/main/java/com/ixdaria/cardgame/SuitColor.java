/*
 * Suit colors with int values: Black, Red, or None for Suit.None.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.IntEnumerable;

public enum SuitColor implements IntEnumerable {
 None(-1),
Black(0),
Red(1);

private final int intValue;
SuitColor(int intValue) {
    this.intValue = intValue;
}

public int intValue() {
    return this.intValue;
}
}
