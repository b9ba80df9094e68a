package com.ixdaria.cardgame.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ad gate of AdHelper: ads show unless the permanent remove ads flag is set or a temporary
 * removal has not yet ended; in debug builds the debug switches decide. The billing stand-in
 * reports no entitlement, so only what is stored counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AdHelperTest {

    private static final long Hour = 60L * 60L * 1000L;

    private AppKeyValueStore keyValueStore;
    private NotificationCenter notificationCenter;

    @Before
    public void setUp() {
        keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
    }

    @After
    public void tearDown() throws Exception {
        CardGameDebugConstants.AdvertisingEnabled = false;
        CardGameDebugConstants.AdvertisingDisabled = false;
        setDebugBuild(null);
        DependencyInjector.reset();
    }

    /** AndroidUtils caches BuildConfig.DEBUG (false in this app); null makes it read it again. */
    private static void setDebugBuild(Boolean debugBuild) throws Exception {
        Field field = AndroidUtils.class.getDeclaredField("DebugBuild");
        field.setAccessible(true);
        field.set(null, debugBuild);
    }

    /** Lets the stand-in store's customer info (no entitlement) and the notifications arrive. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePermanentRemovalTurnsAdsOffForGood() {
        AdHelper adHelper = new AdHelper();
        idle();
        assertTrue(adHelper.isAdvertisingActive());

        adHelper.removeAdsPermanently();
        idle();
        assertFalse(adHelper.isAdvertisingActive());
        assertTrue(adHelper.isPermanentRemoveAdsActive());

        // The next launch reads the stored flag.
        assertFalse(new AdHelper().isAdvertisingActive());
    }

    @Test
    public void aTemporaryRemovalLastsUntilItsEndDate() {
        Date endDate = new Date(System.currentTimeMillis() + Hour);
        keyValueStore.setObject("ASTemporaryRemoveAdsEndDate", endDate);

        AdHelper adHelper = new AdHelper();
        idle();
        assertFalse(adHelper.isAdvertisingActive());
        assertEquals(endDate, adHelper.getTemporaryRemoveAdsEndDate());
        assertNull(adHelper.getExpiredTemporaryRemoveAdsEndDate());

        // The end date has passed when the app comes back to the foreground.
        Date pastEndDate = new Date(System.currentTimeMillis() - Hour);
        keyValueStore.setObject("ASTemporaryRemoveAdsEndDate", pastEndDate);
        notificationCenter.postNotification("AppWillEnterForegroundNotification", null);
        idle();
        assertTrue(adHelper.isAdvertisingActive());
        assertEquals(pastEndDate, adHelper.getExpiredTemporaryRemoveAdsEndDate());
    }

    @Test
    public void theDebugSwitchesDecideOnlyInDebugBuilds() throws Exception {
        AdHelper adHelper = new AdHelper();
        idle();

        CardGameDebugConstants.AdvertisingDisabled = true;
        assertTrue(adHelper.isAdvertisingActive());

        setDebugBuild(true);
        assertFalse(adHelper.isAdvertisingActive());

        // AdvertisingEnabled wins over AdvertisingDisabled and over a purchase.
        CardGameDebugConstants.AdvertisingEnabled = true;
        adHelper.removeAdsPermanently();
        idle();
        assertTrue(adHelper.isAdvertisingActive());
    }
}
