/*
 * Shows the user's current ad-removal status and offers a button that restores earlier purchases
 * through the subscription manager. The status text is rebuilt when the preference attaches, when
 * its view binds, when an ads-removed notification arrives and after a restore that finds an
 * ad-removal purchase. Each restored transaction is handed to AdHelper, which decides whether it
 * removes ads; if none does, a dialog says nothing was found. A restore failure shows an error
 * dialog and records the error code in analytics, and dialogs appear only while an activity is set
 * and not finishing.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.Transaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Custom preference to allow the user to restore previous purchases
 */
public class RestorePurchasesPreference extends Preference {

    /**
     * Set only through setActivity; each dialog here is skipped while it is null or finishing.
     */
    private Activity activity;
    /**
     * Null until the first bind; until then refreshRemoveAdsStatus works out the text but has no
     * view to put it in.
     */
    protected PreferenceViewHolder holder;
    private AdHelper adHelper;
    private Analytics analytics;
    private NotificationCenter notificationCenter;
    private SubscriptionManager subscriptionManager;

    public RestorePurchasesPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDependencyInjection();
    }

    public RestorePurchasesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDependencyInjection();
    }

    public RestorePurchasesPreference(Context context) {
        super(context);
        setupDependencyInjection();
    }

    /**
     * Injection has to come before addObserver because notificationCenter is read right after it;
     * the handler name passed to addObserver matches adsWereRemoved below.
     */
    private void setupDependencyInjection() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, SubscriptionManager.class);

        // Register for certain notifications
        this.notificationCenter.addObserver(this, "adsWereRemoved", "AdsWereDeactivated");
    }

    /**
     * If no view is bound yet, the status text is only worked out here; the later bind runs the
     * refresh again and writes it.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        this.refreshRemoveAdsStatus();
    }

    /**
     * The click listener is set again on every bind, so each newly bound button triggers a
     * restore, and the status text is written into the new view.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.holder = holder;

        //  Hook up a listener for the "Restore Purchases" button
        Button restorePurchasesButton = (Button)holder.findViewById(R.id.buttonRestorePurchases);
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onRestorePurchasesButtonClicked();
            }
        });

        this.refreshRemoveAdsStatus();
    }

    /** Refresh the view that shows the user details about their current Remove Ads status */
    private void refreshRemoveAdsStatus()
    {
        // Permanent removal takes priority over temporary removal. An active temporary removal
        // shows its end date, while an expired one is mentioned only if it ended within the last
        // 30 days; otherwise the text is empty. Dates use the pattern "MMM d, yyyy".
        DateFormat df = new SimpleDateFormat("MMM d, yyyy");
        String removeAdsMessage = "";

        if (this.adHelper.isPermanentRemoveAdsActive()) {
            removeAdsMessage = "Ads have been removed!";
        }
        else if (this.adHelper.isTemporaryRemoveAdsActive()) {
            String endDate = df.format(this.adHelper.getTemporaryRemoveAdsEndDate());
            removeAdsMessage = String.format("Ads have been removed until %s.", endDate);
        }
        else {
            Date expiredEndDate = this.adHelper.getExpiredTemporaryRemoveAdsEndDate();
            if (expiredEndDate != null) {
                // The 30-day span is computed in long arithmetic: 1000*60*60*24*30 is
                // 2,592,000,000 ms, more than an int can hold, and the L suffixes keep it from
                // overflowing.
                Date now30DaysAgo = new Date(new Date().getTime() - 1000L * 60L * 60L * 24L * 30L);
                // The comparison is strict, so an expiry exactly at the cutoff is not shown.
                if (expiredEndDate.getTime() > now30DaysAgo.getTime()) {
                    String endDate = df.format(expiredEndDate);
                    removeAdsMessage = String.format("Remove Ads expired on %s.", endDate);
                }
            }
        }

        if (this.holder != null) {
            TextView removeAdsStatus = ((TextView) this.holder.findViewById(R.id.textViewRemoveAdsStatus));
            if (removeAdsStatus != null) {
                removeAdsStatus.setText(removeAdsMessage);
            }
        }
    }

    /**
     * Each transaction is checked, with no stop at the first match, so each one reaches AdHelper
     * even after a removal has been found.
     */
    private void onRestorePurchasesButtonClicked()
    {
        this.subscriptionManager.restorePurchases(new SubscriptionManager.RestorePurchaseResponseHandler() {
            @Override
            public void onComplete(List<Transaction> transactions) {
                //  Check if we have found anything and we have any remove ads purchases that need to be applied
                boolean madePurchase = false;
                for(Transaction t : transactions) {
                    if (adHelper.checkTransactionForRemoveAds(t)) {
                        madePurchase = true;
                    }
                }

                if (madePurchase) {
                    //  If the user made a purchase, refresh the status shown to them
                    refreshRemoveAdsStatus();
                }
                else {
                    //  If not, tell the user that there is nothing to restore

                    if (activity == null || activity.isFinishing())
                        return;

                    String alertTitle = "No Purchases Found";
                    // When ads are no longer active, the message says no other purchases were
                    // found rather than no previous purchases.
                    String alertMessage = adHelper.isAdvertisingActive() ? "No previous purchases were found to restore." : "No other purchases were found to restore.";

                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle(alertTitle);
                    alertDialog.setMessage(alertMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }

            }

            // The numeric code of the error is passed on as text for the analytics event.
            @Override
            public void onError(PurchasesError error) {
                //  Tell the user we could not restore their purchases
                showRestorePurchasesError(Integer.toString(error.getCode().getCode()));
            }
        });
    }

    /**
     * The dialog needs a usable activity, but the analytics event with ErrorType is sent in every
     * case.
     */
    private void showRestorePurchasesError(String errorCode) {
        if (this.activity != null && !this.activity.isFinishing()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle("Restore Purchases Error");
            alertDialog.setMessage("Sorry, there was an error. Please try again later.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }

        Map<String,Object> params = new HashMap<>();
        params.put("ErrorType", errorCode);
        this.analytics.trackEvent("RestorePurchasesError", params);
    }

    /** Called when advertising is removed so we can update the preferences */
    public void adsWereRemoved(Notification n)
    {
        // Without a usable activity the status is not refreshed, and an error event is recorded
        // instead.
        if (this.activity != null && !this.activity.isFinishing()) {
            refreshRemoveAdsStatus();
        }
        else {
            this.analytics.trackError("RemoveAds/SuccessfulPurchaseResponseTookTooLong");
        }
    }

    public void setActivity(Activity a) {
        this.activity = a;
    }
    public void setAdHelper(AdHelper ah) {
        this.adHelper = ah;
    }
    public void setAnalytics(Analytics a) { this.analytics = a; }
    public void setNotificationCenter(NotificationCenter nc) { this.notificationCenter = nc; }
    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

}
