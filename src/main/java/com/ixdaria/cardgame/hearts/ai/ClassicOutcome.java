/*
 * Holds a points value and a win value as two public doubles.
 */
package com.ixdaria.cardgame.hearts.ai;

public class ClassicOutcome {
    public double points;
    public double win;
}
