package com.ixdaria.multiplayer;

import static com.ixdaria.hearts.SinglePlayerTestSupport.awaitingMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.button;
import static com.ixdaria.hearts.SinglePlayerTestSupport.game;
import static com.ixdaria.hearts.SinglePlayerTestSupport.hand;
import static com.ixdaria.hearts.SinglePlayerTestSupport.me;
import static com.ixdaria.hearts.SinglePlayerTestSupport.myCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pass;
import static com.ixdaria.hearts.SinglePlayerTestSupport.state;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tap;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tapWhenSelectable;
import static com.ixdaria.hearts.SinglePlayerTestSupport.views;
import static com.ixdaria.hearts.SinglePlayerTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.stubs.servers.StandInServers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A game from the running app against the stand-in servers loses its game connection in the middle
 * of a hand: the client reconnects to the game server and the game goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GameServerReconnectTest {
    static StandInServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new StandInServers().start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void droppedGameConnectionIsReconnectedAndTheGameGoesOn() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        // Play Rated Game → the unrated pool (rooms.json's third): matched with the AI after a few seconds.
        menu.get().findViewById(R.id.fragmentPools).findViewById(R.id.gameMenuButton).performClick();
        ActivityController<MultiplayerMenuActivity> pools = MultiplayerAppTestSupport.followStartedActivity(menu, MultiplayerMenuActivity.class);
        List<View> poolButtons = new ArrayList<>();
        assertTrue("pools", HeartsAppTestSupport.runUntil(() -> {
            poolButtons.clear();
            views(pools.get().findViewById(R.id.listViewPools)).stream().filter(v -> v.getId() == R.id.gameMenuButton).forEach(poolButtons::add);
            return poolButtons.size() == 3;
        }, 20000));
        poolButtons.get(2).performClick();
        ActivityController<MultiplayerMenuActivity> waiting = MultiplayerAppTestSupport.followStartedActivity(pools, MultiplayerMenuActivity.class);
        // The table brings the (singleTop) main activity back to the front with a new intent.
        Intent[] table = new Intent[1];
        assertTrue("the table", HeartsAppTestSupport.runUntil(() -> {
            for (Activity activity : new Activity[] {waiting.get(), main.get()}) {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                table[0] = intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(HeartsMainActivity.class.getName()) ? intent : table[0];
            }
            return table[0] != null;
        }, 90000));
        waiting.pause().stop().destroy();
        main.restart().newIntent(table[0]).resume();

        playUntil(main.get(), "my turn after two tricks", () -> hand() != null && hand().getCompletedTricks().size() == 2 && awaitingMe());
        HeartsGame game = game();
        servers.getMultiplayerServers().dropGameConnections();
        // My card goes to the dropped connection; the AI's answers come only after a reconnect.
        playUntil(main.get(), "the next hand", () -> game.getScoreHistory().size() == 1 && hand().getCompletedTricks().isEmpty() && myCards().size() == 13);

        int points = game.getScoreHistory().get(0).values().stream().mapToInt(Integer::intValue).sum();
        assertTrue("the first hand's points: " + game.getScoreHistory(), points == 26 || points == 78);
        ServerConnection connection = DependencyInjector.getObjectWithGlobalId("GameServerConnection");
        assertTrue(HeartsAppTestSupport.runUntil(() -> connection.isConnected() && !connection.isReconnecting(), 20000));
    }

    /**
     * Passes the first three cards and plays the first playable card whenever it is the human's
     * turn, until done.
     */
    private static void playUntil(Activity activity, String what, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            if (t > 120000) {
                fail("no " + what + ": " + state(activity));
            }
            HeartsAppTestSupport.run(100);
            Button continueButton = button(activity, "Continue");
            if (continueButton != null) {
                continueButton.performClick();
            } else if (awaitingMe() && hand().getCurrentStage().intValue() <= HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue()) {
                List<Card> cards = new ArrayList<>(myCards().subList(0, 3));
                for (Card card : cards) {
                    tapWhenSelectable(activity, card, 5000);
                }
                pass(activity);
                waitFor(activity, "exchange", () -> !myCards().containsAll(cards), 30000);
            } else if (awaitingMe() && !me().getPlayableCards().isEmpty()) {
                tap(activity, me().getPlayableCards().get(0));
            }
        }
    }
}
