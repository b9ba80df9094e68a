package com.ixdaria.android.subscription;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.R;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.Transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures the shared RevenueCat Purchases instance with a per-install app user id kept in the
 * key-value store. Restore errors go to analytics, to Crashlytics when it is active, and to the
 * log.
 */
public class SubscriptionManager {

    public static final String AppStoreCommissionProportionAppConfigKey = "AppStoreCommissionProportion";

    private static final String RevenueCatAppUserIdKey = "RevenueCatAppUserId";

    private static final Logger logger = LoggerFactory.getLogger("SubscriptionManager");

    private AppKeyValueStore keyValueStore;
    private Context context;
    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private AppConfig appConfig;

    public SubscriptionManager() {

        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        if (AndroidUtils.isDebugBuild()) {
            Purchases.setDebugLogsEnabled(true);
        }

        // Used as the store's cut whenever the app config has no value of its own. It must be
        // registered before any call to adjustPriceForAppStoreCommission.
        appConfig.registerDefaultValue(AppStoreCommissionProportionAppConfigKey, 0.15f);

        // Runs after the injection requests because setup reads keyValueStore and context.
        setupSubscriptionManager();

        DependencyInjector.registerObject(this);
    }

    /**
     * Cuts the title at the last " (", so "Gold Pack (Cards)" becomes "Gold Pack". Because idx
     * must be above 0, a title that starts with " (" or has no " (" comes back unchanged.
     */
    public static String getTitleWithoutAppName(StoreProduct product) {
        final String title = product.getTitle();
        final int idx = title.lastIndexOf(" (");
        if (idx > 0) {
            return title.substring(0, idx);
        }
        return title;
    }

    private void setupSubscriptionManager() {

        // The id is generated once and then persisted, so Purchases sees the same user on every
        // launch. It is read back from the store so the value passed on is the stored one.
        if (keyValueStore.getString(RevenueCatAppUserIdKey) == null) {
            keyValueStore.setString(RevenueCatAppUserIdKey, UUID.randomUUID().toString());
        }

        final String id = keyValueStore.getString(RevenueCatAppUserIdKey);
        final String apiKey = context.getResources().getString(R.string.revenue_cat_public_api_key);

        Purchases.configure(
                new PurchasesConfiguration.Builder(context, apiKey)
                        .appUserID(id)
                        .build()
        );
    }

    private void trackError(final PurchasesError error, final String errorType) {

        analytics.trackError("SubscriptionManager/" + errorType);

        final Map<String, Object> params = new HashMap<>();
        params.put("Source", "SubscriptionManager");
        params.put("Type", errorType);
        // The code can be null, and then ErrorCode is left out of the event.
        if (error.getCode() != null) {
            params.put("ErrorCode", error.getCode().name());
        }
        analytics.trackEvent("SubscriptionManager/Error", params);

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log(String.format("Error in SubscriptionManager: %s %s %s %s", errorType, error.toString(), error.getCode(), error.getUnderlyingErrorMessage()));
            FirebaseCrashlytics.getInstance().recordException(new Exception(errorType));
        }

        logger.warn("Error in SubscriptionManager: {}, {}, {}, {}", errorType, error.toString(), error.getCode(), error.getUnderlyingErrorMessage());
    }

    public interface RestorePurchaseResponseHandler {
        void onComplete(List<Transaction> list);
        void onError(PurchasesError purchasesError);
    }

    public void restorePurchases(final RestorePurchaseResponseHandler responseHandler) {

        final ReceiveCustomerInfoCallback callback = new ReceiveCustomerInfoCallback() {

            @Override
            public void onReceived(CustomerInfo customerInfo) {

                if (responseHandler != null) {

                    // A null customerInfo gives an empty list, so the handler never receives null.
                    // Only non-subscription transactions are passed on.
                    final List<Transaction> list = (customerInfo != null) ? customerInfo.getNonSubscriptionTransactions() : (Collections.emptyList());
                    responseHandler.onComplete(list);
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {

                // The error is tracked only when it is non-null, but the handler gets it either
                // way.
                if (purchasesError != null) {
                    trackError(purchasesError, "RestorePurchaseError");
                }
                if (responseHandler != null) {
                    responseHandler.onError(purchasesError);
                }
            }
        };

        final Purchases purchases;

        purchases = Purchases.getSharedInstance();
        purchases.restorePurchases(callback);
    }

    /**
     * If no id is stored, this returns a new random id that is never saved, so repeated calls can
     * differ.
     */
    public String getAppUserId() {
        final String userId = keyValueStore.getString(RevenueCatAppUserIdKey);
        if (userId != null) {
            return userId;
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the price net of the store commission: 10.0 with a factor of 0.15 gives 8.5.
     */
    public float adjustPriceForAppStoreCommission(final float price) {

        final float factor = appConfig.getFloat(AppStoreCommissionProportionAppConfigKey);

        return price * (1.0f - factor);
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
