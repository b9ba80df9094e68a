/*
 * Writes statistics through one AppKeyValueStatisticsStore and reads them back through a second
 * one, both over a SharedPreferences-backed key-value store registered in the injector under
 * "KeyValueStore". The stored map's keys show the layout "StatisticsStore:<name>:<mode>", where
 * false is Single and true is Multi.
 */
package com.ixdaria.cardgame.ui.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.cardgame.statistics.StatisticsStore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The statistics store over the app's key-value store: one entry per statistic and mode in the
 * map under "StatisticsMapKey".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppKeyValueStatisticsStoreTest {

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void keepsEachModeUnderItsOwnKeyForANewStoreToRead() {
        SharedPreferencesAppKeyValueStore keyValueStore = new SharedPreferencesAppKeyValueStore();
        keyValueStore.setSharedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("stats", Context.MODE_PRIVATE));
        // The statistics stores created below are expected to find this store through the injector
        // by that id.
        DependencyInjector.registerObject(keyValueStore, "KeyValueStore");

        StatisticsStore store = new AppKeyValueStatisticsStore();
        store.setStatValue("GamesWon", false, 3);
        // Counts up from an unset value, so Multi becomes 1, as the reread confirms.
        store.incrementValue("GamesWon", true);
        // about two months of play, in ms: beyond an int
        store.setStatValue("TimePlayed", false, 5_000_000_000L);

        // Only entries that were written appear, so TimePlayed has no Multi key.
        Map<String, Number> stored = keyValueStore.getObject("StatisticsMapKey");
        assertEquals(new HashSet<>(Arrays.asList("StatisticsStore:GamesWon:Single", "StatisticsStore:GamesWon:Multi",
                "StatisticsStore:TimePlayed:Single")), stored.keySet());

        StatisticsStore reread = new AppKeyValueStatisticsStore();
        assertEquals(3, reread.getStatValue("GamesWon", false));
        assertEquals(1, reread.getStatValue("GamesWon", true));
        // The total adds both modes: 3 + 1 = 4.
        assertEquals(4, reread.getTotalStatValue("GamesWon"));
        // 5,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the value must survive as a
        // long.
        assertEquals(5_000_000_000L, reread.getStatValue("TimePlayed", false));
        // A mode that was never written reads as 0.
        assertEquals(0, reread.getStatValue("TimePlayed", true));
    }
}
