/*
 * Turns game notifications into statistics for the local player. The constructor asks the injector
 * for the store, notification center, game, local player and time source, and setGame subscribes
 * onGameNotification to the game's notifications. Every value is recorded under single-player or
 * multiplayer according to game.isMultiplayer(). Game ends update won and lost counts and streaks,
 * trick ends and hand starts add play time, and trick and hand ends count results using the three
 * judgement methods that subclasses supply.
 */
package com.ixdaria.cardgame.statistics;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.TimeSource;

public abstract class StatisticsTracker<CardGameType extends CardGame<?, ?>, HandType extends CardGameHand<CardGameType, ? extends PlayerHand>> {

    /**
     * Cap on what one gap between tracked events may add to TimePlayed: 2 * 60 * 1000 = 120000 in
     * the time source's units, so a long pause does not inflate the total.
     */
    public static final long MaxTimePlayedInterval = 2 * 60 * 1000;

    protected StatisticsStore statisticsStore;
    protected NotificationCenter notificationCenter;
    protected CardGameType game;
    protected Player localPlayer;
    protected TimeSource timeSource;

    /**
     * Time of the last trick end or hand start; 0 means nothing has been recorded yet, so the
     * first update only sets it.
     */
    private long playStartTime;

    public StatisticsTracker() {
        DependencyInjector.requestInjection(this, "StatisticsStore", "statisticsStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "TimeSource", "timeSource");

        // Registers itself so other objects can receive it as "StatisticsTracker".
        DependencyInjector.registerObject(this, "StatisticsTracker");
    }


    private void updateTimePlayed(boolean multiplayer) {
        final long endTime = this.timeSource.getCurrentTime();
        final long startTime = this.playStartTime;

        // Adds nothing when no start is recorded or the clock has not moved forward. Example:
        // start 1000 and end 301000 give 300000, which is capped to 120000 before being added.
        if (startTime != 0 && endTime > startTime) {
            final long interval = Math.min(endTime - startTime, MaxTimePlayedInterval);
            long timePlayed = this.statisticsStore.getStatValue(CardGameStatisticsKeys.TimePlayedStatsKey, multiplayer) + interval;
            this.statisticsStore.setStatValue(CardGameStatisticsKeys.TimePlayedStatsKey, multiplayer, timePlayed);
        }

        // The start always moves to now, even when nothing was added, so the next interval is
        // measured from this event.
        this.playStartTime = endTime;
    }

    public void onGameNotification(Notification notification) {
        // Every counter below is kept separately for single-player and multiplayer.
        boolean multiplayer = this.game.isMultiplayer();
        if (notification.getName().equals("GameDidEndNotification")) {
            // The game has ended, record if the local player won or lost. If they won, increase
            // the win streak stat. If they didn't, reduce it.
            boolean winner = this.game.playerDidWin(this.localPlayer);

            long streak = this.statisticsStore.getStatValue(CardGameStatisticsKeys.CurrentStreakStatsKey, multiplayer);
            if (winner) {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.GamesWonStatsKey, multiplayer);

                // A win after a loss run restarts the streak at 1; otherwise it extends it, so 3
                // becomes 4 and 0 becomes 1.
                if (streak < 0) {
                    streak = 1;
                } else {
                    streak++;
                }
            } else {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.GamesLostStatsKey, multiplayer);

                // Losses mirror wins: 2 becomes -1 and -2 becomes -3.
                if (streak > 0) {
                    streak = -1;
                } else {
                    streak--;
                }
            }

            this.statisticsStore.setStatValue(CardGameStatisticsKeys.CurrentStreakStatsKey, multiplayer, streak);

            // Track the longest win streak
            if (streak > 0) {
                long longestWinStreak = this.statisticsStore.getStatValue(CardGameStatisticsKeys.LongestWinStreakStatsKey, multiplayer);

                if (streak > longestWinStreak) {
                    this.statisticsStore.setStatValue(CardGameStatisticsKeys.LongestWinStreakStatsKey, multiplayer, streak);
                }
            } else {
                // After the update the streak is never 0, so this branch means a loss run; its
                // length is -streak, compared and stored as a positive number.
                long longestLossStreak = this.statisticsStore.getStatValue(CardGameStatisticsKeys.LongestLossStreakStatsKey, multiplayer);
                if (-streak > longestLossStreak) {
                    this.statisticsStore.setStatValue(CardGameStatisticsKeys.LongestLossStreakStatsKey, multiplayer, -streak);
                }
            }
        } else if (notification.getName().equals("TrickDidEndNotification")) {
            // Play time is added at every trick end and hand start, each gap capped by
            // MaxTimePlayedInterval.
            this.updateTimePlayed(multiplayer);

            // If there's a winner, then was it the local player?
            Player winner = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
            if (this.localPlayerDidWinTrick(winner)) {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.TricksWonStatsKey, multiplayer);
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.TricksTakenStatsKey, multiplayer);
            } else {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.TricksLostStatsKey, multiplayer);
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.TricksNotTakenStatsKey, multiplayer);
            }
        } else if (notification.getName().equals("HandDidStartNotification")) {
            // Only advances the play timer; no counter other than TimePlayed changes here.
            this.updateTimePlayed(multiplayer);
        } else if (notification.getName().equals("HandDidEndNotification")) {
            // Unchecked cast of the hand taken from the notification's user info.
            HandType hand = (HandType)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
            // Win is checked before loss, and a hand that is neither counts as a tie.
            if (this.localPlayerDidWinHand(hand)) {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.HandWonStatsKey, multiplayer);
            } else if (this.localPlayerDidLoseHand(hand)) {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.HandLostStatsKey, multiplayer);
            } else {
                this.statisticsStore.incrementValue(CardGameStatisticsKeys.HandTiedStatsKey, multiplayer);
            }
        }
    }


    /**
     * Subclasses decide what counts as winning a trick and winning or losing a hand.
     */
    protected abstract boolean localPlayerDidWinTrick(Player player);
    protected abstract boolean localPlayerDidWinHand(HandType hand);
    protected abstract boolean localPlayerDidLoseHand(HandType hand);


    public void setStatisticsStore(StatisticsStore statisticsStore) {
        this.statisticsStore = statisticsStore;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    /**
     * Unsubscribes from the previous game before switching, so notifications from an old game stop
     * being counted; notificationCenter must already be set whenever either game is non-null.
     */
    public void setGame(CardGameType game) {
        if (this.game != null) {
            this.notificationCenter.removeObserver(this, null, this.game);
        }

        this.game = game;

        if (this.game != null) {
            // The name argument is null; onGameNotification itself compares notification names and
            // ignores any it does not handle.
            this.notificationCenter.addObserver(this, "onGameNotification", null, game);
        }
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }
}
