/*
 * String keys under which card game statistics are stored, each value kept separately for
 * single-player and multiplayer play.
 */
package com.ixdaria.cardgame.statistics;

public class CardGameStatisticsKeys {
    /**
     * Signed value: positive is the current run of wins, negative the current run of losses.
     */
    public static final String CurrentStreakStatsKey = "CurrentStreak";
    public static final String GamesLostStatsKey = "GamesLost";
    public static final String GamesWonStatsKey = "GamesWon";
    public static final String HandLostStatsKey = "HandLost";
    public static final String HandTiedStatsKey = "HandTied";
    public static final String HandWonStatsKey = "HandWon";
    public static final String LongestLossStreakStatsKey = "LongestLossStreak";
    public static final String LongestWinStreakStatsKey = "LongestWinStreak";
    public static final String TimePlayedStatsKey = "TimePlayed";
    public static final String TricksLostStatsKey = "TricksLost";
    public static final String TricksNotTakenStatsKey = "TricksNotTaken";
    /**
     * Taken is incremented together with Won for each trick the local player wins, and NotTaken
     * together with Lost for each trick they lose.
     */
    public static final String TricksTakenStatsKey = "TricksTaken";
    public static final String TricksWonStatsKey = "TricksWon";
}
