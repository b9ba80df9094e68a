/*
 * Opens the Hearts options screen under Robolectric and checks the remove ads, restore purchases
 * and VIP rows against the AdHelper held by the DependencyInjector. setUp writes config defaults
 * into the injected AppConfig before any activity starts, so the rows see them when they are
 * built. Every activity controller goes into one list that tearDown closes newest first, and then
 * the injector is reset. A row's views are read through its holder only after show has scrolled
 * the row into view. Each click or state change is followed by HeartsAppTestSupport.run(300)
 * before anything is asserted.
 */
package com.ixdaria.cardgame.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.cardgame.ui.options.HeartsOptionsActivity;
import com.ixdaria.notification.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Purchases section of the options: the remove ads products that the config names, bought
 * from the store stand-in (which answers unpaid), and restoring purchases (nothing to restore).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsPreferenceTest {

    /**
     * One day in milliseconds, 86,400,000; the second test puts temporary end dates 10 and 40 days
     * away from now.
     */
    private static final long Day = 24L * 60L * 60L * 1000L;

    /**
     * Controllers of every activity a test starts, in start order, so tearDown can close all of
     * them.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private AppConfig appConfig;
    private AppKeyValueStore keyValueStore;

    @Before
    public void setUp() {
        // Looked up again in every setUp, because tearDown resets the injector after each test.
        appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // The config server offers the purchase; the catalogue holds one remove ads product, so a
        // cheaper product of it joins to show the order.
        appConfig.registerDefaultValue("RemoveAdsPurchaseAvailable", true);
        // Comma-separated product ids; the first test expects the two rows sorted by price, 25
        // Tokens at $0.99 before Remove Ads at $2.99.
        appConfig.registerDefaultValue("RemoveAdsProductIds", "com.ixdaria.hearts.removeads,com.ixdaria.hearts.25tokens");
    }

    @After
    public void tearDown() {
        // Reversed so that later activities close first, for example options before the main
        // screen that started it.
        Collections.reverse(activities);
        for (ActivityController<?> controller : activities) {
            controller.close();
        }
        DependencyInjector.reset();
    }

    /**
     * Builds and sets up the options activity from the given intent (null when a test opens
     * options directly), then finds the preference fragment in the container view declared in the
     * com.ixdaria.android R class.
     */
    private PreferenceFragmentCompat openOptions(Intent intent) throws InterruptedException {
        ActivityController<HeartsOptionsActivity> controller = Robolectric.buildActivity(HeartsOptionsActivity.class, intent).setup();
        activities.add(controller);
        HeartsAppTestSupport.run(300);
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentById(com.ixdaria.android.R.id.fragment_container_view);
    }

    /** Scrolls the row into view, so that it is bound. */
    private static void show(PreferenceFragmentCompat fragment, androidx.preference.Preference row) throws InterruptedException {
        fragment.scrollToPreference(row);
        HeartsAppTestSupport.run(300);
    }

    /**
     * Reads the TextView with the given id in each direct child, in child order; every child must
     * have one, or the cast or the getText call fails.
     */
    private static List<String> rowTexts(ViewGroup container, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the title and message as one list, so a single assertEquals checks both; fails at
     * once if no alert dialog has been shown.
     */
    private static List<String> latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return Arrays.asList(shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString());
    }

    /**
     * The restore row's status line; the tests expect an empty string when there is nothing to
     * report.
     */
    private static String status(RestorePurchasesPreference restoreRow) {
        return ((TextView) restoreRow.holder.findViewById(R.id.textViewRemoveAdsStatus)).getText().toString();
    }

    /**
     * Formats with the pattern "MMM d, yyyy" in the default locale, so whole status sentences can
     * be compared.
     */
    private static String day(long time) {
        return new SimpleDateFormat("MMM d, yyyy").format(new Date(time));
    }

    @Test
    public void theOptionsSellRemoveAdsByPriceUnpaidAndFindNothingToRestore() throws Exception {
        // Options are reached through the main screen's Options button, as a user would reach
        // them.
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        activities.add(main);
        HeartsAppTestSupport.run(300);
        // This is the instance whose ad state is checked after the purchase and the restores.
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);

        main.get().findViewById(R.id.buttonOptions).performClick();
        // getNextStartedActivity hands back the intent the button click fired, and openOptions
        // builds the activity from it.
        PreferenceFragmentCompat fragment = openOptions(shadowOf(main.get()).getNextStartedActivity());
        RemoveAdsPreference removeAdsRow = fragment.findPreference("ASRemoveAdsPreferenceKey");
        show(fragment, removeAdsRow);

        ViewGroup products = (ViewGroup) removeAdsRow.holder.findViewById(R.id.removeAdsStoreContainer);
        assertEquals(View.VISIBLE, products.getVisibility());
        // Names and prices are compared position by position, so child 1 is the Remove Ads row
        // that is clicked below.
        assertEquals(Arrays.asList("25 Tokens", "Remove Ads"), rowTexts(products, R.id.textItemName));
        assertEquals(Arrays.asList("$0.99", "$2.99"), rowTexts(products, R.id.buttonPurchaseItem));

        // Buy: the store stand-in refuses; the ads stay on, and so does the row.
        products.getChildAt(1).findViewById(R.id.buttonPurchaseItem).performClick();
        HeartsAppTestSupport.run(300);
        assertEquals(Arrays.asList("Purchase Error", "Sorry, there was an error completing your purchase. Please try again later."), latestDialog());
        // After the failed purchase, both the temporary and the permanent checks still report ads
        // on.
        assertTrue(adHelper.isAdvertisingActive());
        assertFalse(adHelper.isPermanentRemoveAdsActive());
        assertTrue(removeAdsRow.isVisible());

        // Restore, from its own row and from the VIP row: the store has nothing.
        RestorePurchasesPreference restoreRow = fragment.findPreference("ASRestorePurchasesPreferenceKey");
        show(fragment, restoreRow);
        restoreRow.holder.findViewById(R.id.buttonRestorePurchases).performClick();
        HeartsAppTestSupport.run(300);
        assertEquals(Arrays.asList("No Purchases Found", "No previous purchases were found to restore."), latestDialog());
        // Empty because nothing was restored and no temporary end date is stored.
        assertEquals("", status(restoreRow));

        // The VIP row's restore shows its spinner until the store has answered, then the same answer.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Clears the record of shown dialogs, so latestDialog below can only find the VIP row's
        // answer and not the earlier one.
        ShadowAlertDialog.reset();
        VIPPurchasePreference vipRow = fragment.findPreference("ASVIPPurchasePreferenceKey");
        show(fragment, vipRow);
        vipRow.holder.findViewById(R.id.imageButtonRestorePurchases).performClick();
        // Checked straight after the click, before anything runs, while the store has not yet
        // answered.
        assertEquals(View.VISIBLE, vipRow.holder.findViewById(R.id.progressBarRestorePurchases).getVisibility());
        HeartsAppTestSupport.run(300);
        assertEquals(View.GONE, vipRow.holder.findViewById(R.id.progressBarRestorePurchases).getVisibility());
        assertEquals(Arrays.asList("No Purchases Found", "No previous purchases were found to restore."), latestDialog());
        assertTrue(adHelper.isAdvertisingActive());
    }

    @Test
    public void theRowsFollowATemporaryRemovalUntilAMonthAfterItsEnd() throws Exception {
        // This test opens options without the main screen, so openOptions gets a null intent.
        AdHelper adHelper = DependencyInjector.getObjectWithClass(AdHelper.class);
        long now = System.currentTimeMillis();

        // Ended ten days ago: ads are on, and the restore row still tells when they came back.
        keyValueStore.setObject("ASTemporaryRemoveAdsEndDate", new Date(now - 10 * Day));
        // The end date is written before the options open, so the rows read it when they are
        // created.
        PreferenceFragmentCompat fragment = openOptions(null);
        RemoveAdsPreference removeAdsRow = fragment.findPreference("ASRemoveAdsPreferenceKey");
        RestorePurchasesPreference restoreRow = fragment.findPreference("ASRestorePurchasesPreferenceKey");
        show(fragment, restoreRow);
        assertTrue(removeAdsRow.isVisible());
        assertEquals("Remove Ads expired on " + day(now - 10 * Day) + ".", status(restoreRow));

        // A removal that runs for ten more days, found as the app comes back to the foreground:
        // the rows change at once.
        keyValueStore.setObject("ASTemporaryRemoveAdsEndDate", new Date(now + 10 * Day));
        // The cast picks the Notification overload for the null argument; this is the path a
        // foreground notification takes.
        adHelper.updateShowAdsStatus((Notification) null);
        HeartsAppTestSupport.run(300);
        // The rows already on screen change without the options being opened again.
        assertFalse(removeAdsRow.isVisible());
        assertEquals("Ads have been removed until " + day(now + 10 * Day) + ".", status(restoreRow));

        // Ended forty days ago: nothing more to tell.
        keyValueStore.setObject("ASTemporaryRemoveAdsEndDate", new Date(now - 40 * Day));
        adHelper.updateShowAdsStatus((Notification) null);
        HeartsAppTestSupport.run(300);
        // A fresh options activity is opened and its rows are read; the earlier one stays in the
        // list until tearDown.
        fragment = openOptions(null);
        removeAdsRow = fragment.findPreference("ASRemoveAdsPreferenceKey");
        restoreRow = fragment.findPreference("ASRestorePurchasesPreferenceKey");
        show(fragment, restoreRow);
        assertTrue(removeAdsRow.isVisible());
        assertEquals("", status(restoreRow));
    }
}
