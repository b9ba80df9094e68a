/*
 * Queues billing purchase-update notifications and filters their purchases against a product ID
 * list from the app config. Each matching completed purchase is submitted to the token service and
 * then consumed through the billing client. Notifications wait in a shared list until the config
 * is initialized or reports an update, so purchases that arrive before the config loads are held
 * until then. The constructor calls addObserver on notificationCenter immediately after requesting
 * injection, so that request must have set the field by then. A failed submission shows an alert
 * and sends analytics; a failed consume only sends analytics.
 */
package com.ixdaria.multiplayer.ui;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.billing.BillingHelper;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to handle token purchases.
 */
public class TokenPurchaseManager {

    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private AppConfig appConfig;
    private TokenService tokenService;
    private BillingHelper billingHelper;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    /**
     * Appended by purchasesDidUpdate and emptied at the end of every
     * handlePendingPurchaseNotifications pass.
     */
    private List<Notification> pendingPurchaseNotifications;

    public TokenPurchaseManager(){
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "BillingHelper", "billingHelper");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");

        DependencyInjector.registerObject(this);

        pendingPurchaseNotifications = new ArrayList<Notification>();

        // The method-name strings here match purchasesDidUpdate and appConfigDidUpdate below, so
        // renaming either method means changing its string too.
        notificationCenter.addObserver(this, "purchasesDidUpdate", "BillingHelperPurchasesDidUpdateNotification");
        notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");
    }

    /**
     * Handle google play billing purchases update notification.
     */
    public void purchasesDidUpdate(Notification notification){
        // The notification is always queued first; if the config is not yet initialized it stays
        // queued until appConfigDidUpdate drains the list.
        pendingPurchaseNotifications.add(notification);

        if (appConfig.isInitialized()){
            handlePendingPurchaseNotifications();
        }
    }

    /**
     * Handle app config update, potentially with any product
     * ID mapping information needed to reconcile purchases.
     */
    public void appConfigDidUpdate(Notification notification){
        // Drains the queue whether or not anything is pending; with an empty list the loop does
        // nothing.
        handlePendingPurchaseNotifications();
    }

    /**
     * Handle any pending purchase notifications. These can either be newly arrived notifications
     * from the billing client or ones backlogged because we were waiting to process them until
     * the app config was loaded / updated, visible in the {@link #appConfigDidUpdate(Notification)}
     * method.
     */
    public void handlePendingPurchaseNotifications(){
        for (Notification notification : pendingPurchaseNotifications){
            // The product ID list is reread for each notification. When it is null, that
            // notification's purchases are skipped, and the clear at the end still removes it from
            // the queue.
            List<String> validProductIds = (List<String>)appConfig.getObject("TokenAndroidProductIds");

            if (validProductIds != null) {
                List<Purchase> purchases = (List<Purchase>) notification.getUserInfoKey("PurchasesKey");
                for (Purchase purchase : purchases) {
                    // Only PURCHASED purchases whose SKU is in the config list are completed.
                    // Example: with the list [a, b] and purchases a PURCHASED, b PENDING and c
                    // PURCHASED, only a is completed.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && validProductIds.contains(purchase.getSku())) {
                        completePurchase(purchase);
                    }
                }
            }
        }
        // Clearing after the loop empties every queued notification, processed or skipped, so a
        // later config update has nothing left to retry.
        pendingPurchaseNotifications.clear();
    }

    /**
     * Complete a purchase of in-game currency. Submits the purchase token to the server
     * and then consumes the purchase (so it can be made again).
     */
    protected void completePurchase(final Purchase purchase){
        // The token service reports back through onCompleted. Consumption is attempted only after
        // the server accepted the purchase, so a failed submission leaves the purchase unconsumed.
        tokenService.completeTokenPurchase(purchase, new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean successful) {
                if (successful){
                    // This purchase is now complete server-side and credit should
                    // be granted to the user.  consume this purchase so that
                    // another can be made.
                    BillingClient billingClient = billingHelper.getBillingClient();
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    // Consumption is asynchronous. The listener acts only on a non-OK response,
                    // recording analytics; on success it does nothing.
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                                // Each failure is reported twice: as a tracked error path, and as
                                // an Error event carrying the same source, type and ID plus the
                                // SKU.
                                analytics.trackError("AddTokens/FailedToConsumePurchase/ndikjwe783");

                                Map<String, Object> thisErrorParams = new HashMap<String, Object>();
                                thisErrorParams.put("Source", "AddTokens");
                                thisErrorParams.put("Type", "FailedToConsumePurchase");
                                thisErrorParams.put("ErrorId", "ndikjwe783");
                                // The numeric billing response code is stored as a string so it
                                // sits with the other string values in the event map.
                                thisErrorParams.put("response", Integer.toString(billingResult.getResponseCode()));
                                thisErrorParams.put("sku", purchase.getSku());

                                analytics.trackEvent("Error", thisErrorParams);
                            }
                        }
                    });
                }
                else{
                    // The alert is passed null as its first argument, and only the submission
                    // failure path shows one to the user.
                    multiplayerUIDelegate.displayAlert(null, "Sorry, there was an error sending your purchase to the server, but it's safely stored on your device and will be re-sent when possible.");

                    analytics.trackError("AddTokens/FailedToSubmitPurchase/dbdkw988f");

                    Map<String, Object> thisErrorParams = new HashMap<String, Object>();
                    thisErrorParams.put("Source", "AddTokens");
                    thisErrorParams.put("Type", "FailedToSubmitPurchase");
                    thisErrorParams.put("ErrorId", "dbdkw988f");
                    thisErrorParams.put("sku", purchase.getSku());

                    analytics.trackEvent("Error", thisErrorParams);
                }
            }
        });
    }

    /**
     * Each setter stores one dependency; the constructor's injection requests name these same
     * fields.
     */
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setBillingHelper(BillingHelper billingHelper) {
        this.billingHelper = billingHelper;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
