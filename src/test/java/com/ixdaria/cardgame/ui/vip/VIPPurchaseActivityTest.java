package com.ixdaria.cardgame.ui.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.options.VIPPurchasePreference;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.cardgame.ui.options.HeartsOptionsActivity;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The VIP store: the plans of the store stand-in's current offering (revenuecat/products.json: a
 * yearly plan with a 7-day trial and a monthly one), shown in the style that "VIPPurchaseStyle"
 * picks; the stand-in answers every purchase unpaid, so only a test's own SubscriptionManager can
 * say paid.
 */
@RunWith(RobolectricTestRunner.class)
public class VIPPurchaseActivityTest {

    private final List<ActivityController<?>> activities = new ArrayList<>();

    @After
    public void tearDown() {
        Collections.reverse(activities);
        for (ActivityController<?> controller : activities) {
            controller.close();
        }
        DependencyInjector.reset();
    }

    /**
     * Stands in for the config server: the config download answers the given values. Registered as
     * "NetworkUtils" as it is built, so AppConfig's refresh asks it.
     */
    static class ConfigServer extends NetworkUtils {
        private final Map<String, Object> config;

        ConfigServer(Map<String, Object> config) {
            this.config = config;
        }

        @Override
        public void downloadJsonDictionaryFromUrl(String url, final JsonCompletionHandler handler) {
            if (!url.contains("/config.json")) {
                super.downloadJsonDictionaryFromUrl(url, handler);
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> handler.onSuccess(new HashMap<>(config)));
        }
    }

    /**
     * The test's own store answer for VIP purchases, registered where the app looks up its
     * SubscriptionManager: paid (the VIP entitlement is active) or an error.
     */
    static class AnsweringSubscriptionManager extends SubscriptionManager {
        final List<String> bought = new ArrayList<>();
        PurchasesError error;

        @Override
        public void purchasePackage(Activity activity, Package purchasePackage, MakePurchaseResponseHandler responseHandler) {
            bought.add(purchasePackage.getProduct().getId());
            if (error == null) {
                responseHandler.onComplete(true);
            } else {
                responseHandler.onError(error, true);
            }
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        // lets the store stand-in's answers arrive
        HeartsAppTestSupport.run(300);
        return controller;
    }

    /** Starts the activity that the given one asked for, which must be of the given class. */
    private <T extends Activity> T startNext(Activity from, Class<T> activityClass) throws InterruptedException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return start(activityClass, intent).get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<View> tiles(Activity activity) {
        ViewGroup selection = activity.findViewById(R.id.layoutPurchaseSelection);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < selection.getChildCount(); i++) {
            // the heading beside the tiles is a child too
            if (selection.getChildAt(i).findViewById(R.id.imageButtonVIPPurchase) != null) {
                tiles.add(selection.getChildAt(i));
            }
        }
        return tiles;
    }

    private static List<String> tileTexts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View tile : tiles(activity)) {
            texts.add(text(tile, id));
        }
        return texts;
    }

    private static List<Integer> tileVisibilities(Activity activity, int id) {
        List<Integer> visibilities = new ArrayList<>();
        for (View tile : tiles(activity)) {
            visibilities.add(tile.findViewById(id).getVisibility());
        }
        return visibilities;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fromTheOptionsTheVIPPlansShowInTheConfiguredStyleAndBuyingStaysUnpaid() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        activities.add(main);
        // The config server picks the two-screen style: the benefits first, the plans behind them.
        new ConfigServer(Collections.singletonMap("VIPPurchaseStyle", "Multi"));
        ((AppConfig) DependencyInjector.getObjectWithGlobalId("AppConfig")).refresh();
        HeartsAppTestSupport.run(500);

        main.get().findViewById(R.id.buttonOptions).performClick();
        HeartsOptionsActivity options = startNext(main.get(), HeartsOptionsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) options.getSupportFragmentManager()
                .findFragmentById(com.ixdaria.android.R.id.fragment_container_view);
        // The VIP row opens the Purchases section, beside the remove ads row.
        VIPPurchasePreference vipRow = fragment.findPreference("ASVIPPurchasePreferenceKey");
        fragment.scrollToPreference(vipRow);
        HeartsAppTestSupport.run(300);

        // The yearly plan has a free trial.
        View list = fragment.getListView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.textViewFreeTrial).getVisibility());
        assertEquals("Includes 7-day free trial!", text(list, R.id.textViewFreeTrial));
        assertEquals("TRY IT FOR FREE", text(list, R.id.buttonLearnMore));

        list.findViewById(R.id.buttonLearnMore).performClick();
        VIPPurchaseActivity benefits = startNext(options, VIPPurchaseActivity.class);
        assertEquals("Benefits", benefits.getSupportActionBar().getTitle());
        assertNull(benefits.findViewById(R.id.layoutPurchaseSelection));
        assertEquals("START MY FREE 7 DAYS", text(benefits.findViewById(android.R.id.content), R.id.buttonShowPlans));

        benefits.findViewById(R.id.buttonShowPlans).performClick();
        VIPPurchaseActivity plans = startNext(benefits, VIPPurchaseActivity.class);
        View content = plans.findViewById(android.R.id.content);
        assertEquals(View.GONE, plans.findViewById(R.id.progressBar).getVisibility());
        assertEquals("7-day free trial, then:", text(content, R.id.textViewChoosePlan));
        assertEquals(Arrays.asList("Monthly", "Yearly"), tileTexts(plans, R.id.textViewTitle));
        assertEquals(Arrays.asList("$3.99", "$29.99"), tileTexts(plans, R.id.textViewPeriodPrice));
        assertEquals("TRY FOR $0.00", text(content, R.id.buttonTry));

        // Buy: the store stand-in refuses, and the screen says so; the completed screen stays away.
        plans.findViewById(R.id.buttonTry).performClick();
        HeartsAppTestSupport.run(300);
        assertEquals("There was an error completing your purchase. Please, try again later.", latestDialogMessage());
        assertNull(shadowOf(plans).getNextStartedActivity());
    }

    @Test
    public void thePlansGoFromTheShortestPeriodToTheYearlyBestValueWhichIsPickedFirst() throws Exception {
        // The store lists the yearly plan first.
        VIPPurchaseActivity activity = start(VIPPurchaseActivity.class, null).get();

        assertEquals(Arrays.asList("Monthly", "Yearly"), tileTexts(activity, R.id.textViewTitle));
        assertEquals(Arrays.asList("($0.13 / day)", "($0.08 / day)"), tileTexts(activity, R.id.textViewPerMonth));
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), tileVisibilities(activity, R.id.imageViewBestValueBadge));
        // The saving is against the dearest plan per day.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), tileVisibilities(activity, R.id.textViewSaveDiscount));
        assertEquals("Save 38%!", text(tiles(activity).get(1), R.id.textViewSaveDiscount));
        // With a trial, the tiles pick a plan for the Try button; the best value is picked first.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), tileVisibilities(activity, R.id.imageViewSelectionCheck));

        tiles(activity).get(0).findViewById(R.id.imageButtonVIPPurchase).performClick();
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), tileVisibilities(activity, R.id.imageViewSelectionCheck));
    }

    @Test
    public void aPaidPurchaseOpensTheCompletedScreenAndAPendingOneOnlyANotice() throws Exception {
        AnsweringSubscriptionManager store = new AnsweringSubscriptionManager();
        DependencyInjector.registerObject(store, SubscriptionManager.class);
        VIPPurchaseActivity activity = start(VIPPurchaseActivity.class, null).get();

        store.error = new PurchasesError(PurchasesErrorCode.PaymentPendingError, "awaiting payment");
        activity.findViewById(R.id.buttonTry).performClick();
        assertEquals("Your purchase is awaiting approval or payment. Your VIP membership will activate automatically once it completes.", latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        store.error = null;
        activity.findViewById(R.id.buttonTry).performClick();
        assertEquals(Arrays.asList("com.ixdaria.hearts.vip.annual", "com.ixdaria.hearts.vip.annual"), store.bought);
        VIPPurchaseCompletedActivity completed = startNext(activity, VIPPurchaseCompletedActivity.class);

        // No A-Star Profile yet: the screen offers to set one up.
        assertEquals(View.GONE, completed.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, completed.findViewById(R.id.layoutProfileInfo).getVisibility());
        assertEquals(View.VISIBLE, completed.findViewById(R.id.layoutSetupProfile).getVisibility());
        assertEquals("Please set up your A-Star Profile to have access to your VIP benefits everywhere.",
                text(completed.findViewById(android.R.id.content), R.id.textViewSetupProfile));

        completed.findViewById(R.id.buttonContinue).performClick();
        assertTrue(completed.isFinishing());
    }
}
