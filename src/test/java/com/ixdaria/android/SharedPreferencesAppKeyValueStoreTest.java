package com.ixdaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameKeyedObjectFactory;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsKeyedObjectFactory;
import com.ixdaria.cardgame.hearts.HeartsLosingScore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Objects kept in the application's key-value store ("KeyValueStore", over the default
 * SharedPreferences) and read back, as on the next launch of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class SharedPreferencesAppKeyValueStoreTest {

    @After
    public void resetInjector() {
        DependencyInjector.reset();
    }

    @Test
    public void datesMapsAndCodablesComeBackOnTheNextLaunch() {
        SharedPreferencesAppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        store.addObjectFactory(new HeartsKeyedObjectFactory());

        // A Date (the end of a "remove ads" period), a map of records such as OneTimeActionHelper
        // keeps (with a Date and a list inside), and the game's options, a Codable.
        Date removeAdsEndDate = new Date(1767225600123L);
        Map<String, Object> record = new HashMap<>();
        record.put("PerformedByAppVersion", "1.0");
        record.put("PerformedByAppVersionCode", 1);
        record.put("PerformedAt", 1767225600123L);
        record.put("FirstSeen", new Date(86400000L));
        record.put("Contexts", Arrays.asList("EndOfHand", "EndOfGame"));
        Map<String, Object> oneTimeActions = new HashMap<>();
        oneTimeActions.put("AdTracker.ClearData.2022-03-08", record);
        HeartsGameOptions options = new HeartsGameOptions();
        options.setLosingScore(HeartsLosingScore.Score50);
        options.setJackOfDiamonds(true);
        options.setPassCards(false);
        options.setAiLevel(AiLevel.Expert);
        options.setGameSpeed(1.5f);

        store.setObject("TemporaryRemoveAdsEndDate", removeAdsEndDate);
        store.setObject("OneTimeActionData", oneTimeActions);
        store.setObject("GameOptions", options);

        // The next launch builds a new store over the same file, with the game's factory added.
        SharedPreferencesAppKeyValueStore relaunched = new SharedPreferencesAppKeyValueStore();
        relaunched.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        relaunched.addObjectFactory(new HeartsKeyedObjectFactory());

        assertEquals(removeAdsEndDate, relaunched.getObject("TemporaryRemoveAdsEndDate"));
        assertEquals(oneTimeActions, relaunched.getObject("OneTimeActionData"));
        HeartsGameOptions restored = relaunched.getObject("GameOptions");
        assertEquals(HeartsLosingScore.Score50, restored.getLosingScore());
        assertTrue(restored.isJackOfDiamonds());
        assertFalse(restored.isPassCards());
        assertFalse(restored.isQueenSpadesBreaks());
        assertEquals(AiLevel.Expert, restored.getAiLevel());
        assertEquals(1.5f, restored.getGameSpeed(), 0.0f);
    }

    @Test
    public void anObjectNoFactoryCanCreateReadsAsMissingAndIsKept() {
        SharedPreferencesAppKeyValueStore store = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        store.setObject("GameOptions", new HeartsGameOptions());

        // With no factory that knows the stored type (the card-game one knows only cards, tricks
        // and hands), it can't be made again: the caller gets null, as for a missing key, rather
        // than an exception.
        store.addObjectFactory(new CardGameKeyedObjectFactory());
        assertNull(store.getObject("GameOptions"));

        // The stored value is left in place, and reads once a factory for it is added.
        store.addObjectFactory(new HeartsKeyedObjectFactory());
        HeartsGameOptions restored = store.getObject("GameOptions");
        assertNotNull(restored);
        assertEquals(HeartsLosingScore.Score100, restored.getLosingScore());
    }
}
