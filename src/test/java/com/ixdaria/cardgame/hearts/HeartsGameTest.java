package com.ixdaria.cardgame.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.ScriptedTable.RecordingPlayer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The game across hands: scores add up hand after hand, the game ends once someone reaches the
 * losing score, and everyone tied at the lowest score wins.
 */
public class HeartsGameTest {

    private static final String LOW_CLUBS_AND_HEARTS = "2C 3C 4C 5C 6C 7C 8C 9C TC 2H 3H 4H 5H";
    private static final String LOW_SPADES_AND_HEARTS = "2S 3S 4S 5S 6S 7S 8S 9S TS 6H 7H 8H 9H";
    private static final String LOW_DIAMONDS_AND_HEARTS = "2D 3D 4D 5D 6D 7D 8D 9D TD TH JH QH KH";
    /** Takes every trick, so its holder shoots the moon. */
    private static final String MOON = "AC KC QC JC AS KS QS JS AD KD QD JD AH";

    @Test
    public void gameEndsAtTheLosingScoreAndEveryoneTiedLowestWins() {
        SequentialNotifyingNotificationCenter notificationCenter = new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(notificationCenter, "NotificationCenter");
        AtomicInteger gameEndPosts = new AtomicInteger();
        notificationCenter.addObserver(n -> gameEndPosts.incrementAndGet(), "GameDidEndNotification");

        HeartsGameOptions options = new HeartsGameOptions();
        options.setPassCards(false);
        options.setLosingScore(HeartsLosingScore.Score50);
        ScriptedTable table = new ScriptedTable(options)
                .deal(LOW_CLUBS_AND_HEARTS, LOW_SPADES_AND_HEARTS, LOW_DIAMONDS_AND_HEARTS, MOON)   // D shoots
                .deal(LOW_CLUBS_AND_HEARTS, LOW_SPADES_AND_HEARTS, MOON, LOW_DIAMONDS_AND_HEARTS);  // then C
        HeartsGame game = table.game;
        game.startGame();

        HeartsHand first = game.getCurrentHand();
        table.playOutHand();

        // 26, 26, 26, 0: below 50, so the game goes on with the next dealer.
        assertFalse(game.isGameOver());
        assertTrue(game.winningPlayers().isEmpty());
        assertFalse(game.playerDidWin(table.d));
        assertEquals(0, gameEndPosts.get());
        HeartsHand second = game.getCurrentHand();
        assertNotSame(first, second);
        assertSame(table.a, game.getDealer());
        assertEquals(Arrays.<Player>asList(table.b, table.c, table.d, table.a), second.getPlayers());

        table.playOutHand();

        // 52, 52, 26, 26: A and B are past 50, and C and D share the lowest score.
        assertEquals(52, game.scoreForPlayer(table.a));
        assertEquals(52, game.scoreForPlayer(table.b));
        assertEquals(26, game.scoreForPlayer(table.c));
        assertEquals(26, game.scoreForPlayer(table.d));
        assertTrue(game.isGameOver());
        assertEquals(Arrays.<Player>asList(table.c, table.d), game.winningPlayers());
        assertTrue(game.playerDidWin(table.c));
        assertTrue(game.playerDidWin(table.d));
        assertFalse(game.playerDidWin(table.a));
        assertEquals(1, gameEndPosts.get());
        assertEquals(2, game.getScoreHistory().size());
        assertEquals(Integer.valueOf(26), game.getScoreHistory().get(1).get(3));

        // No new hand is dealt and nobody is asked to act.
        assertSame(second, game.getCurrentHand());
        for (RecordingPlayer player : table.players) {
            assertNull(player.getName(), player.requested);
        }
    }
}
