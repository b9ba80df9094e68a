/*
 * Adds the Hearts-only statistics key strings to the shared card game keys. The tracker increments
 * these keys, and the statistics screen reads them through the same constants.
 */
package com.ixdaria.hearts.statistics;

import com.ixdaria.cardgame.statistics.CardGameStatisticsKeys;

public class HeartsStatisticsKeys extends CardGameStatisticsKeys {

    public static final String PerfectHandsStatsKey = "PerfectHands";
    public static final String MoonShotsStatsKey = "MoonShots";
    public static final String QueenSpadesTakenCountStatsKey = "QueenSpadesTakenCount";
    /**
     * There is one counter per finishing place. The tracker picks by how many players scored lower
     * than the local player: 0 gives first, 1 second, 2 third, and 3 or more fourth.
     */
    public static final String GamesFinishedFirstStatsKey = "GamesFinishedFirst";
    public static final String GamesFinishedSecondStatsKey = "GamesFinishedSecond";
    public static final String GamesFinishedThirdStatsKey = "GamesFinishedThird";
    public static final String GamesFinishedFourthStatsKey = "GamesFinishedFourth";

}
