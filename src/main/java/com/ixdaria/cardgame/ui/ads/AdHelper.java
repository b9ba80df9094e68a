/*
 * Decides whether ads should be shown from two stored values, a permanent remove-ads flag and a
 * temporary remove-ads end date, and turns the ad controllers on or off when that decision
 * changes. Purchases come in through checkTransactionForRemoveAds, purchasedRemoveAds and
 * removeAdsPermanently, and RevenueCat customer info is read again on construction, when the app
 * enters the foreground and when a game starts. Each purchase path writes to the key-value store
 * first and then calls updateShowAdsStatus. That method rereads the store, compares the result
 * with the cached showAdsStatus and acts only on a change. The AdsRemoved analytics user property
 * is refreshed whenever the status changes.
 */
package com.ixdaria.cardgame.ui.ads;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.ads.controllers.BannerAdController;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdHelper {
    private static final String AdvertisingRemovedKey = "AdvertisingRemovedKey";
    /**
     * Holds a Date object, not a string, and is only replaced by a later date in
     * updateRemoveAdsEndDate(Date).
     */
    private static final String TemporaryRemoveAdsEndDateKey = "ASTemporaryRemoveAdsEndDate";
    /**
     * Entitlement looked up in RevenueCat customer info; its expiration date becomes a candidate
     * temporary end date.
     */
    private static final String TemporaryRemoveAdsEntitlementIdentifier = "removeads";
    /**
     * When this config flag is true, temporary periods count minutes instead of days, so a 7-day
     * product lasts 7 minutes.
     */
    private static final String DebugTemporaryRemoveAdsInMinutesAppConfigKey = "DebugTemporaryRemoveAdsInMinutes";

    /**
     * True while the ad controllers are set up; it makes activateAdvertising and
     * deactivateAdvertising each do their work once per change.
     */
    private boolean advertisingInitialized;
    /**
     * Last computed decision; it starts false, so a first true result from the constructor
     * triggers activateAdvertising.
     */
    private boolean showAdsStatus;

    private AppConfig appConfig;
    private AppKeyValueStore appKeyValueStore;
    private Analytics analytics;
    private ExceptionHandler exceptionHandler;
    private NotificationCenter notificationCenter;
    private Context context;
    /**
     * Group 2 of this pattern is the number of days; an id ending in
     * .removeads.temporary.7days_group2 yields 7.
     */
    private String tempraryRemoveAdsRegex;

    private final static Logger logger = LoggerFactory.getLogger("AdHelper");

    public AdHelper() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");

        this.tempraryRemoveAdsRegex = "^com\\.astarsoftware\\.(.*)\\.removeads\\.temporary\\.(\\d+)days_group(\\d+)$";

        this.advertisingInitialized = false;
        this.showAdsStatus = false;
        
        // Published before the first status check, so the property is set even if the status never
        // changes from its initial false.
        updateAdsRemovedAnalyticsUserProperty();
        
        // Starts an asynchronous customer info request and applies the stored values right away.
        updateShowAdsStatus((Notification)null);


    	// Re-checks on foreground and game start, since a temporary end date can pass while the
    	// app is running.
    	notificationCenter.addObserver(this, "updateShowAdsStatus", "AppWillEnterForegroundNotification");
    	notificationCenter.addObserver(this, "updateShowAdsStatus", "GameDidStartNotification");
    }
    
    /**
     * Notification observer entry point; the notification itself is ignored and customer info is
     * always fetched.
     */
    public void updateShowAdsStatus(Notification notification) {
    	updateShowAdsStatus(true);
    }
    
    /**
     * The callback passes false to recompute from the store without starting another request,
     * which would otherwise loop.
     */
    protected void updateShowAdsStatus(boolean checkCustomerInfo) {
        if (checkCustomerInfo) {
            // The request is asynchronous, so the code after this block runs first on the stored
            // values; the callback changes the outcome only by storing a later end date and
            // calling back in with false.
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    EntitlementInfo removeAdsEntitlement = customerInfo.getEntitlements().get(TemporaryRemoveAdsEntitlementIdentifier);
                    if (removeAdsEntitlement != null) {
                        Date expirationDate = removeAdsEntitlement.getExpirationDate();
                        // An entitlement with no expiration date is treated as lasting
                        // indefinitely by substituting a far-future date.
                        if (expirationDate == null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                expirationDate = sdf.parse("2999-12-31");
                            }catch(Throwable e) {
                                exceptionHandler.handleException(e);
                                return;
                            }
                        }

                        // Past or earlier expirations are not stored, so a lapsed entitlement
                        // never shortens the current end date.
                        if (updateRemoveAdsEndDate(expirationDate)) {
                            updateShowAdsStatus(false);
                        }
                    }
                }

                @Override
                public void onError(PurchasesError error) {
                }
            });
        }

        boolean updatedStatus = determineUpdatedShowAdStatus();

        // Acting only on a change keeps controllers from being created twice and analytics from
        // being rewritten on every foreground.
        if (updatedStatus != showAdsStatus) {
            showAdsStatus = updatedStatus;

            if (showAdsStatus) {
                activateAdvertising();
            } else {
                deactivateAdvertising();
            }

            updateAdsRemovedAnalyticsUserProperty();
        }
    }

    public boolean determineUpdatedShowAdStatus() {
        // Ads show only when neither the temporary window nor the permanent flag is active.
        return !isTemporaryRemoveAdsActive() && !isPermanentRemoveAdsActive();
    }

    /**
     * Returns true only when this transaction newly set the permanent flag or moved the temporary
     * end date later.
     */
    public boolean checkTransactionForRemoveAds(Transaction transaction) {
        String productId = transaction.getProductIdentifier();
        String removeAdsProductId = context.getResources().getString(R.string.remove_ads_sku);

        // When the permanent flag is already set, a matching permanent product skips this branch
        // and is tested for the temporary marker, returning false unless its id contains it.
        if (!isPermanentRemoveAdsActive() && removeAdsProductId != null && productId.equals(removeAdsProductId)) {
            // Permanent remove ads
            appKeyValueStore.setBoolean(AdvertisingRemovedKey, true);

            updateShowAdsStatus((Notification)null);
            return true;
        } else if (productId.contains("removeads.temporary")) {
            // Temporary remove ads
            Matcher matcher = Pattern.compile(tempraryRemoveAdsRegex).matcher(productId);
            // Ids that contain the marker but do not match the full pattern are tracked as invalid
            // and return false.
            if (matcher.matches() && matcher.groupCount() >= 2) {
                long daysPeriod = Long.valueOf(matcher.group(2));

                // The period counts from the purchase date, not from now, so an old 7-day purchase
                // may already be over and be ignored.
                return updateRemoveAdsEndDate(transaction.getPurchaseDate(), daysPeriod);
            } else {
                analytics.trackEvent("AdHelper/CheckTransaction/InvalidProductId", Collections.singletonMap("ProductId", productId));
            }
        }

        return false;
    }

    /**
     * Each product id is checked only against the temporary pattern; any other id, including the
     * permanent product, is tracked as invalid and otherwise ignored.
     */
    public void purchasedRemoveAds(StoreTransaction storeTransaction) {
        for (String productId : storeTransaction.getProductIds()) {

            Matcher matcher = Pattern.compile(tempraryRemoveAdsRegex).matcher(productId);
            if (matcher.matches() && matcher.groupCount() >= 2) {
                long daysPeriod = Long.valueOf(matcher.group(2));

                // getPurchaseTime is in epoch milliseconds, which is what Date expects; the result
                // of the update is not used here.
                updateRemoveAdsEndDate(new Date(storeTransaction.getPurchaseTime()), daysPeriod);
            } else {
                analytics.trackEvent("AdHelper/CheckTransaction/InvalidProductId", Collections.singletonMap("ProductId", productId));
            }
        }
    }

    protected boolean updateRemoveAdsEndDate(final Date referenceDate, final long daysPeriod) {
        // Zero or negative periods are tracked and leave the stored date unchanged.
        if (daysPeriod < 1) {
            analytics.trackEvent("AdHelper/InvalidDaysPeriod", null);
        } else {
            // 86,400,000 ms per day, so 7 days from a purchase at time T gives T + 604,800,000 ms;
            // the int product fits, and daysPeriod * multiplier is computed as a long.
            long multiplier = (1000 * 60 * 60 * 24);
            if (appConfig.getBoolean(DebugTemporaryRemoveAdsInMinutesAppConfigKey)) {
                multiplier = 1000 * 60;
            }
            Date updatedEndDate = new Date(referenceDate.getTime() + (daysPeriod * multiplier));
            if (updateRemoveAdsEndDate(updatedEndDate)) {
                // Passing true fetches customer info again as well as refreshing the status.
                updateShowAdsStatus(true);
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the new end date only if it is in the future and later than any stored one, so the
     * window never shrinks: with 10 days left, a new end 7 days away is ignored.
     */
    protected boolean updateRemoveAdsEndDate(final Date updatedEndDate) {
        boolean updated = false;
        Date currentEndDate = getTemporaryRemoveAdsEndDate();


        if (updatedEndDate.after(new Date())
                && (currentEndDate == null || updatedEndDate.after(currentEndDate))) {
            appKeyValueStore.setObject(TemporaryRemoveAdsEndDateKey, updatedEndDate);
            updated = true;
        }

        return updated;
    }

    /**
     * Records the permanent remove ads purchase, as checkTransactionForRemoveAds does for the
     * remove ads product, and updates the status at once.
     */
    public void removeAdsPermanently() {
        appKeyValueStore.setBoolean(AdvertisingRemovedKey, true);

        updateShowAdsStatus((Notification)null);
    }

    /**
     * This class only ever writes true to this flag, so once set it stays set.
     */
    public boolean isPermanentRemoveAdsActive() {
        return appKeyValueStore.getBoolean(AdvertisingRemovedKey);
    }

    public boolean isTemporaryRemoveAdsActive() {
        Date currentEndDate = getTemporaryRemoveAdsEndDate();
        // Strictly after now, so an end date equal to the current instant counts as expired.
        return currentEndDate != null && currentEndDate.after(new Date());
    }

    public Date getTemporaryRemoveAdsEndDate() {
        // A missing entry and a value that is not a Date both read as no end date.
        Object endDateObj = appKeyValueStore.getObject(TemporaryRemoveAdsEndDateKey);
        if (endDateObj instanceof Date) {
            return (Date)endDateObj;
        }

        return null;
    }

    /**
     * Returns the stored end date only once it has passed; null while it is still active or when
     * none was ever stored.
     */
    public Date getExpiredTemporaryRemoveAdsEndDate() {
        if (isTemporaryRemoveAdsActive()) {
            // Not expired. So return null
            return null;
        } else {
            return getTemporaryRemoveAdsEndDate();
        }
    }

    public boolean isAdvertisingActive() {
        // In debug builds the constants override the computed status, and AdvertisingEnabled is
        // checked first, so it wins if both are set.
        if (AndroidUtils.isDebugBuild() && CardGameDebugConstants.AdvertisingEnabled) {
            return true;
        } else if (AndroidUtils.isDebugBuild() && CardGameDebugConstants.AdvertisingDisabled) {
            return false;
        }

        return showAdsStatus;
    }

    /**
     * For the euchre app group (case-insensitive), end-of-game ads need the caller's flag and
     * periodic midgame interstitials turned off; every other app group gets true whatever the
     * argument.
     */
    public boolean hasEndOfGameAds(final boolean showAdsIfRemovedAds) {


        if (AndroidUtils.getAppGroupName().equalsIgnoreCase("euchre")) {
            boolean hasPeriodicMidgameInterstitials = appConfig.getBoolean("PeriodicMidgameInterstitialsInMultiplayer");
            return showAdsIfRemovedAds && !hasPeriodicMidgameInterstitials;
        }

        return true;
    }

    private void activateAdvertising() {
        // Repeat calls do nothing until deactivateAdvertising clears the flag.
        if (advertisingInitialized) {
            return;
        }

        advertisingInitialized = true;

        logger.info("Activating advertising");

        // The banner controller is registered under a global id; the fullscreen controller is
        // constructed without keeping a reference here.
        DependencyInjector.registerObject(new BannerAdController(), "BannerAdController");
        new FullscreenAdController();

        notificationCenter.postNotification("AdsWereActivated", null);

        Analytics analytics = (Analytics)DependencyInjector.getObjectWithGlobalId("Analytics");
        analytics.setUserProperty("AdsRemoved", "false");
    }

    public void updateAdsRemovedAnalyticsUserProperty() {
        Analytics analytics =
                (Analytics)DependencyInjector.getObjectWithGlobalId("Analytics");
        // Stores the string true when ads are not active, using isAdvertisingActive so debug-build
        // overrides count.
        analytics.setUserProperty("AdsRemoved", Boolean.valueOf(!isAdvertisingActive()).toString());
    }

    private void deactivateAdvertising() {
        // Does nothing if ads were never activated, so a first status check with ads removed posts
        // no notification.
        if (!advertisingInitialized) {
            return;
        }

        logger.info("Deactivating advertising");

        // Clearing the flag lets a later activation create fresh controllers.
        advertisingInitialized = false;

        notificationCenter.postNotification("AdsWereDeactivated", null);

        Analytics analytics = (Analytics)DependencyInjector.getObjectWithGlobalId("Analytics");
        analytics.setUserProperty("AdsRemoved", "true");
    }

    /**
     * Setters named after the properties passed to requestInjection in the constructor.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
