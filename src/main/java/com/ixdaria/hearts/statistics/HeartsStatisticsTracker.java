package com.ixdaria.hearts.statistics;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.statistics.StatisticsTracker;
import com.ixdaria.notification.Notification;

public class HeartsStatisticsTracker extends StatisticsTracker<HeartsGame, HeartsHand> {

    protected boolean localPlayerDidWinTrick(Player winner) {
        // A trick counts as won only when the winner is the local player.
        return winner.equals(localPlayer);
    }

    protected boolean localPlayerDidWinHand(HeartsHand hand) {
        // Ties for the lowest points count as a win. For example, with points 0, 0, 13, 13 both
        // players on 0 have won the hand.
        int minScore = Integer.MAX_VALUE;
        for (Player p : hand.getPlayers()) {
            if (hand.pointsForPlayer(p) < minScore) {
                minScore = hand.pointsForPlayer(p);
            }
        }
        return (hand.pointsForPlayer(localPlayer) == minScore);
    }

    protected boolean localPlayerDidLoseHand(HeartsHand hand) {
        // Every hand that isn't won counts as lost, so Won plus Lost equals the number of hands.
        return !localPlayerDidWinHand(hand);
    }

    @Override
    public void onGameNotification(Notification note) {
        // The base statistics are recorded before the Hearts-specific ones.
        super.onGameNotification(note);

        // Whether or not this is a multiplayer game.  Multiplayer games track their statistics separately.
        boolean isMultiplayer = game.isMultiplayer();

        if (note.getName().equals("GameDidEndNotification")) {
            HeartsGame game = (HeartsGame) note.getObject();
            // Only strictly lower scores are counted, so players tied with the local player don't
            // push it down. With a score of 40 against 30, 40 and 50, the count is 1, which is
            // second place.
            int playersWithLowerScore = 0;
            // If no other player had a lower score than "me", my place is first; if one
            // player had a lower score, my place is second, etc.  Tied players share a place.
            for (Player p : game.getPlayers()) {
                if (!p.equals(localPlayer)) {
                    if (game.scoreForPlayer(localPlayer) > game.scoreForPlayer(p)) {
                        playersWithLowerScore++;
                    }
                }
            }
            // Any count of three or more is recorded as fourth.
            if (playersWithLowerScore == 0) {
                statisticsStore.incrementValue(HeartsStatisticsKeys.GamesFinishedFirstStatsKey, isMultiplayer);
            } else if (playersWithLowerScore == 1) {
                statisticsStore.incrementValue(HeartsStatisticsKeys.GamesFinishedSecondStatsKey, isMultiplayer);
            } else if (playersWithLowerScore == 2) {
                statisticsStore.incrementValue(HeartsStatisticsKeys.GamesFinishedThirdStatsKey, isMultiplayer);
            } else {
                statisticsStore.incrementValue(HeartsStatisticsKeys.GamesFinishedFourthStatsKey, isMultiplayer);
            }

        } else if (note.getName().equals("TrickDidEndNotification")) {
            // When a trick ends, we want to see if we took the Queen of Spades, and if so, increment
            // our count of how many times we've taken the Queen of Spades.
            Player winner = (Player) note.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
            final boolean iWon = winner.equals(localPlayer);
            if (iWon) {
                Trick trick = (Trick) note.getUserInfoKey(CardGameNotifications.UserInfoTrickKey);
                for (Card card : trick.getCards()) {
                    if ((card.getRank() == Rank.Queen) && (card.getSuit() == Suit.Spades)) {
                        statisticsStore.incrementValue(HeartsStatisticsKeys.QueenSpadesTakenCountStatsKey, isMultiplayer);
                    }
                }
            }
        } else if (note.getName().equals("HandDidEndNotification")) {
            // When a hand ends, we want to see if we shot the moon, and if so, then increment
            // our count of how many times we've shot the moon. Also see if we have zero (or negative) points,
            // in which case we track the "Perfect Hands" stat.
            HeartsHand hand = (HeartsHand) note.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
            // didShootMoon is checked first, so moonShootPlayer is only consulted when a moon was
            // shot.
            if (hand.didShootMoon() && hand.moonShootPlayer().equals(localPlayer)) {
                statisticsStore.incrementValue(HeartsStatisticsKeys.MoonShotsStatsKey, isMultiplayer);
            }
            // Negative totals count as well, matching the "zero or fewer points" note shown in the
            // statistics screen.
            if (hand.pointsForPlayer(localPlayer) <= 0) {
                statisticsStore.incrementValue(HeartsStatisticsKeys.PerfectHandsStatsKey, isMultiplayer);
            }
        }
    }

}
