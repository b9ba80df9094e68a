package com.ixdaria.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ad SDK start-up: AdManagementUtil.initializeAdSdks (called as the main activity is created)
 * starts the SDKs that the config does not switch off once the first config result is in, and only
 * then registers the ad configurations that the ad controllers wait for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AdManagementUtilTest {

    public static class Recorder {
        final List<String> names = new ArrayList<>();

        public void record(Notification notification) {
            names.add(notification.getName());
        }
    }

    /**
     * AdManagementUtil keeps its instance and its start-up state in static fields, which outlive a
     * test's app; a new app, as in a new process, starts without them.
     */
    static void forgetSharedInstance() throws Exception {
        for (String name : new String[] {"adManagementUtil", "configLoaded", "readyToInitializeAdSdks", "sdkInitializationRequested", "sdksInitialized"}) {
            Field field = AdManagementUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    @Before
    public void setUp() throws Exception {
        forgetSharedInstance();
    }

    @After
    public void tearDown() throws Exception {
        forgetSharedInstance();
        DependencyInjector.reset();
    }

    @Test
    public void theSdksStartOnceTheFirstConfigResultIsIn() {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        notificationCenter.addObserver(recorder, "record", "AdSDKsDidInitializeNotification");
        appConfig.registerDefaultValue("AdSDKDisabledIronSource", true);

        AdManagementUtil.initializeAdSdks();
        ShadowLooper.idleMainLooper();
        assertEquals(0, recorder.names.size());
        assertFalse(preferences.contains("gad_rdp"));
        assertNull(DependencyInjector.getObjectWithClass(BannerAdConfiguration.class));

        // The config server could not be reached: that is a result too.
        notificationCenter.postNotification("AppConfigDidFailToUpdateNotification", appConfig, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, recorder.names.size());
        // AdMob started (it writes its restricted-data flag first); ironSource is switched off.
        assertEquals(0, preferences.getInt("gad_rdp", -1));
        assertNull(keyValueStore.getString("IronSourceUserId"));
        assertNotNull(DependencyInjector.getObjectWithClass(BannerAdConfiguration.class));
        assertNotNull(DependencyInjector.getObjectWithClass(FullscreenAdConfiguration.class));

        // Later results start nothing again.
        notificationCenter.postNotification("AppConfigDidUpdateNotification", appConfig, null);
        AdManagementUtil.initializeAdSdks();
        ShadowLooper.idleMainLooper();
        assertEquals(1, recorder.names.size());
    }
}
