/*
 * Mutable holder for a win value and points, both defaulting to zero.
 */
package com.ixdaria.cardgame.hearts.ai;

public class Outcome {
    public double win;
    public double points;
}
