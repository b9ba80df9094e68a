package com.ixdaria.hearts.cardgame.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsLosingScore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.HeartsGameLifecycleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The options' defaults, as the main activity registers them at every start, read by the code
 * that builds a game and by the rest of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartsOptionsDefaultsTest {

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void theDefaultsAreTheGamesOwnAndNeverReplaceAChoice() {
        Context context = RuntimeEnvironment.getApplication();
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        HeartsOptionsActivity.registerDefaultValues(context);

        HeartsGameOptions defaults = new HeartsGameOptions();
        HeartsGameOptions options = newGame().getOptions();
        assertEquals(defaults.getLosingScore(), options.getLosingScore());
        assertEquals(defaults.isJackOfDiamonds(), options.isJackOfDiamonds());
        assertEquals(defaults.isPassCards(), options.isPassCards());
        assertEquals(defaults.isQueenSpadesBreaks(), options.isQueenSpadesBreaks());
        assertEquals(defaults.isShootersChoice(), options.isShootersChoice());
        assertEquals(AiLevel.Medium, options.getAiLevel());
        assertEquals(0.5f, options.getGameSpeed(), 0.0f);

        // autoplay, the hearts-broken animation and sound on; double tap plays a card; the card
        // set and back that the texture manager falls back to; the AI players' names
        assertTrue(keyValueStore.getBoolean("ASAutoplayKey"));
        assertTrue(keyValueStore.getBoolean("ASHeartBreakKey"));
        assertTrue(keyValueStore.getBoolean("ASSoundEffectsOnKey"));
        assertEquals(0, keyValueStore.getInt("ASTapToPlayOptionKey"));
        assertEquals("v3", keyValueStore.getString("ASCardFaceSetNameKey"));
        assertEquals("1", keyValueStore.getString("ASCardBackNameKey"));
        assertEquals("Alice", keyValueStore.getString("ASAILeftKey"));
        assertEquals("Bob", keyValueStore.getString("ASAITopKey"));
        assertEquals("Carol", keyValueStore.getString("ASAIRightKey"));

        // the next start registers them again: the choices made since stay
        keyValueStore.setInt("ASLosingScoreKey", 150);
        keyValueStore.setBoolean("ASPassCardsKey", false);
        keyValueStore.setInt("ASGameSpeedKey", 80);
        keyValueStore.setString("ASCardBackNameKey", "7");
        HeartsOptionsActivity.registerDefaultValues(context);
        options = newGame().getOptions();
        assertEquals(HeartsLosingScore.Score150, options.getLosingScore());
        assertFalse(options.isPassCards());
        assertEquals(0.8f, options.getGameSpeed(), 0.0f);
        assertEquals("7", keyValueStore.getString("ASCardBackNameKey"));
    }

    /** A game as the app's lifecycle manager builds it from the stored options. */
    private static HeartsGame newGame() {
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            players.add(new Player());
        }
        return new HeartsGameLifecycleManager() {
            HeartsGame build() {
                return getCardGame(players);
            }
        }.build();
    }
}
