/*
 * Implements StoreDelegate for the token store. makePurchase hands the product to Purchases and,
 * when the purchase completes, passes the transaction to the injected TokenService. If sending it
 * to the server fails, an alert is shown through the injected MultiplayerUiDelegate. The discount
 * and best-value answers compare the price per token over inventory.sortedProducts, with
 * tokenCount reading each product's count from its id. Both collaborators arrive by
 * DependencyInjector through their setters, and the purchase callbacks use them.
 */
package com.ixdaria.multiplayer.ui.tokens;

import androidx.fragment.app.FragmentActivity;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.store.StoreDelegate;
import com.ixdaria.android.store.StoreInventory;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The texts and purchases of the token store. A product's token count is the leading number of
 * the last dot-separated part of its id, as TokenService reads it: "x.y.25tokens" holds 25 tokens.
 * Prices are compared per token.
 */
public class TokenStoreDelegate implements StoreDelegate {
    private static final Logger logger = LoggerFactory.getLogger("TokenStoreDelegate");

    private final StoreInventory inventory;

    private TokenService tokenService;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    public TokenStoreDelegate(StoreInventory inventory) {
        this.inventory = inventory;

        // Each named field is filled through setTokenService or setMultiplayerUIDelegate; the
        // purchase callbacks dereference both.
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
    }

    @Override
    public void makePurchase(FragmentActivity activity, final StoreProduct product, final String uiSource) {
        Purchases.getSharedInstance().purchaseProduct(activity, product, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                // The token service records the purchase and sends it to the server.
                tokenService.completeTransaction(storeTransaction, product, new SuccessCompletionHandler() {
                    @Override
                    public void onCompleted(boolean success) {
                        if (!success) {
                            // Only a failed send is reported; a successful one shows nothing here.
                            multiplayerUIDelegate.displayAlert(null, "Sorry, there was an error sending your purchase to the server, but it's safely stored on your device and will be re-sent when possible.");
                        }
                    }
                });
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                // A purchase the user cancelled also lands here and is only logged, with no alert.
                logger.warn("Token purchase of {} from {} failed (cancelled: {}): {}", product.getId(), uiSource, userCancelled, error);
            }
        });
    }

    @Override
    public CharSequence getTitleForProduct(StoreProduct product) {
        return SubscriptionManager.getTitleWithoutAppName(product);
    }

    @Override
    public int getDiscountForProductComparedToHighestPrice(String productId) {
        StoreProduct product = findProduct(productId);
        // Starting at 0 means products without a token count, whose price per token is 0, never
        // raise the maximum.
        double highestPrice = 0;
        for (StoreProduct other : inventory.sortedProducts) {
            highestPrice = Math.max(highestPrice, pricePerToken(other));
        }

        // Also guarantees that the division below has a positive divisor.
        if (product == null || highestPrice <= 0 || pricePerToken(product) <= 0) {
            return 0;
        }

        // e.g. 3 cents a token against 4 cents a token saves 25%.
        return (int)Math.round(100 * (1 - pricePerToken(product) / highestPrice));
    }

    @Override
    public CharSequence getPriceNoteForProduct(StoreProduct product) {
        return product.getDescription();
    }

    @Override
    public boolean isBestValueProduct(String productId) {
        // Only a store of several products has a best value: the lowest price per token.
        if (inventory.sortedProducts.size() < 2) {
            return false;
        }

        StoreProduct best = null;
        for (StoreProduct product : inventory.sortedProducts) {
            // Products without a token count are skipped. Because the comparison is strict, on a
            // tie the earlier product in sortedProducts stays best.
            if (pricePerToken(product) > 0 && (best == null || pricePerToken(product) < pricePerToken(best))) {
                best = product;
            }
        }

        return best != null && best.getId().equals(productId);
    }

    @Override
    public CharSequence getPriceStringForProduct(StoreProduct product) {
        return product.getPrice().getFormatted();
    }

    private StoreProduct findProduct(String productId) {
        for (StoreProduct product : inventory.sortedProducts) {
            if (product.getId().equals(productId)) {
                return product;
            }
        }

        return null;
    }

    /**
     * 0 when the id carries no token count.
     */
    private static double pricePerToken(StoreProduct product) {
        int tokenCount = tokenCount(product);
        // For example, 1,990,000 price micros for 25 tokens gives 79,600 micros per token.
        return tokenCount > 0 ? (double)product.getPrice().getAmountMicros() / tokenCount : 0;
    }

    private static int tokenCount(StoreProduct product) {
        // Splits on a literal dot; an id without dots is its own last component.
        String[] idComponents = product.getId().split("\\.");
        String lastComponent = idComponents[idComponents.length - 1];

        int digits = 0;
        // Counts only the leading ASCII digits: "25tokens" gives 2 digits and so 25 tokens, while
        // "tokens25" gives 0 digits and so no token count.
        while (digits < lastComponent.length() && lastComponent.charAt(digits) >= '0' && lastComponent.charAt(digits) <= '9') {
            digits++;
        }

        try {
            // With 2 digits, the substring "25" parses to 25.
            return digits > 0 ? Integer.parseInt(lastComponent.substring(0, digits)) : 0;
        } catch (NumberFormatException e) {
            // More digits than an int holds.
            return 0;
        }
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
