package com.ixdaria.cardgame.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Which store transactions remove ads in AdHelper: the permanent product (R.string.remove_ads_sku)
 * and temporary products whose id names their days. The temporary ids below are made up for the
 * test in the pattern AdHelper reads (its vendor prefix, "removeads.temporary", "<N>days_group<M>").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AdHelperRemoveAdsTransactionTest {

    private static final long Minute = 60L * 1000L;
    private static final long Day = 24L * 60L * Minute;
    private static final String TemporaryIdStart = "com.astarsoftware.sometestgame.removeads.temporary.";

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    private static boolean restored(AdHelper adHelper, String productId, long purchaseTime) {
        boolean removesAds = adHelper.checkTransactionForRemoveAds(new Transaction(productId, new Date(purchaseTime)));
        ShadowLooper.idleMainLooper();
        return removesAds;
    }

    @Test
    public void aTemporaryProductRemovesAdsForItsDaysFromThePurchaseAndOnlyEverLonger() {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        AdHelper adHelper = new AdHelper();
        ShadowLooper.idleMainLooper();
        long now = System.currentTimeMillis();

        // The debug switch counts the days as minutes.
        appConfig.registerDefaultValue("DebugTemporaryRemoveAdsInMinutes", true);
        adHelper.purchasedRemoveAds(new StoreTransaction("order-1", Collections.singletonList(TemporaryIdStart + "30days_group1"), now));
        ShadowLooper.idleMainLooper();
        assertEquals(new Date(now + 30 * Minute), adHelper.getTemporaryRemoveAdsEndDate());
        assertFalse(adHelper.isAdvertisingActive());
        appConfig.registerDefaultValue("DebugTemporaryRemoveAdsInMinutes", false);

        // A restored purchase of yesterday counts from yesterday.
        assertTrue(restored(adHelper, TemporaryIdStart + "7days_group2", now - Day));
        assertEquals(new Date(now + 6 * Day), adHelper.getTemporaryRemoveAdsEndDate());

        // An end date sooner than the one held moves nothing.
        assertFalse(restored(adHelper, TemporaryIdStart + "3days_group2", now));
        // Neither do ids outside the pattern, nor a period of no days.
        assertFalse(restored(adHelper, "com.example.sometestgame.removeads.temporary.30days_group1", now));
        assertFalse(restored(adHelper, TemporaryIdStart + "30days", now));
        assertFalse(restored(adHelper, TemporaryIdStart + "0days_group1", now));
        assertEquals(new Date(now + 6 * Day), adHelper.getTemporaryRemoveAdsEndDate());
        assertFalse(adHelper.isPermanentRemoveAdsActive());

        // The permanent product removes ads for good, once.
        assertTrue(restored(adHelper, "com.ixdaria.hearts.removeads", now));
        assertTrue(adHelper.isPermanentRemoveAdsActive());
        assertFalse(restored(adHelper, "com.ixdaria.hearts.removeads", now));
    }
}
