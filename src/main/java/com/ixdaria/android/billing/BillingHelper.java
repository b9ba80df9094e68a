/*
 * Wraps the Play Billing client: it connects at construction, broadcasts purchase lists through
 * the notification center, answers whether a product is owned, and keeps a per-product
 * verification string in the key-value store. The constructor requests its collaborators before
 * calling initialize, which needs the injected context to build the client. When setup finishes,
 * existing in-app purchases are queried and fed through onPurchasesUpdated, the same path the
 * client uses for new purchases, so observers see owned items at startup and after each purchase.
 * billingAvailable follows the connection callbacks.
 */
package com.ixdaria.android.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.R;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.hash.Md5Hasher;
import com.galroren.security.encryption.XorEncryptor;
import com.galroren.util.RandomUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BillingHelper implements PurchasesUpdatedListener {

    private static final Logger logger = LoggerFactory.getLogger(BillingHelper.class.getSimpleName());

    private Analytics analytics;

    private AppKeyValueStore appKeyValueStore;

    private Context context;

    private NotificationCenter notificationCenter;
    private BillingClient billingClient;

    private boolean billingAvailable;

    public BillingHelper() {
        super();

        DependencyInjector.registerObject(this);

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // Runs last because building the client relies on the context set by the injection
        // requests above.
        initialize();
    }

    private void initialize() {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The purchase query below runs even when setup did not return OK; its failing
                // result then goes down the error branch of onPurchasesUpdated.
                billingAvailable = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The flag stays false until a later setup callback reports OK.
                billingAvailable = false;
            }
        });
    }

    /**
     * Observers listen for this name and read the List<Purchase> from userInfo under PurchasesKey.
     */
    public static final String PurchasesDidUpdateNotification = "BillingHelperPurchasesDidUpdateNotification";
    public static final String PurchasesKey = "PurchasesKey";

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list is broadcast; every other case, such as a user
        // cancel, is tracked as an analytics error carrying a fixed error id.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put(PurchasesKey, purchases);

            notificationCenter.postNotification(PurchasesDidUpdateNotification, this, userInfo);
        } else {
            analytics.trackError("BillingHelper/PurchaseNotCompleted/nfiw83sk");

            Map<String, String> params = new HashMap<>();
            params.put("Source", "BillingHelper");
            params.put("Type", "PurchaseNotCompleted");
            params.put("ErrorId", "nfiw83sk");
            params.put("response", Integer.toString(billingResult.getResponseCode()));
        }
    }

    /**
     * The key is held in string resource 6 and XOR-decrypted in turn with resources 5 down to 1;
     * each step works on the previous output, so the order of the chain matters.
     */
    public String getPublicKey() {
        List<String> chain = Arrays.asList(
                AndroidUtils.getResourceString(R.string.x_data_bk_1),
                AndroidUtils.getResourceString(R.string.x_data_bk_2),
                AndroidUtils.getResourceString(R.string.x_data_bk_3),
                AndroidUtils.getResourceString(R.string.x_data_bk_4),
                AndroidUtils.getResourceString(R.string.x_data_bk_5));

        String key = AndroidUtils.getResourceString(R.string.x_data_bk_6);

        for (int i = chain.size() - 1; i >= 0; i--) {
            key = new XorEncryptor(chain.get(i)).decrypt(key);
        }

        return key;
    }

    /**
     * Returns "random:" followed by the MD5 hash of a random UUID, different on every call, so the
     * caller must store it with setPurchaseVerification to compare it later.
     */
    public String generatePurchaseVerification(final String productId) {
        final SecureRandom random = new SecureRandom();

        return String.format("random:%s", new Md5Hasher().hash(RandomUtil.randomUuid(random).toString()));
    }

    public String getPurchaseVerification(final String productId) {
        return appKeyValueStore.getString(getPurchaseVerificationKey(productId));
    }

    public void setPurchaseVerification(final String productId, final String verification) {
        appKeyValueStore.setString(getPurchaseVerificationKey(productId), verification);
    }

    /**
     * Queries the client's purchase cache synchronously; only a matching SKU in PURCHASED state
     * counts, so pending purchases return false.
     */
    public boolean hasPurchase(final String productId) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (final Purchase purchase : result.getPurchasesList()) {
                if (purchase.getSku().equals(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        } else {
            // On a failed query the result is also false, so false can mean either not owned or
            // unknown.
            logger.warn("Could not check for purchase {}, response code: {}", productId, result.getBillingResult().getResponseCode());
        }

        return false;
    }

    /**
     * Product "pro" maps to the store key "PurchaseVerification(pro)".
     */
    private String getPurchaseVerificationKey(final String productId) {
        return String.format("PurchaseVerification(%s)", productId);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    /**
     * Reflects the latest connection callback; it is false until setup first finishes.
     */
    public boolean isBillingAvailable() {
        return this.billingAvailable;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }
}
