/*
 * Contract for work that reports completion by running callbacks registered through afterFinished.
 */
package com.ixdaria.callbacks;

public interface Finishable {

    void afterFinished(Runnable runnable);
}
