/*
 * Restores earlier purchases through the subscription manager and turns the asynchronous answer
 * into one of three results for the caller. A restore counts as Restored when any returned
 * transaction is recognised by the ad helper as a remove-ads purchase, or when a VIP subscription
 * is active. Otherwise a no-purchases dialog is shown. Errors show a generic dialog and log the
 * error code to analytics. Dialogs are skipped when the activity is null or finishing, but the
 * completion handler is still called.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.Transaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestorePurchasesHelper {
    private SubscriptionManager subscriptionManager;
    private AdHelper adHelper;
    private Analytics analytics;
    private AppConfig appConfig;

    /**
     * AdHelper and SubscriptionManager are requested by class, Analytics and AppConfig by name.
     */
    public RestorePurchasesHelper() {
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, SubscriptionManager.class);
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
    }

    public enum Result {
        Restored, // Previous purchases were found and restored.
        NothingFound, // No previous purchases were found to restore.
        Failed, // An error occurred.
    }

    public interface CompletionHandler {
        void onComplete(Result result);
    }

    /**
     * Returns at once; the result arrives later through the subscription manager's callback, and
     * completionHandler may be null.
     */
    public void restorePurchases(Activity sourceActivity, CompletionHandler completionHandler) {
        subscriptionManager.restorePurchases( new SubscriptionManager.RestorePurchaseResponseHandler() {
            @Override
            public void onComplete(List<Transaction> transactions) {
                boolean removeAdsFound = false;
                // Does not stop at the first match, so every transaction is passed to
                // checkTransactionForRemoveAds.
                for (Transaction transaction : transactions) {
                    if (adHelper.checkTransactionForRemoveAds(transaction)) {
                        removeAdsFound = true;
                    }
                }
                
                Result result = Result.Restored;
                // An active VIP subscription alone gives Restored even when no remove-ads
                // transaction came back. The dialog is shown before the handler is called.
                if (!removeAdsFound && !subscriptionManager.hasActiveVIPSubscription()) {
                    showNoPurchasesFoundDialog(sourceActivity);
                    result = Result.NothingFound;
                }
                
                if (completionHandler != null) {
                    completionHandler.onComplete(result);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                String errorType = "Unknown";
                // The numeric error code is logged as a string; a null error or a null code is
                // logged as Unknown.
                if (error != null && error.getCode() != null) {
                    int code = error.getCode().getCode();
                    errorType = Integer.toString(code);
                }
                
                showRestorePurchasesError(sourceActivity, errorType);
                if (completionHandler != null) {
                    completionHandler.onComplete(Result.Failed);
                }
            }            
        });        
    }
    
    private void showNoPurchasesFoundDialog(Activity sourceActivity) {
        String title = "No Purchases Found";
        String message;
        
        // VIP availability in the config takes precedence; otherwise the wording depends on
        // whether ads are currently active.
        if (appConfig.getBoolean("VIPPurchaseAvailable")) {
            message = "No previous VIP purchase was found to restore. If you purchased VIP in a different app, log in to the same A-Star Profile in both apps to receive your VIP benefits here.";
        }
        else {
            if (adHelper.isAdvertisingActive()) {
                message = "No previous purchases were found to restore.";
            }
            else {
                message = "No other purchases were found to restore.";
            }

        }

        showDialog(sourceActivity, title, message);
    }

    private void showRestorePurchasesError(Activity sourceActivity, String errorType) {
        String title = "Restore Purchases Error";
        String message = "Sorry, there was an error. Please try again later.";
        
        showDialog(sourceActivity, title, message);        
        
        Map<String, Object> params = new HashMap<>();
        params.put("ErrorType", errorType);
        analytics.trackEvent("RestorePurchasesError", params);
    }
    
    /**
     * Skips the alert when no activity is given or it is finishing, since an AlertDialog needs a
     * live activity window. The OK button only closes it.
     */
    private void showDialog(Activity sourceActivity, String title, String message) {
        if (sourceActivity == null || sourceActivity.isFinishing()) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(sourceActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do
                    }
                });
        alertDialog.show();
    }

    /**
     * Setters through which the dependencies requested in the constructor can be supplied.
     */
    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
}
