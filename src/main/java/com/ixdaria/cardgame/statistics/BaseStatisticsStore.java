/*
 * Shared arithmetic for statistics stores: subclasses provide get and set per key and mode, and
 * the total and increment methods are built on those two. Each instance registers itself with the
 * injector as "StatisticsStore" when constructed.
 */
package com.ixdaria.cardgame.statistics;

import com.ixdaria.dependencies.DependencyInjector;

public abstract class BaseStatisticsStore implements StatisticsStore {
    public BaseStatisticsStore() {
        DependencyInjector.registerObject(this, "StatisticsStore");
    }

    @Override
    public long getTotalStatValue(String k) {
        return this.getStatValue(k, false) + this.getStatValue(k, true);
    }

    @Override
    public void incrementValue(String key, boolean multiplayer) {
        this.increaseValue(key, multiplayer, 1);
    }

    @Override
    public void increaseValue(String key, boolean multiplayer, long amount) {
        this.setStatValue(key, multiplayer, this.getStatValue(key, multiplayer) + amount);
    }
}
