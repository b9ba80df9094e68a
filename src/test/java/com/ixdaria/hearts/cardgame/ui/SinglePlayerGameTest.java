/*
 * Plays single-player games from the main menu through the activity's own screens at a fixed
 * landscape phone size. The whole-game test steps the app 100 ms at a time and reacts to whatever
 * the screen is waiting for: the score screen's Continue, the card exchange, one recreation of the
 * activity, or a tap on the first playable card. It stops when Play Again appears or 240 seconds
 * pass, then checks the score history and the end dialog. The shooter's-choice test deals the
 * human all the clubs for two hands, picks Add 26 to Opponents both times and follows the game to
 * the Congratulations dialog and back to the menu.
 */
package com.ixdaria.hearts.cardgame.ui;

import static com.ixdaria.hearts.SinglePlayerTestSupport.awaitingMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.button;
import static com.ixdaria.hearts.SinglePlayerTestSupport.dealToMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.game;
import static com.ixdaria.hearts.SinglePlayerTestSupport.hand;
import static com.ixdaria.hearts.SinglePlayerTestSupport.me;
import static com.ixdaria.hearts.SinglePlayerTestSupport.myCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pass;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pressSinglePlayer;
import static com.ixdaria.hearts.SinglePlayerTestSupport.scene;
import static com.ixdaria.hearts.SinglePlayerTestSupport.setFastGame;
import static com.ixdaria.hearts.SinglePlayerTestSupport.state;
import static com.ixdaria.hearts.SinglePlayerTestSupport.store;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tap;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tapWhenSelectable;
import static com.ixdaria.hearts.SinglePlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.R;
import com.ixdaria.hearts.ScreenControlsTestSupport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The single-player game from the main menu, as the player plays it: a whole game to the game-end
 * dialog, and the shooter's choice. On the landscape phone screen of the start, as the manifest has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinglePlayerGameTest {

    /** The score list's columns, in the order of the header's names (R.id.nameLeft ...). */
    private static final List<RelativePlayerPosition> Columns = Arrays.asList(RelativePlayerPosition.Left, RelativePlayerPosition.Top, RelativePlayerPosition.Right, RelativePlayerPosition.Bottom);
    /**
     * Entry i holds the header for Columns.get(i), so the two lists must stay in the same order.
     */
    private static final int[] ColumnNames = {R.id.nameLeft, R.id.nameTop, R.id.nameRight, R.id.nameBottom};

    private ActivityController<HeartsMainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DependencyInjector.reset();
    }

    private HeartsMainActivity activity() {
        return controller.get();
    }

    @Test
    public void playsAWholeGameFromTheMainMenuToTheGameEndDialog() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        setFastGame();
        pressSinglePlayer(activity());

        // Three AI players and the human at the bottom.
        HeartsGame game = game();
        assertNotNull(game);
        CardGameUIHumanPlayer<HeartsGame> me = me();
        assertEquals(PlayerPosition.South, me.getPosition());
        assertEquals(4, game.getPlayers().size());
        for (Player player : game.getPlayers()) {
            // Every seat other than the human's is an asynchronous AI player.
            assertTrue(player == me || player instanceof CardGameAsynchronousAIPlayer);
        }

        int scoreScreens = 0;
        int tappedCards = 0;
        boolean passed = false;
        boolean heartsBreakShown = false;
        boolean recreated = false;
        // Wall-clock limit for the whole game: 240 seconds from now.
        long deadline = System.currentTimeMillis() + 240000;
        while (button(activity(), "Play Again") == null) {
            if (System.currentTimeMillis() > deadline) {
                // The failure message includes state(activity()) so a stalled game can be seen.
                fail("no end of the game in time: " + state(activity()));
            }
            // Each pass advances the app by 100 ms so the AI players and animations move on
            // between checks.
            HeartsAppTestSupport.run(100);
            // Or-assigned so a single frame with the broken glass visible is enough for the final
            // check.
            heartsBreakShown |= brokenGlassOpacity() > 0;

            Button continueButton = button(activity(), "Continue");
            // The score screen comes before the other branches; each one is checked and counted,
            // and the count must equal the number of hands in the score history.
            if (continueButton != null) {
                scoreScreens++;
                checkScoreScreen(game, me);
                continueButton.performClick();
            } else if (awaitingMe() && hand().getCurrentStage().intValue() <= HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue()) {
                // Kept before the taps so the sublist still names the three cards chosen for the
                // pass.
                List<Card> cards = myCards();
                for (Card card : cards.subList(0, 3)) {
                    tapWhenSelectable(activity(), card, 5000);
                }
                pass(activity());
                waitFor(activity(), "exchange", () -> !myCards().containsAll(cards.subList(0, 3)), 30000);
                passed = true;
            } else if (awaitingMe() && !recreated) {
                // The game carries on in a recreated activity.
                controller.recreate();
                recreated = true;
            } else if (awaitingMe() && !me.getPlayableCards().isEmpty() && tap(activity(), me.getPlayableCards().get(0))) {
                tappedCards++;
            }
        }

        assertSame(game, game());
        assertTrue(game.isGameOver());
        assertTrue(passed);
        assertTrue(tappedCards > 0);
        assertTrue("the broken hearts were shown", heartsBreakShown);
        // A score screen after every hand; the game ends at the losing score.
        List<Map<Integer, Integer>> history = game.getScoreHistory();
        // One score screen after each hand.
        assertEquals(history.size(), scoreScreens);
        // The last hand pushed some player to 50 or more; the hand before it left everyone below
        // 50, so the game ended as soon as it could, e.g. a highest total of 48 before and 60
        // after.
        assertTrue(maxScore(history.get(history.size() - 1)) >= 50);
        assertTrue(history.size() == 1 || maxScore(history.get(history.size() - 2)) < 50);
        for (int i = 0; i < history.size(); i++) {
            // Points in hand i are the change in the table's total, e.g. totals of 26 then 104
            // give 78, three opponents each taking 26 after a moon shot.
            int before = i == 0 ? 0 : sum(history.get(i - 1));
            int points = sum(history.get(i)) - before;
            assertTrue("26 points a hand, or 78 for a moon shot: " + points, points == 26 || points == 78);
        }

        TextView title = activity().findViewById(com.ixdaria.cardgame.ui.R.id.textViewTitle);
        // The title depends on whether the human won.
        assertEquals(game.playerDidWin(me) ? "Congratulations!" : "Try Again", title.getText().toString());
        // Whole labels, and nothing on top of another.
        HeartsAppTestSupport.run(1000);
        assertEquals(List.of(), ScreenControlsTestSupport.faults(activity()));

        // Play Again: a new game is dealt.
        button(activity(), "Play Again").performClick();
        // game() != game compares objects: Play Again must deal a fresh game with a full 13-card
        // hand.
        waitFor(activity(), "a new game", () -> game() != game && game().getCurrentHand() != null && myCards().size() == 13, 10000);
        assertTrue(game().getScoreHistory().isEmpty());
    }

    @Test
    public void offersTheShootersChoiceWhenTheHumanShootsTheMoon() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        setFastGame();
        // Shooter's choice on and passing off, so the dealt clubs stay in the human's hand.
        store().setBoolean(HeartsGameKeys.ASShootersChoiceKey, true);
        store().setBoolean(HeartsGameKeys.ASPassCardsKey, false);
        pressSinglePlayer(activity());
        // All the clubs: the human leads and wins every trick, and autoplay plays the hand.
        String allClubs = "2C 3C 4C 5C 6C 7C 8C 9C TC JC QC KC AC";
        // One hand string for each of the two hands the loop plays.
        dealToMe(allClubs, allClubs);
        HeartsGame game = game();
        CardGameUIHumanPlayer<HeartsGame> me = me();

        for (int hand = 1; hand <= 2; hand++) {
            // The human leads the two of clubs; autoplay plays the rest of the hand.
            tapWhenSelectable(activity(), new Card("2C"), 60000);
            // The whole hand is played by autoplay, so this wait allows up to 300 seconds.
            waitFor(activity(), "shooter's choice", () -> button(activity(), "Add 26 to Opponents") != null, 300000);
            assertTrue(myCards().isEmpty());
            assertNotNull(button(activity(), "Subtract 26 from Me"));
            HeartsAppTestSupport.run(1000);
            // Checked while the choice dialog is shown, so its buttons' labels are whole and don't
            // overlap.
            assertEquals(List.of(), ScreenControlsTestSupport.faults(activity()));
            button(activity(), "Add 26 to Opponents").performClick();

            waitFor(activity(), "the score screen", () -> button(activity(), "Continue") != null, 60000);
            // Totals after this hand: the human stays at 0 and each opponent has 26 per hand so
            // far, e.g. 52 after the second.
            Map<Integer, Integer> scores = game.getScoreHistory().get(hand - 1);
            for (Player player : game.getPlayers()) {
                assertEquals(player == me ? 0 : 26 * hand, (int) scores.get(game.getPlayers().indexOf(player)));
            }
            checkScoreScreen(game, me);
            button(activity(), "Continue").performClick();
        }

        // 52 for each opponent: the game is over and the human has won.
        waitFor(activity(), "the game-end dialog", () -> button(activity(), "Main Menu") != null, 60000);
        TextView title = activity().findViewById(com.ixdaria.cardgame.ui.R.id.textViewTitle);
        assertEquals("Congratulations!", title.getText().toString());
        button(activity(), "Main Menu").performClick();
        waitFor(activity(), "the main menu", () -> activity().findViewById(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer) != null
                && activity().findViewById(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer).isShown(), 5000);
        // On the main menu the home button is disabled.
        assertFalse(activity().findViewById(com.ixdaria.cardgame.ui.R.id.homebutton).isEnabled());
    }

    /**
     * The score screen shows the names over their columns, and each player's total after the
     * last hand in the player's column.
     */
    private void checkScoreScreen(HeartsGame game, Player me) {
        ListView list = activity().findViewById(R.id.scoreListView);
        List<Map<Integer, Integer>> history = game.getScoreHistory();
        assertEquals(history.size(), list.getAdapter().getCount());
        // The row for the last hand; its first child is not a player column, so column c is child
        // c + 1, and that child's first view is the score text.
        ViewGroup lastRow = (ViewGroup) list.getAdapter().getView(history.size() - 1, null, list);
        for (Player player : game.getPlayers()) {
            // A player's column comes from the seat relative to the human, e.g. the human's own
            // seat, Bottom, gives column 3.
            int column = Columns.indexOf(player.getPositionRelativeToPlayer(me));
            assertEquals(player.getName(), ((TextView) activity().findViewById(ColumnNames[column])).getText().toString());
            View score = ((ViewGroup) lastRow.getChildAt(column + 1)).getChildAt(0);
            // Scores are keyed by the player's index in the game's player list.
            int total = history.get(history.size() - 1).get(game.getPlayers().indexOf(player));
            assertEquals(String.valueOf(total), ((TextView) score).getText().toString());
        }
    }

    private static float brokenGlassOpacity() {
        Scene scene = scene();
        // The glass is read inside a transaction, and the commit is in finally so the scene is
        // released even if the lookup or getOpacity throws.
        scene.startTransaction();
        try {
            TexturedQuad glass = scene.getSceneObjectByName("BrokenGlass");
            return glass.getOpacity();
        } finally {
            scene.commitTransaction();
        }
    }

    private static int maxScore(Map<Integer, Integer> scores) {
        // Starting at Integer.MIN_VALUE lets any score, even a negative one, replace it; an empty
        // map returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int score : scores.values()) {
            max = Math.max(max, score);
        }
        return max;
    }

    private static int sum(Map<Integer, Integer> scores) {
        // Sum of every player's total, used to find the points given out in one hand.
        int sum = 0;
        for (int score : scores.values()) {
            sum += score;
        }
        return sum;
    }
}
