/*
 * Calls RestorePurchasesHelper.restorePurchases three times on a plain activity, and the store has
 * nothing to restore each time. Between calls the test first removes ads for good and then makes
 * VIP available, so each dialog message reflects the state so far. Every callback Result goes into
 * one list that is checked at the end.
 */
package com.ixdaria.cardgame.ui.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * RestorePurchasesHelper against the store stand-in, which has nothing to restore: the result is
 * NothingFound, and the dialog's wording follows what the app sells and whether ads are still on.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesHelperTest {

    /**
     * Kept so tearDown can close it; it is still null if the test failed before the activity was
     * built.
     */
    private ActivityController<Activity> activityController;

    @After
    public void tearDown() {
        if (activityController != null) {
            activityController.close();
        }
        DependencyInjector.reset();
    }

    /**
     * Resets the dialog record so the latest dialog belongs to this call, idles the main looper so
     * the queued answer and dialog arrive, asserts the fixed title, and returns the message for
     * the caller to compare.
     */
    private static String restoreAndReadDialog(RestorePurchasesHelper helper, Activity activity, List<RestorePurchasesHelper.Result> results) {
        ShadowAlertDialog.reset();
        helper.restorePurchases(activity, results::add);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Purchases Found", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void nothingToRestoreIsSaidForWhatTheAppSells() {
        activityController = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = activityController.get();
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);
        RestorePurchasesHelper helper = new RestorePurchasesHelper();
        List<RestorePurchasesHelper.Result> results = new ArrayList<>();

        // Nothing bought and ads on gives the plain message.
        assertEquals("No previous purchases were found to restore.", restoreAndReadDialog(helper, activity, results));

        adHelper.removeAdsPermanently();
        // Once the permanent removal is stored, the message speaks of other purchases.
        assertEquals("No other purchases were found to restore.", restoreAndReadDialog(helper, activity, results));

        appConfig.registerDefaultValue("VIPPurchaseAvailable", true);
        // With ads still removed and VIP now offered, the VIP wording is the one shown.
        assertEquals("No previous VIP purchase was found to restore. If you purchased VIP in a different app, log in to the same A-Star Profile in both apps to receive your VIP benefits here.",
                restoreAndReadDialog(helper, activity, results));

        // One NothingFound for each of the three calls, in order.
        assertEquals(Arrays.asList(RestorePurchasesHelper.Result.NothingFound, RestorePurchasesHelper.Result.NothingFound,
                RestorePurchasesHelper.Result.NothingFound), results);
    }
}
