// Stand-in for RevenueCat Purchases: answers unpaid (no entitlement, no transaction, no purchase completes); the products come from the data file revenuecat/products.json.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Purchases {

    private static final String CatalogueResource = "revenuecat/products.json";

    private static Purchases sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Purchases() {
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases.configure has not been called");
        }
        return sharedInstance;
    }

    public static void setDebugLogsEnabled(boolean enabled) {
    }

    /**
     * The catalogue products whose ids are asked for, subscriptions included.
     */
    public void getProducts(final List<String> productIds, final GetStoreProductsCallback callback) {
        sendProducts(productIds, true, callback);
    }

    /**
     * The catalogue products whose ids are asked for, without the subscriptions.
     */
    public void getNonSubscriptionSkus(final List<String> skus, final GetStoreProductsCallback callback) {
        sendProducts(skus, false, callback);
    }

    public void purchase(PurchaseParams purchaseParams, PurchaseCallback callback) {
        refusePurchase(callback);
    }

    public void purchaseProduct(Activity activity, StoreProduct storeProduct, PurchaseCallback callback) {
        refusePurchase(callback);
    }

    /**
     * The current offering holds one package for each catalogue product that has a package type.
     */
    public void getOfferings(final ReceiveOfferingsCallback callback) {
        final List<CatalogueItem> catalogue;
        try {
            catalogue = readCatalogue();
        } catch (Exception e) {
            final PurchasesError error = catalogueError(e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
            return;
        }

        List<Package> packages = new ArrayList<Package>();
        for (CatalogueItem item : catalogue) {
            if (item.packageType != null) {
                packages.add(new Package(item.packageType.name().toLowerCase(), item.packageType, item.product));
            }
        }
        final Offerings offerings = new Offerings(packages.isEmpty() ? null : new Offering(packages));

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(offerings);
            }
        });
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        sendEmptyCustomerInfo(callback);
    }

    /**
     * Nothing was ever bought, so nothing is restored.
     */
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        sendEmptyCustomerInfo(callback);
    }

    private void sendProducts(List<String> productIds, boolean withSubscriptions, final GetStoreProductsCallback callback) {
        final List<CatalogueItem> catalogue;
        try {
            catalogue = readCatalogue();
        } catch (Exception e) {
            final PurchasesError error = catalogueError(e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
            return;
        }

        final List<StoreProduct> products = new ArrayList<StoreProduct>();
        for (CatalogueItem item : catalogue) {
            if (productIds.contains(item.product.getId()) && (withSubscriptions || item.packageType == null)) {
                products.add(item.product);
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(products);
            }
        });
    }

    private static PurchasesError catalogueError(Exception e) {
        return new PurchasesError(PurchasesErrorCode.StoreProblemError, "The product list could not be read: " + e);
    }

    private void refusePurchase(final PurchaseCallback callback) {
        final PurchasesError error = new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "Purchases cannot be made in the stand-in store");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error, false);
            }
        });
    }

    private void sendEmptyCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        final CustomerInfo customerInfo = new CustomerInfo();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(customerInfo);
            }
        });
    }

    private static List<CatalogueItem> readCatalogue() throws Exception {
        InputStream in = Purchases.class.getClassLoader().getResourceAsStream(CatalogueResource);
        if (in == null) {
            throw new IllegalStateException(CatalogueResource + " is not on the class path");
        }

        String text;
        try {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }

        JSONArray array = new JSONArray(text);
        List<CatalogueItem> catalogue = new ArrayList<CatalogueItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            Price price = new Price(entry.getString("formattedPrice"), entry.getLong("priceMicros"), entry.getString("currency"));
            String freeTrialPeriod = entry.has("freeTrialPeriod") ? entry.getString("freeTrialPeriod") : null;
            StoreProduct product = new StoreProduct(entry.getString("id"), entry.getString("title"), entry.getString("description"), price, freeTrialPeriod);
            PackageType packageType = entry.has("packageType") ? PackageType.valueOf(entry.getString("packageType")) : null;
            catalogue.add(new CatalogueItem(product, packageType));
        }
        return catalogue;
    }

    private static final class CatalogueItem {

        final StoreProduct product;
        final PackageType packageType;

        CatalogueItem(StoreProduct product, PackageType packageType) {
            this.product = product;
            this.packageType = packageType;
        }
    }
}
