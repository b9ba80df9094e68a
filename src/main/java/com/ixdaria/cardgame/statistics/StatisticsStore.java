/*
 * Storage of numeric statistics by key, with a separate value for single-player and multiplayer
 * play, plus a reset.
 */
package com.ixdaria.cardgame.statistics;

public interface StatisticsStore {

    long getStatValue(String key, boolean multiplayer);
    long getTotalStatValue(String key);

    void setStatValue(String key, boolean multiplayer, long value);
    void incrementValue(String key, boolean multiplayer);
    void increaseValue(String key, boolean multiplayer, long amount);

    void resetStats();
}
