/*
 * Tests rated matchmaking from the running app against the test servers, driving the UI through
 * the multiplayer menu activities. Every test begins with openPoolList, which signs in and opens
 * the pool list. That call also sets the shared fields main, mainMenu and state used by the
 * helpers. joinPool taps a pool's row, skipping the rating row at index 0, and returns the waiting
 * screen. joinWithoutTokens builds on it for the out-of-tokens path, and pool finds a pool by its
 * rated and losingScore options. playToTheEnd plays the human's seat until the game ends; the test
 * then compares the shown and stored rating with the result's change.
 */
package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.HeartsAppTestSupport.runUntil;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.bringMainActivityToFront;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.close;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.followStartedActivity;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.menuFragmentClass;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.openMenu;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.SinglePlayerTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.stubs.servers.AccountStore;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A rated game from the running app against the stand-in servers: Play Rated Game → the pool list
 * (the rating row first) → a pool → the waiting screen → the matched table → the game → its result
 * with the rating changes → back to the pool list. Then what joining a pool rests on: Cancel while
 * waiting, the out-of-tokens answer and its dialog's three choices, and another refusal.
 */
public class RatedPoolGameTest extends MultiplayerAppTest {

    /**
     * Set by openPoolList, which every test calls before using these fields.
     */
    private ActivityController<HeartsMainActivity> main;
    private ActivityController<MultiplayerMenuActivity> mainMenu;
    /**
     * The injected MultiplayerState; the tests read the current pools, the joined pool's options
     * and the current table from it.
     */
    private MultiplayerState state;

    @Test
    public void playsARatedGameFromThePoolListToItsResultAndBack() throws Exception {
        ActivityController<MultiplayerMenuActivity> pools = openPoolList();
        AccountStore accounts = servers.getAccounts();
        long userId = userId();
        Integer ratingBefore = accounts.getRating(userId);
        int tokensBefore = accounts.getAvailableTokens(userId);
        // The rating row reads "Rating: Unrated" with no stored rating, otherwise for example
        // "Rating: 1500".
        assertTrue("the rating row", runUntil(() -> ratingRow(pools).equals(ratingBefore == null ? "Rating: Unrated" : "Rating: " + ratingBefore), 10000));

        // The rated pool (rated 1) that ends at a losing score of 50.
        ActivityController<MultiplayerMenuActivity> waiting = joinPool(pools, 1, 50);
        assertEquals("Finding Game…", ((TextView) waiting.get().findViewById(R.id.textViewFindingGame)).getText().toString());
        // Nobody else waits: after a few seconds the pool seats the player with three AI players.
        assertTrue("the matched table", runUntil(() -> state.getCurrentTable() != null, 200000));
        assertTrue(state.getCurrentTable().isMatchmaking());
        bringMainActivityToFront(main, waiting, pools, mainMenu);

        HeartsMainActivity activity = main.get();
        playToTheEnd(activity);
        PlayerResultInfo self = null;
        // The last result whose player is self is kept; if there were none, self stays null and
        // the next line throws.
        for (PlayerResultInfo result : state.getPlayerResults()) {
            self = result.getPlayerInfo().isSelf() ? result : self;
        }
        int change = self.getRatingChange();
        // Unrated players start from AccountStore.InitialRating; for example a rating of 1200 with
        // a change of -15 must be stored as 1185.
        int rating = (ratingBefore == null ? AccountStore.InitialRating : ratingBefore) + change;
        assertEquals(Integer.valueOf(rating), accounts.getRating(userId));
        // The rated game costs exactly one token.
        assertEquals(tokensBefore - 1, accounts.getAvailableTokens(userId));
        // The result shows the player first, with the new rating and the change.
        String sign = change > 0 || change == 0 && self.isWonGame() ? "+" : change == 0 ? "-" : "";
        assertTrue(activity.findViewById(com.ixdaria.cardgame.ui.R.id.layoutRatingResults).isShown());
        assertEquals(self.getPlayerInfo().getName(), text(main, com.ixdaria.cardgame.ui.R.id.textViewSelfName));
        assertEquals(": " + rating + " (" + sign + change + ")", text(main, com.ixdaria.cardgame.ui.R.id.textViewSelfRating));

        SinglePlayerTestSupport.button(activity, "Leave Game").performClick();
        ActivityController<MultiplayerMenuActivity> back = followStartedActivity(main, MultiplayerMenuActivity.class);
        assertEquals(JoinPoolMenuFragment.class.getName(), menuFragmentClass(back));
        // Back on the pool list, the rating row is polled until it shows the rating computed
        // above.
        assertTrue("the new rating", runUntil(() -> ratingRow(back).equals("Rating: " + rating), 10000));
        assertNull(state.getCurrentTable());
    }

    @Test
    public void cancelWhileWaitingLeavesThePool() throws Exception {
        ActivityController<MultiplayerMenuActivity> waiting = joinPool(openPoolList(), 1, 50);
        // Non-null pool options are taken as being in the pool.
        assertTrue("in the pool", runUntil(() -> state.getCurrentPoolOptions() != null, 10000));
        // Keeps the list object from before the cancel; a different object later means the server
        // has sent a new pool list.
        List<MatchmakingPoolInfo> listed = state.getCurrentPools();

        waiting.get().findViewById(R.id.buttonCancel).performClick();
        ActivityController<MultiplayerMenuActivity> pools = followStartedActivity(waiting, MultiplayerMenuActivity.class);
        assertEquals(JoinPoolMenuFragment.class.getName(), menuFragmentClass(pools));
        // The pool list the server sends now counts nobody in that pool.
        assertTrue("the pools", runUntil(() -> state.getCurrentPools() != listed, 10000));
        assertEquals(0, pool(1, 50).getPlayers());
        assertNull(state.getCurrentPoolOptions());
        assertNull(state.getCurrentTable());
    }

    @Test
    public void outOfTokensOffersToCancelToBuyTokensOrToPlaySinglePlayer() throws Exception {
        ActivityController<MultiplayerMenuActivity> pools = openPoolList();
        AccountStore accounts = servers.getAccounts();
        // Rated games have spent every token.
        while (accounts.spendToken(userId())) {
            // spends the next one
        }
        // The finally block moves the store's clock ahead by MaxRegeneratedTokens regeneration
        // periods, whether or not the steps passed.
        try {
            pools = joinWithoutTokens(pools);
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            HeartsAppTestSupport.run(500);
            // Drains the queue of started intents; any one naming a component would mean a screen
            // opened.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // (the notification permission's request, from the multiplayer menu's first visit)
                assertNull("no screen opens: " + intent, intent.getComponent());
            }

            pools = joinWithoutTokens(pools);
            // The token store opens AddTokensMenuFragment, and Back from it returns to the pool
            // list for the next attempt.
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonTokenStore).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ActivityController<MultiplayerMenuActivity> tokens = followStartedActivity(pools, MultiplayerMenuActivity.class);
            assertEquals(AddTokensMenuFragment.class.getName(), menuFragmentClass(tokens));
            tokens.get().onBackPressed();
            pools = followStartedActivity(tokens, MultiplayerMenuActivity.class);
            assertEquals(JoinPoolMenuFragment.class.getName(), menuFragmentClass(pools));

            pools = joinWithoutTokens(pools);
            // Playing single player leaves multiplayer: the controller turns inactive and the menu
            // finishes, after which main is resumed to its own menu.
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonPlaySinglePlayer).performClick();
            MultiplayerController<?> controller = DependencyInjector.getObjectWithGlobalId("MultiplayerController");
            // A copy for the lambda, because pools is reassigned and so is not effectively final.
            ActivityController<MultiplayerMenuActivity> menu = pools;
            assertTrue("multiplayer left", runUntil(() -> !controller.isMultiplayerActive() && menu.get().isFinishing(), 10000));
            close(pools);
            main.restart().resume();
            assertTrue("the main menu", runUntil(() -> main.get().findViewById(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer).isShown(), 10000));
        } finally {
            // Time passes: the tokens come back.
            accounts.setClock(() -> System.currentTimeMillis() + AccountStore.MaxRegeneratedTokens * AccountStore.TokenRegenMillis);
        }
    }

    @Test
    public void aPoolNoLongerOfferedFailsWithAnAlert() throws Exception {
        ActivityController<MultiplayerMenuActivity> pools = openPoolList();
        // The 0/100 pool is withdrawn on the server while the app still lists it, so the join
        // below is refused.
        servers.getMultiplayerServers().withdrawPool(pool(0, 100).getOptions());

        ActivityController<MultiplayerMenuActivity> waiting = joinPool(pools, 0, 100);
        // After the refusal the waiting screen goes back to the pool list.
        ActivityController<MultiplayerMenuActivity> back = followStartedActivity(waiting, MultiplayerMenuActivity.class);
        assertEquals(JoinPoolMenuFragment.class.getName(), menuFragmentClass(back));
        assertTrue("the alert", runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could Not Join Game", shadowOf(alert).getTitle().toString());
        assertEquals("This game is no longer offered.", shadowOf(alert).getMessage().toString());
        // The refusal shows the general alert, not the out-of-tokens dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MultiplayerOutOfTokensDialog);
        assertNull(state.getCurrentPoolOptions());
    }

    /**
     * Signs in from the main activity and taps Play Rated Game; returns the pool list once it
     * shows the server's pools.
     */
    private ActivityController<MultiplayerMenuActivity> openPoolList() throws InterruptedException {
        // setFastGame is called before the multiplayer menu is entered.
        main = HeartsAppTestSupport.startMainActivity();
        SinglePlayerTestSupport.setFastGame();
        mainMenu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        ActivityController<MultiplayerMenuActivity> pools = openMenu(mainMenu, R.id.fragmentPools);
        assertEquals(JoinPoolMenuFragment.class.getName(), menuFragmentClass(pools));
        ListView list = pools.get().findViewById(R.id.listViewPools);
        // Waits until the rows equal the pools plus the rating row, for example 5 children for 4
        // pools.
        assertTrue("the pools", runUntil(() -> !state.getCurrentPools().isEmpty() && list.getChildCount() == state.getCurrentPools().size() + 1, 10000));
        return pools;
    }

    /**
     * Taps the pool's row (the rating row comes first); returns the waiting screen.
     */
    private ActivityController<MultiplayerMenuActivity> joinPool(ActivityController<MultiplayerMenuActivity> pools, int rated, int losingScore)
            throws InterruptedException {
        ListView list = pools.get().findViewById(R.id.listViewPools);
        // The row index is the pool's position plus one, skipping the rating row.
        list.getChildAt(state.getCurrentPools().indexOf(pool(rated, losingScore)) + 1).findViewById(R.id.gameMenuButton).performClick();
        ActivityController<MultiplayerMenuActivity> waiting = followStartedActivity(pools, MultiplayerMenuActivity.class);
        assertEquals(PoolWaitingMenuFragment.class.getName(), menuFragmentClass(waiting));
        return waiting;
    }

    /**
     * Joins the rated pool without tokens: the waiting screen goes back to the pool list, where
     * the out-of-tokens dialog opens.
     */
    private ActivityController<MultiplayerMenuActivity> joinWithoutTokens(ActivityController<MultiplayerMenuActivity> pools) throws InterruptedException {
        // The waiting screen does not stay: a refused join starts the pool list again at once.
        ActivityController<MultiplayerMenuActivity> back = followStartedActivity(joinPool(pools, 1, 50), MultiplayerMenuActivity.class);
        assertEquals(JoinPoolMenuFragment.class.getName(), menuFragmentClass(back));
        // Leaving the (no) table also returned to the pool list, which went on top as well.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JoinPoolMenuFragment.class.getName(), again.getStringExtra("com.ixdaria.multiplayer.ui.MenuFragmentClass"));
        assertTrue("the out-of-tokens dialog", runUntil(() -> ShadowDialog.getLatestDialog() instanceof MultiplayerOutOfTokensDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return back;
    }

    private MatchmakingPoolInfo pool(int rated, int losingScore) {
        for (MatchmakingPoolInfo pool : state.getCurrentPools()) {
            Map<String, Object> options = pool.getOptions();
            // Options are compared as Integer values, so a value stored as another Number type
            // such as Long would not match.
            if (Integer.valueOf(rated).equals(options.get("rated")) && Integer.valueOf(losingScore).equals(options.get("losingScore"))) {
                return pool;
            }
        }
        // The error lists the current pools so a failure shows what the server offered.
        throw new AssertionError("no pool " + rated + "/" + losingScore + " in " + state.getCurrentPools());
    }

    private static String ratingRow(ActivityController<MultiplayerMenuActivity> pools) {
        ListView list = pools.get().findViewById(R.id.listViewPools);
        // Empty text while the list has no rows yet, so runUntil keeps polling instead of
        // throwing.
        return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(R.id.textViewRating)).getText().toString();
    }

    private static long userId() {
        return DependencyInjector.<AccountService>getObjectWithGlobalId("AccountService").getCurrentUserId();
    }

    /**
     * Plays the human's seat as a player does (passes three cards, plays a playable card when it
     * is the human's turn, continues after each hand's scores) until the game-end dialog offers to
     * leave.
     */
    private static void playToTheEnd(HeartsMainActivity activity) throws InterruptedException {
        // Four minutes in all, checked on each pass; every pass first runs the app for 100 ms and
        // then acts once.
        long deadline = System.currentTimeMillis() + 240000;
        while (SinglePlayerTestSupport.button(activity, "Leave Game") == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("no end of the game in time: " + SinglePlayerTestSupport.state(activity));
            }
            HeartsAppTestSupport.run(100);
            // Continue is handled first because it appears between hands, when it may not be the
            // human's turn.
            Button continueButton = SinglePlayerTestSupport.button(activity, "Continue");
            if (continueButton != null) {
                continueButton.performClick();
            } else if (!SinglePlayerTestSupport.awaitingMe()) {
                continue;
            } else if (SinglePlayerTestSupport.hand().getCurrentStage().intValue() <= HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue()) {
                List<Card> cards = SinglePlayerTestSupport.myCards().subList(0, 3);
                for (Card card : cards) {
                    SinglePlayerTestSupport.tapWhenSelectable(activity, card, 5000);
                }
                SinglePlayerTestSupport.pass(activity);
                SinglePlayerTestSupport.waitFor(activity, "exchange", () -> !SinglePlayerTestSupport.myCards().containsAll(cards), 30000);
            } else if (!SinglePlayerTestSupport.me().getPlayableCards().isEmpty()) {
                // Plays the first playable card; with none playable the loop simply goes round
                // again.
                SinglePlayerTestSupport.tap(activity, SinglePlayerTestSupport.me().getPlayableCards().get(0));
            }
        }
    }
}
