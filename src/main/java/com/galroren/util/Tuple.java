/*
 * Both values are set once by the constructor and only read after; null is accepted for either.
 */
package com.galroren.util;

/**
 * An immutable pair of two values.
 */
public class Tuple<A, B> {

    private final A item1;

    private final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }
}
