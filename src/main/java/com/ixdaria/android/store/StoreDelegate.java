package com.ixdaria.android.store;

import androidx.fragment.app.FragmentActivity;

import com.revenuecat.purchases.models.StoreProduct;

/**
 * Supplies a store's product tile texts and makes the purchase when a tile is tapped.
 */
public interface StoreDelegate {
    void makePurchase(FragmentActivity activity, StoreProduct product, String uiSource);

    CharSequence getTitleForProduct(StoreProduct product);

    /**
     * The saving in percent against the highest-priced product, or 0 to show none.
     */
    int getDiscountForProductComparedToHighestPrice(String productId);

    CharSequence getPriceNoteForProduct(StoreProduct product);

    boolean isBestValueProduct(String productId);

    CharSequence getPriceStringForProduct(StoreProduct product);
}
