/*
 * Names the four table seats, each fixed to an integer from 0 to 3 that intValue returns in
 * declaration order.
 */
package com.ixdaria.games.state;

import com.ixdaria.json.IntEnumerable;

public enum PlayerPosition implements IntEnumerable {
    North(0),
    East(1),
    South(2),
    West(3);

    private final int value;

    PlayerPosition(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
