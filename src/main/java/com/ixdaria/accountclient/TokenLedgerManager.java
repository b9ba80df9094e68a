/*
 * Keeps a ledger of token purchases in the app's key-value store under the key "TokenLedger" and
 * answers whether a transaction ID is recorded or verified. No copy is held in memory. Each call
 * loads the ledger afresh through getTokenLedger, and the two mutators write the changed ledger
 * straight back with persistTokenLedger, so the next call sees the change.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.TokenLedger;
import com.ixdaria.accountclient.model.TokenPurchase;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Map;

public class TokenLedgerManager {
    AppKeyValueStore keyValueStore;

    public TokenLedgerManager() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");

        DependencyInjector.registerObject(this, "TokenLedgerManager");
    }

    public Map<String, TokenPurchase> getLedgerUnverifiedTokenPurchasesByTransactionId() {
        TokenLedger tokenLedger = getTokenLedger();
        return tokenLedger.getUnverifiedPurchasesByTransactionId();
    }

    public boolean ledgerHasPurchase(String transactionId) {
        TokenLedger tokenLedger = getTokenLedger();
        return tokenLedger.hasPurchase(transactionId);
    }

    public boolean ledgerHasVerifiedPurchase(String transactionId) {
        TokenLedger tokenLedger = getTokenLedger();
        // Verified means the purchase is recorded and absent from the unverified set; an unknown
        // ID gives false.
        return tokenLedger.hasPurchase(transactionId) && !tokenLedger.hasUnverifiedPurchase(transactionId);
    }

    public void addTokenPurchaseToLedger(TokenPurchase tokenPurchase) {
        TokenLedger tokenLedger = getTokenLedger();
        tokenLedger.addTokenPurchase(tokenPurchase);
        persistTokenLedger(tokenLedger);
    }

    public void verifyTokenPurchaseOnLedger(TokenPurchase tokenPurchase) {
        TokenLedger tokenLedger = getTokenLedger();
        tokenLedger.verifyTokenPurchase(tokenPurchase);
        persistTokenLedger(tokenLedger);
    }

    /**
     * A missing entry yields a new empty ledger that is not stored until a purchase is added or
     * verified, so reading on a fresh install writes nothing.
     */
    protected TokenLedger getTokenLedger() {
        TokenLedger tokenLedger = (TokenLedger)keyValueStore.getObject("TokenLedger");
        if (tokenLedger == null) {
            tokenLedger = new TokenLedger();
        }
        return tokenLedger;
    }

    protected void persistTokenLedger(TokenLedger tokenLedger) {
        keyValueStore.setObject("TokenLedger", tokenLedger);
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }
}
