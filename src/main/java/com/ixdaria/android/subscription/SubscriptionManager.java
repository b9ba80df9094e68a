/*
 * Wraps the RevenueCat Purchases SDK for the app's VIP subscription. The constructor gets its
 * collaborators from DependencyInjector and registers a default commission proportion. It then
 * configures the shared Purchases instance with an app user id that is created once and kept in
 * the key-value store, and asks for customer info. That customer info is the one piece of shared
 * state: the start-up request, restorePurchases and purchasePackage each replace it, and
 * hasActiveVIPSubscription reads it. Free trial lookups read the current offering and turn each
 * product's ISO 8601 trial period into days, while SDK errors pass through trackError to
 * analytics, Crashlytics when active, and the log.
 */
package com.ixdaria.android.subscription;

import android.app.Activity;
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
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionManager {

    /**
     * Config key for the share of a price kept by the store; the constructor registers 0.15 as its
     * default, and adjustPriceForAppStoreCommission subtracts that share from a price.
     */
    public static final String AppStoreCommissionProportionAppConfigKey = "AppStoreCommissionProportion";

    /**
     * Key-value store key under which the RevenueCat app user id is kept across launches.
     */
    private static final String RevenueCatAppUserIdKey = "RevenueCatAppUserId";

    /**
     * The RevenueCat entitlement that a VIP subscription grants.
     */
    private static final String VIPEntitlementIdentifier = "vip";

    /**
     * An ISO 8601 period such as "P7D", "P1W" or "P1M" (years, months, weeks, days).
     */
    private static final Pattern Iso8601PeriodPattern = Pattern.compile("^P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?$");

    private static final Logger logger = LoggerFactory.getLogger("SubscriptionManager");

    private AppKeyValueStore keyValueStore;
    private Context context;
    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private AppConfig appConfig;

    /**
     * The latest customer info from RevenueCat: asked for at start-up, then replaced by each
     * restore and purchase. Null until the first answer, which counts as no VIP subscription.
     */
    private CustomerInfo customerInfo;

    public SubscriptionManager() {

        // The injection requests come first because the lines after them read appConfig,
        // keyValueStore and context.
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        if (AndroidUtils.isDebugBuild()) {
            Purchases.setDebugLogsEnabled(true);
        }

        appConfig.registerDefaultValue(AppStoreCommissionProportionAppConfigKey, 0.15f);

        // Every SDK call below goes through Purchases.getSharedInstance(), which relies on the
        // configure call made in this setup.
        setupSubscriptionManager();

        DependencyInjector.registerObject(this);
    }

    /**
     * Cuts the title at its last " (", so "Monthly (Example)" becomes "Monthly". A title without "
     * (", or one that starts with it (index 0), is returned unchanged.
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

        // A random UUID is stored the first time only, so later launches configure Purchases with
        // the same app user id.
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

        // Asynchronous: customerInfo stays null until onReceived runs, so hasActiveVIPSubscription
        // answers false until then. On error the field is left as it was and the error is only
        // tracked.
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                SubscriptionManager.this.customerInfo = customerInfo;
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                trackError(purchasesError, "GetCustomerInfoError");
            }
        });
    }

    /**
     * Reports one SDK error as an analytics error named after errorType and as an analytics event
     * carrying source, type and, when present, the error code name. When Crashlytics is active it
     * also adds a log line and a recorded exception, and a warning is logged in every case.
     */
    private void trackError(final PurchasesError error, final String errorType) {

        analytics.trackError("SubscriptionManager/" + errorType);

        final Map<String, Object> params = new HashMap<>();
        params.put("Source", "SubscriptionManager");
        params.put("Type", errorType);
        // The code is optional, so the ErrorCode key is left out rather than calling name() on
        // null.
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

    /**
     * Asks RevenueCat to restore the user's purchases. On success the stored customer info is
     * replaced, and the handler gets the non-subscription transactions, or an empty list when the
     * SDK passed no customer info. On failure the error is tracked and forwarded. The handler may
     * be null, and then only the stored state changes.
     */
    public void restorePurchases(final RestorePurchaseResponseHandler responseHandler) {

        final ReceiveCustomerInfoCallback callback = new ReceiveCustomerInfoCallback() {

            @Override
            public void onReceived(CustomerInfo customerInfo) {

                // Kept first, so the handler sees the restored subscriptions in
                // hasActiveVIPSubscription.
                if (customerInfo != null) {
                    SubscriptionManager.this.customerInfo = customerInfo;
                }

                if (responseHandler != null) {

                    final List<Transaction> list = (customerInfo != null) ? customerInfo.getNonSubscriptionTransactions() : (Collections.emptyList());
                    responseHandler.onComplete(list);
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {

                // A null error is still passed on to the handler but is not tracked, since
                // trackError reads its code.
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
     * Whether the latest customer info holds the active VIP entitlement.
     */
    public boolean hasActiveVIPSubscription() {
        return hasActiveVIPEntitlement(customerInfo);
    }

    /**
     * Looks the entitlement up by its "vip" identifier; a missing entitlement or null customer
     * info counts as inactive.
     */
    private static boolean hasActiveVIPEntitlement(CustomerInfo customerInfo) {
        if (customerInfo == null) {
            return false;
        }

        EntitlementInfo entitlement = customerInfo.getEntitlements().get(VIPEntitlementIdentifier);
        return (entitlement != null) && entitlement.isActive();
    }

    public interface GetFreeTrialPeriodCompletionHandler {
        void onFreeTrialAvailable(int numberOfDays);
        void onFreeTrialNotAvailable();
    }

    /**
     * The free trial of the current offering's VIP packages (see getFreeTrialPeriodForOffering).
     * Without a current offering, or when the offerings can't be loaded, there is no trial.
     */
    public void getVIPFreeTrialPeriod(final GetFreeTrialPeriodCompletionHandler completionHandler) {
        // Offerings load asynchronously; each path ends in one call to completionHandler, which is
        // called without a null check.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                Offering offering = offerings.getCurrent();
                if (offering != null) {
                    getFreeTrialPeriodForOffering(offering, completionHandler);
                } else {
                    completionHandler.onFreeTrialNotAvailable();
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                trackError(purchasesError, "GetOfferingsError");
                completionHandler.onFreeTrialNotAvailable();
            }
        });
    }

    /**
     * The longest free trial, in days, of the offering's packages, as the store reports it for
     * their products (a month counts 30 days, a year 365). Called back before this returns.
     */
    public void getFreeTrialPeriodForOffering(Offering offering, GetFreeTrialPeriodCompletionHandler completionHandler) {
        // Starting at 0, each package's trial days can raise the maximum: packages with trials
        // "P1W" and "P1M" give max(7, 30) = 30. An offering with no packages, or none with a
        // readable trial, leaves 0 and reports no trial.
        int freeTrialDays = 0;
        for (Package availablePackage : offering.getAvailablePackages()) {
            freeTrialDays = Math.max(freeTrialDays, getDaysOfPeriod(availablePackage.getProduct().getFreeTrialPeriod()));
        }

        if (freeTrialDays > 0) {
            completionHandler.onFreeTrialAvailable(freeTrialDays);
        } else {
            completionHandler.onFreeTrialNotAvailable();
        }
    }

    /**
     * The days of an ISO 8601 period; 0 for null or a period that can't be read.
     */
    private static int getDaysOfPeriod(String period) {
        if (period == null) {
            return 0;
        }

        Matcher matcher = Iso8601PeriodPattern.matcher(period);
        // Only year, month, week and day parts are read, so a time part such as "PT12H" does not
        // match and yields 0 with a warning. A bare "P" matches with every group empty and also
        // yields 0.
        if (!matcher.matches()) {
            logger.warn("Unknown free trial period: {}", period);
            return 0;
        }

        // Days per unit, in the order of the pattern's groups 1 to 4. For "P1M1W" groups 2 and 3
        // are set, giving 1 × 30 + 1 × 7 = 37.
        int[] daysPerUnit = { 365, 30, 7, 1 };
        int days = 0;
        for (int i = 0; i < daysPerUnit.length; i++) {
            if (matcher.group(i + 1) != null) {
                days += Integer.parseInt(matcher.group(i + 1)) * daysPerUnit[i];
            }
        }

        return days;
    }

    public interface MakePurchaseResponseHandler {
        /**
         * madePurchase is true when the purchase went through and the VIP entitlement is active.
         */
        void onComplete(boolean madePurchase);

        /**
         * suppressed is true when the user cancelled, so no error needs to be shown.
         */
        void onError(PurchasesError error, boolean suppressed);
    }

    /**
     * Starts the store's purchase flow for one package from the given activity. On completion the
     * stored customer info is replaced, and the handler learns whether the VIP entitlement is now
     * active, so a purchase that grants no VIP entitlement reports false. A cancellation is not
     * tracked but still reaches onError with suppressed set to true.
     */
    public void purchasePackage(Activity activity, Package purchasePackage, final MakePurchaseResponseHandler responseHandler) {
        PurchaseParams purchaseParams = new PurchaseParams.Builder(activity, purchasePackage).build();

        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                SubscriptionManager.this.customerInfo = customerInfo;

                responseHandler.onComplete(hasActiveVIPEntitlement(customerInfo));
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                if (!userCancelled) {
                    trackError(error, "PurchasePackageError");
                }

                responseHandler.onError(error, userCancelled);
            }
        });
    }

    /**
     * Normally this is the id stored at setup. If the store has none, a new UUID is returned on
     * each call without being saved, so repeated calls can disagree.
     */
    public String getAppUserId() {
        final String userId = keyValueStore.getString(RevenueCatAppUserIdKey);
        if (userId != null) {
            return userId;
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Scales the price by one minus the configured proportion: with the default 0.15, a price of
     * 10.0 becomes 10.0 × 0.85 = 8.5. A proportion of 0 leaves the price unchanged.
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
