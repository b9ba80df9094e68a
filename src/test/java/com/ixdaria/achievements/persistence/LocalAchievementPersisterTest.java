/*
 * Checks that one LocalAchievementPersister writes an AchievementData as JSON into a
 * SharedPreferences-backed key-value store and that a second, separate persister reads the same
 * data back through its delegate. Neither persister is handed a store here, so the store
 * registered as "KeyValueStore" in DependencyInjector is the only link between them, and it must
 * be registered before the write. Every kind of value is compared after the round trip: the type
 * index, enums, a double, text, a Date with a millisecond part, a list in the user data and a
 * long.
 */
package com.ixdaria.achievements.persistence;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementData;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Achievement data written as JSON to the key-value store by one persister and read back by
 * another, dates and user data included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalAchievementPersisterTest {
    @After
    public void tearDown() {
        // Removes this test's "KeyValueStore" registration so that a later test cannot find it in
        // the injector.
        DependencyInjector.reset();
    }

    @Test
    public void achievementDataSurvivesTheJsonRoundTrip() {
        SharedPreferencesAppKeyValueStore keyValueStore = new SharedPreferencesAppKeyValueStore();
        // The store writes through to this "achievements" preferences file of the test
        // application, so everything persisted below ends up there.
        keyValueStore.setSharedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("achievements", Context.MODE_PRIVATE));
        DependencyInjector.registerObject(keyValueStore, "KeyValueStore");

        Achievement obsessed = new Achievement();
        obsessed.setKey("obsessed");
        obsessed.setType(AchievementType.Mastery);
        obsessed.setLevel(AchievementLevel.Silver);
        obsessed.setProgress(0.25);
        obsessed.setProgressText("Last played Mar 3.");
        // The 123 ms part makes the assertion below also prove that the JSON encoding does not
        // drop milliseconds.
        obsessed.setDateEarned(new Date(1709467200123L));
        // The list is compared later with List.equals, which checks only the order and the values,
        // so any List type read back passes.
        obsessed.getUserData().put("ConsecutiveDaysArray", new ArrayList<>(Arrays.asList("2024-03-02", "2024-03-03")));
        // The long is larger than Integer.MAX_VALUE, and a JSON reader may return it as another
        // Number type, which is why the read-back goes through Number.longValue().
        obsessed.getUserData().put("LastGameStartedAtTimestamp", 1709467100000L);

        AchievementData data = new AchievementData();
        data.getAchievementsById().put("obsessed", obsessed);
        // The type index is kept apart from the id map, so it is filled by hand here and checked
        // on its own below.
        data.getAchievementIdsByType().put(AchievementType.Mastery, new HashSet<>(Collections.singleton("obsessed")));

        new LocalAchievementPersister().persistAchievementData(data);

        List<AchievementData> fetched = new ArrayList<>();
        // A new instance shares no memory with the writer, so the data can reach it only through
        // the key-value store.
        LocalAchievementPersister reader = new LocalAchievementPersister();
        reader.setDelegate((persister, achievementData) -> fetched.add(achievementData));
        // The assertions follow with no looper run, so this call must notify the delegate before
        // it returns; the size check shows it was called exactly once.
        reader.readAchievementDataAndNotifyDelegate();

        assertEquals(1, fetched.size());
        assertEquals(Collections.singleton("obsessed"), fetched.get(0).getAchievementIdsByType().get(AchievementType.Mastery));
        Achievement read = fetched.get(0).getAchievementsById().get("obsessed");
        assertEquals(AchievementType.Mastery, read.getType());
        assertEquals(AchievementLevel.Silver, read.getLevel());
        // A delta of 0.0 is usable because 0.25 is exact in binary, so the value must come back
        // bit for bit.
        assertEquals(0.25, read.getProgress(), 0.0);
        assertEquals("Last played Mar 3.", read.getProgressText());
        assertEquals(new Date(1709467200123L), read.getDateEarned());
        assertEquals(Arrays.asList("2024-03-02", "2024-03-03"), read.getUserData().get("ConsecutiveDaysArray"));
        assertEquals(1709467100000L, ((Number) read.getUserData().get("LastGameStartedAtTimestamp")).longValue());
    }
}
