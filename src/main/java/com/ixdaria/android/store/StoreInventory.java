package com.ixdaria.android.store;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The products of one store, as listed by an AppConfig key (a list of product ids), loaded from
 * the store when the inventory is created. sortedProducts is empty until they arrive, then holds
 * them cheapest first; the observers hear of every new list. Used on the main thread.
 */
public class StoreInventory {
    private static final Logger logger = LoggerFactory.getLogger("StoreInventory");

    public List<StoreProduct> sortedProducts = new ArrayList<>();

    private final List<Consumer<List<StoreProduct>>> productsObservers = new ArrayList<>();
    private final String appConfigKey;
    private AppConfig appConfig;

    public StoreInventory(String appConfigKey) {
        this.appConfigKey = appConfigKey;

        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        loadProducts();
    }

    public void addProductsObserver(Consumer<List<StoreProduct>> observer) {
        productsObservers.add(observer);
    }

    public void removeProductsObserver(Consumer<List<StoreProduct>> observer) {
        productsObservers.remove(observer);
    }

    @SuppressWarnings("unchecked")
    private void loadProducts() {
        Object productIds = appConfig.getObject(appConfigKey);
        if (!(productIds instanceof List)) {
            logger.error("No product id list in AppConfig '{}': {}", appConfigKey, productIds);
            return;
        }

        Purchases.getSharedInstance().getProducts((List<String>)productIds, new GetStoreProductsCallback() {
            @Override
            public void onReceived(List<StoreProduct> storeProducts) {
                List<StoreProduct> products = new ArrayList<>(storeProducts);
                Collections.sort(products, new Comparator<StoreProduct>() {
                    @Override
                    public int compare(StoreProduct product1, StoreProduct product2) {
                        return Long.compare(product1.getPrice().getAmountMicros(), product2.getPrice().getAmountMicros());
                    }
                });
                sortedProducts = products;

                // A copy, so an observer may remove itself while being told.
                for (Consumer<List<StoreProduct>> observer : new ArrayList<>(productsObservers)) {
                    observer.accept(sortedProducts);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // sortedProducts stays empty, so the store shows no tiles.
                logger.warn("Unable to load the products of '{}': {}", appConfigKey, error);
            }
        });
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
