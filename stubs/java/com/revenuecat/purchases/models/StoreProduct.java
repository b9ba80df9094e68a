// Stand-in for RevenueCat Purchases: a product of the store, read from the data file revenuecat/products.json (freeTrialPeriod optional).
package com.revenuecat.purchases.models;

public class StoreProduct {

    private final String id;
    private final String title;
    private final String description;
    private final Price price;
    private final String freeTrialPeriod;

    public StoreProduct(String id, String title, String description, Price price) {
        this(id, title, description, price, null);
    }

    public StoreProduct(String id, String title, String description, Price price, String freeTrialPeriod) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getId() {
        return id;
    }

    /**
     * The same as the id.
     */
    public String getSku() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }

    /**
     * The subscription's free trial as an ISO 8601 period such as "P7D"; null without one.
     */
    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
