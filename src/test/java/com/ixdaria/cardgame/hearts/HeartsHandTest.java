package com.ixdaria.cardgame.hearts;

import static com.ixdaria.cardgame.hearts.ScriptedTable.cardSet;
import static com.ixdaria.cardgame.hearts.ScriptedTable.cards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.ScriptedTable.RecordingPlayer;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of one hand: what a player may play, passing, hearts breaking, the queen of spades,
 * shooting the moon and the jack of diamonds.
 */
public class HeartsHandTest {

    /**
     * A leads the two of clubs; B has no clubs, C two, D the other nine clubs and four top hearts.
     * B holds the queen of spades and two low hearts, C seven hearts.
     */
    private static final String[] RULES_DEAL = {
            "2C 3C 2S 3S 4S 5S 6S 7S 8S 9S TS 2D 3D",
            "JS QS KS AS 4D 5D 6D 7D 8D 9D TD 2H 3H",
            "4C 5C JD QD KD AD 4H 5H 6H 7H 8H 9H TH",
            "6C 7C 8C 9C TC JC QC KC AC JH QH KH AH" };

    /** D holds the top four clubs, spades and diamonds and the ace of hearts, so D takes every trick. */
    private static final String[] MOON_FOR_D_DEAL = {
            "2C 3C 4C 5C 6C 7C 8C 9C TC 2H 3H 4H 5H",
            "2S 3S 4S 5S 6S 7S 8S 9S TS 6H 7H 8H 9H",
            "2D 3D 4D 5D 6D 7D 8D 9D TD TH JH QH KH",
            "AC KC QC JC AS KS QS JS AD KD QD JD AH" };

    private SequentialNotifyingNotificationCenter notificationCenter;
    private final AtomicInteger heartsBrokenPosts = new AtomicInteger();

    @Before
    public void registerNotificationCenter() {
        notificationCenter = new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(notificationCenter, "NotificationCenter");
        notificationCenter.addObserver(n -> heartsBrokenPosts.incrementAndGet(), HeartsNotifications.HeartsWasBrokenNotification);
    }

    private static HeartsGameOptions noPassing() {
        HeartsGameOptions options = new HeartsGameOptions();
        options.setPassCards(false);
        return options;
    }

    private static ScriptedTable startedTable(HeartsGameOptions options, String[] deal) {
        ScriptedTable table = new ScriptedTable(options).deal(deal[0], deal[1], deal[2], deal[3]);
        table.game.startGame();
        return table;
    }

    /** The first trick of RULES_DEAL: B throws off the ten of diamonds and D wins with the six of clubs. */
    private static void playFirstTrick(ScriptedTable table) {
        table.playTrick("2C", "TD", "5C", "6C");
    }

    @Test
    public void legalPlaysFollowSuitAndKeepPointsOffTheFirstTrick() {
        ScriptedTable table = startedTable(noPassing(), RULES_DEAL);

        // Without passing, play starts at once, led by the holder of the two of clubs.
        assertEquals(HeartsExchangeDirection.None, table.hand().getDirection());
        assertEquals(HeartsHandGameplayStage.PlayCardsStage, table.hand().getCurrentStage());
        assertSame(table.a, table.current());
        assertEquals(cardSet("2C"), table.offered());
        table.play("2C");

        // B has no clubs: on the first trick only cards worth nothing, so no heart and no queen.
        assertSame(table.b, table.current());
        assertEquals(cardSet("JS KS AS 4D 5D 6D 7D 8D 9D TD"), table.offered());
        table.play("TD");

        // C and D must follow clubs.
        assertEquals(cardSet("4C 5C"), table.offered());
        table.play("5C");
        assertEquals(cardSet("6C 7C 8C 9C TC JC QC KC AC"), table.offered());
        table.play("6C");

        // The highest club wins, not B's higher off-suit ten; the winner leads next.
        Trick first = table.hand().getCompletedTricks().get(0);
        assertEquals(cards("2C TD 5C 6C"), first.getCards());
        assertSame(table.d, first.getWinner());
        assertSame(table.d, table.current());
        assertTrue(table.hand().getCurrentTrick().getCards().isEmpty());
        assertEquals(12, table.cardsOf(table.b).size());
        assertFalse(table.cardsOf(table.b).contains(new Card("TD")));

        // Later in the hand a player without the lead suit may throw off anything.
        table.play("7C");
        table.play("3C");
        assertEquals(new HashSet<>(table.cardsOf(table.b)), table.offered());
    }

    @Test
    public void heartsCannotBeLedUntilBrokenAndTheQueenScoresThirteen() {
        ScriptedTable table = startedTable(noPassing(), RULES_DEAL);
        playFirstTrick(table);

        // D may not lead a heart yet.
        assertEquals(cardSet("7C 8C 9C TC JC QC KC AC"), table.offered());
        table.playTrick("7C", "3C");
        assertTrue(table.offered().contains(new Card("QS")));
        table.playTrick("QS", "4C");

        // The queen goes to the trick's winner, 13 points, and without the option does not break hearts.
        assertEquals(13, table.hand().cardPointsForPlayer(table.d));
        assertEquals(0, table.hand().cardPointsForPlayer(table.b));
        assertFalse(table.hand().isHeartsOpen());
        assertEquals(0, heartsBrokenPosts.get());
        assertEquals(cardSet("8C 9C TC JC QC KC AC"), table.offered());

        // A heart thrown off breaks hearts, announced once.
        table.playTrick("8C", "2D", "2H");
        assertTrue(table.hand().isHeartsOpen());
        table.play("4H");
        assertEquals(1, heartsBrokenPosts.get());
        assertEquals(15, table.hand().cardPointsForPlayer(table.d));

        // Now D may lead hearts.
        assertEquals(cardSet("9C TC JC QC KC AC JH QH KH AH"), table.offered());
    }

    @Test
    public void queenOfSpadesBreaksHeartsWithTheOption() {
        HeartsGameOptions options = noPassing();
        options.setQueenSpadesBreaks(true);
        ScriptedTable table = startedTable(options, RULES_DEAL);
        playFirstTrick(table);

        table.playTrick("7C", "3C", "QS");
        assertTrue(table.hand().isHeartsOpen());
        assertEquals(1, heartsBrokenPosts.get());
        table.play("4C");

        assertTrue(table.offered().contains(new Card("AH")));
    }

    @Test
    public void passingCyclesLeftRightAcrossNoneAndMovesTheCards() {
        HeartsGameOptions options = new HeartsGameOptions();
        options.setLosingScore(HeartsLosingScore.Score150); // no one can reach 150 in five hands
        ScriptedTable table = new ScriptedTable(options);
        table.game.startGame();

        HeartsExchangeDirection[] expected = {
                HeartsExchangeDirection.Left, HeartsExchangeDirection.Right, HeartsExchangeDirection.Across,
                HeartsExchangeDirection.None, HeartsExchangeDirection.Left };
        Map<HeartsExchangeDirection, Integer> seatsOnward = new HashMap<>();
        seatsOnward.put(HeartsExchangeDirection.Left, 1);
        seatsOnward.put(HeartsExchangeDirection.Across, 2);
        seatsOnward.put(HeartsExchangeDirection.Right, 3);

        for (HeartsExchangeDirection direction : expected) {
            HeartsHand hand = table.hand();
            List<Player> order = hand.getPlayers();
            assertEquals(direction, hand.getDirection());

            if (direction == HeartsExchangeDirection.None) {
                // No one is asked to pass; play starts with the two of clubs.
                assertEquals(HeartsHandGameplayStage.PlayCardsStage, hand.getCurrentStage());
                assertEquals(cardSet("2C"), table.offered());
                table.playOutHand();
                continue;
            }

            assertEquals(HeartsHandGameplayStage.ExchangeCardsWaitStage, hand.getCurrentStage());
            List<List<Card>> passed = new ArrayList<>();
            for (Player player : order) {
                RecordingPlayer recording = (RecordingPlayer) player;
                assertEquals(1, recording.requested.size());
                assertTrue(recording.requested.get(0) instanceof HeartsExchangeAction);
                passed.add(new ArrayList<>(table.cardsOf(player).subList(0, 3)));
            }

            // Cards move only once all four have chosen.
            for (int i = 0; i < 3; i++) {
                table.exchange((RecordingPlayer) order.get(i), passed.get(i));
                assertTrue(table.cardsOf(order.get(i)).containsAll(passed.get(i)));
            }
            table.exchange((RecordingPlayer) order.get(3), passed.get(3));

            for (int i = 0; i < 4; i++) {
                Player giver = order.get(i);
                Player receiver = order.get((i + seatsOnward.get(direction)) % 4);
                assertEquals(13, table.cardsOf(giver).size());
                for (Card card : passed.get(i)) {
                    assertFalse(giver + " still holds " + card + " passing " + direction, table.cardsOf(giver).contains(card));
                    assertTrue(receiver + " did not get " + card + " passing " + direction, table.cardsOf(receiver).contains(card));
                }
                assertEquals(passed.get(i), hand.getHandForPlayer(receiver).getReceivedCards());
            }

            // Play starts with whoever holds the two of clubs after the pass.
            assertEquals(HeartsHandGameplayStage.PlayCardsStage, hand.getCurrentStage());
            assertTrue(table.cardsOf(table.current()).contains(new Card("2C")));
            assertEquals(cardSet("2C"), table.offered());
            table.playOutHand();
        }
        assertFalse(table.game.isGameOver());
    }

    @Test
    public void shootingTheMoonGivesEveryoneElseTwentySix() {
        ScriptedTable table = startedTable(noPassing(), MOON_FOR_D_DEAL);
        HeartsHand hand = table.hand();
        table.playOutHand();

        assertEquals(13, hand.getTricksWonCountForPlayer(table.d));
        assertSame(table.d, hand.moonShootPlayer());
        assertEquals(0, hand.pointsForPlayer(table.d));
        assertEquals(Arrays.asList(26, 26, 26, 0), scores(table));
        Map<Integer, Integer> afterHand = new HashMap<>();
        afterHand.put(0, 26);
        afterHand.put(1, 26);
        afterHand.put(2, 26);
        afterHand.put(3, 0);
        assertEquals(Arrays.asList(afterHand), table.game.getScoreHistory());
    }

    @Test
    public void shootersChoiceAsksTheShooterAndCanSubtractFromSelf() {
        HeartsGameOptions options = noPassing();
        options.setShootersChoice(true);
        ScriptedTable table = startedTable(options, MOON_FOR_D_DEAL);
        HeartsHand hand = table.hand();

        while (hand.getCompletedTricks().size() < 13) {
            assertTrue(table.step());
        }

        // The hand waits for the shooter alone; no points are scored yet.
        assertEquals(HeartsHandGameplayStage.ShootersChoiceStage, hand.getCurrentStage());
        assertFalse(hand.handOver());
        assertNull(hand.moonShootPlayer());
        assertSame(table.d, hand.getCurrentPlayer());
        assertEquals(1, table.d.requested.size());
        ShootersChoiceAction choice = (ShootersChoiceAction) table.d.requested.get(0);
        for (RecordingPlayer other : Arrays.asList(table.a, table.b, table.c)) {
            assertNull(other.requested);
        }
        assertEquals(Arrays.asList(0, 0, 0, 0), scores(table));

        choice.setChoice(ShootersChoiceOption.SubtractFromSelf);
        table.answer(table.d, choice);

        assertTrue(hand.handOver());
        assertEquals(Arrays.asList(0, 0, 0, -26), scores(table));
        assertEquals(HeartsHandGameplayStage.PlayCardsStage, table.hand().getCurrentStage());
    }

    @Test
    public void jackOfDiamondsTakesTenOffItsTakerWithTheOption() {
        HeartsGameOptions options = noPassing();
        options.setJackOfDiamonds(true);
        ScriptedTable table = new ScriptedTable(options); // a shuffled deal, the same every run
        table.game.startGame();
        HeartsHand hand = table.hand();
        table.playOutHand();
        assertNull("the deal was meant to end without a moon shot", hand.moonShootPlayer());

        Player taker = null;
        for (Trick trick : hand.getCompletedTricks()) {
            if (trick.getCards().contains(new Card("JD"))) {
                taker = trick.getWinner();
            }
        }

        int total = 0;
        for (Player player : table.players) {
            int expected = hand.cardPointsForPlayer(player) - (player == taker ? 10 : 0);
            assertEquals(player.getName(), expected, table.game.scoreForPlayer(player));
            total += table.game.scoreForPlayer(player);
        }
        assertEquals(26 - 10, total);
    }

    private static List<Integer> scores(ScriptedTable table) {
        List<Integer> scores = new ArrayList<>();
        for (Player player : table.players) {
            scores.add(table.game.scoreForPlayer(player));
        }
        return scores;
    }
}
