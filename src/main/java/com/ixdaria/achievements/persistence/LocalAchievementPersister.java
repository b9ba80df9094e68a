/*
 * Stores achievement data as one JSON string under a fixed key in the app key-value store. Saves
 * and resets write straight to the store with no pending state, and a read decodes the stored
 * string and passes the result to the delegate.
 */
package com.ixdaria.achievements.persistence;

import android.os.HandlerThread;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementData;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.rits.cloning.Cloner;
import com.rits.cloning.IDeepCloner;
import com.rits.cloning.IFastCloner;

import java.util.Map;

public class LocalAchievementPersister extends BaseAchievementPersister {

    private static final String AchievementDataJsonKey = "LocalAchievementPersisterAchievementDataJsonKey";

    private Cloner cloner;
    private AppKeyValueStore appKeyValueStore;
    private HandlerThread handlerThread;

    public LocalAchievementPersister() {

        // The key-value store must be injected before any read, save or reset.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        handlerThread = new HandlerThread("LocalAchievementPersister");
        handlerThread.start();
        handlerThread.quit();

        cloner = new Cloner();
        // Achievement objects are copied with their own clone method instead of the cloner's
        // generic deep copy.
        cloner.registerFastCloner(Achievement.class, new IFastCloner() {
            @Override
            public Object clone(Object o, IDeepCloner iDeepCloner, Map<Object, Object> map) {
                return ((Achievement)o).clone();
            }
        });
    }

    @Override
    public void persistAchievementData(AchievementData achievementData) {
        String jsonText = this.jsonForAchievementData(achievementData);
        appKeyValueStore.setString(AchievementDataJsonKey, jsonText);
    }

    @Override
    public void resetAchievementData() {
        // Writes null under the key in place of the saved JSON.
        appKeyValueStore.setString(AchievementDataJsonKey, null);
    }

    @Override
    public void readAchievementDataAndNotifyDelegate() {

        String jsonText = appKeyValueStore.getString(AchievementDataJsonKey);
        // With no stored text the delegate is not called; unlike the account-service persister, a
        // decoded null is still passed on.
        if (jsonText != null) {

            AchievementData achievementData = this.achievementDataForJson(jsonText);
            if (delegate != null) {
                delegate.didFetchAchievementData(this, achievementData);
            }
        }
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
