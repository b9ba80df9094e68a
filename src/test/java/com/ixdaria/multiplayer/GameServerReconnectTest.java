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

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * A game from the running app against the stand-in servers loses its game connection in the middle
 * of a hand: the client reconnects to the game server and the game goes on.
 */
public class GameServerReconnectTest extends MultiplayerAppTest {

    @Test
    public void droppedGameConnectionIsReconnectedAndTheGameGoesOn() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        // Play Rated Game → the unrated pool (rooms.json's third): matched with the AI after a few seconds.
        ActivityController<MultiplayerMenuActivity> pools = MultiplayerAppTestSupport.openMenu(menu, R.id.fragmentPools);
        List<View> poolButtons = new ArrayList<>();
        assertTrue("pools", HeartsAppTestSupport.runUntil(() -> {
            poolButtons.clear();
            views(pools.get().findViewById(R.id.listViewPools)).stream().filter(v -> v.getId() == R.id.gameMenuButton).forEach(poolButtons::add);
            return poolButtons.size() == 3;
        }, 20000));
        poolButtons.get(2).performClick();
        ActivityController<MultiplayerMenuActivity> waiting = MultiplayerAppTestSupport.followStartedActivity(pools, MultiplayerMenuActivity.class);
        // The table brings the (singleTop) main activity back to the front with a new intent.
        MultiplayerAppTestSupport.bringMainActivityToFront(main, waiting);

        playUntil(main.get(), "my turn after two tricks", () -> hand() != null && hand().getCompletedTricks().size() == 2 && awaitingMe());
        HeartsGame game = game();
        servers.getMultiplayerServers().dropGameConnections();
        // My card goes to the dropped connection; the AI's answers come only after a reconnect.
        playUntil(main.get(), "the next hand", () -> game.getScoreHistory().size() == 1 && !hand().handOver());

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
