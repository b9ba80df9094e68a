/*
 * Maps an absolute seat to where it appears from a reference seat's point of view, with the
 * reference seat itself at Bottom.
 */
package com.ixdaria.cardgame;

import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.IntEnumerable;

public enum RelativePlayerPosition implements IntEnumerable {

    Bottom(0),
    Right(1),
    Top(2),
    Left(3);

    private final int value;

    RelativePlayerPosition(int value) {
        this.value = value;
    }

    public int intValue() {
        return this.value;
    }

    public static RelativePlayerPosition positionRelativeToPosition(PlayerPosition reference, PlayerPosition p) {
        // Adding 4 keeps the difference non-negative: reference 3 and p 1 give (1+4-3)%4 = 2,
        // which is Top. Any delta outside 0..3 falls through to Bottom.
        int delta = ((p.intValue() + 4) - reference.intValue()) % 4;

        switch (delta) {
            case 3:
                return Left;
            case 2:
                return Top;
            case 1:
                return Right;
            case 0:
                return Bottom;
        }

        return Bottom;
    }
}
