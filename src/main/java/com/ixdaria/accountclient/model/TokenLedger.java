/*
 * Tracks token purchases by transaction id and separately marks which of them still await
 * verification. A purchase is added as unverified, and verifying it clears only the mark. Both
 * maps are saved and restored through Coder.
 */
package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.HashMap;
import java.util.Map;

public class TokenLedger implements Codable {
    Map<String, TokenPurchase> purchasesById = new HashMap<>();
    /**
     * Only the keys matter here; addTokenPurchase stores 1 as a marker value and nothing reads it.
     */
    Map<String, Number> unverifiedPurchases = new HashMap<>();

    @Override
    public void initializeWithCoder(Coder coder) {
        // Copying into new HashMaps gives the ledger its own mutable maps. Both keys must be
        // present, since copying a null map throws.
        purchasesById = new HashMap<>((Map<String, TokenPurchase>)coder.decodeObject("purchasesById"));
        unverifiedPurchases = new HashMap<>((Map<String, Number>)coder.decodeObject("unverifiedPurchases"));
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("purchasesById", purchasesById);
        coder.encodeObject("unverifiedPurchases", unverifiedPurchases);
    }

    public Map<String, TokenPurchase> getPurchasesById() {
        return purchasesById;
    }

    /**
     * Returns a new map of only the ids that are both marked unverified and present in
     * purchasesById; a marked id with no stored purchase is skipped.
     */
    public Map<String, TokenPurchase> getUnverifiedPurchasesByTransactionId() {
        Map<String, TokenPurchase> purchases = new HashMap<>();

        for (String transactionId : unverifiedPurchases.keySet()) {
            if (purchasesById.containsKey(transactionId)) {
                purchases.put(transactionId, purchasesById.get(transactionId));
            }
        }

        return purchases;
    }

    public boolean hasPurchase(String transactionId) {
        return purchasesById.containsKey(transactionId);
    }

    public boolean hasUnverifiedPurchase(String transactionId) {
        return unverifiedPurchases.containsKey(transactionId);
    }

    /**
     * Re-adding a transaction id replaces the stored purchase and marks it unverified again.
     */
    public void addTokenPurchase(TokenPurchase purchase) {
        purchasesById.put(purchase.getTransactionId(), purchase);
        unverifiedPurchases.put(purchase.getTransactionId(), 1);
    }

    /**
     * The purchase stays in purchasesById; an id that is not marked is a no-op.
     */
    public void verifyTokenPurchase(TokenPurchase purchase) {
        unverifiedPurchases.remove(purchase.getTransactionId());
    }
}
