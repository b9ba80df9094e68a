/*
 * Tracks the user's token balance as last reported by the server, and records token purchases
 * until the server has confirmed each one. A purchase from RevenueCat or Play Billing becomes a
 * TokenPurchase, is written to the ledger kept by TokenLedgerManager and is sent to
 * api/syncTokenPurchase. A successful sync marks it verified and refreshes the balance; purchases
 * still unverified are sent again after each login notification. Balance refreshes go through
 * requestTokenData, which updates the single serverTokenData object in place and posts
 * TokenDataDidUpdateNotification. updateTokensFromServer wraps it with flags so that only one such
 * update runs at a time, and keeps tokenDataNeedsUpdate set until one succeeds.
 */
package com.ixdaria.accountclient;

import com.android.billingclient.api.Purchase;
import com.ixdaria.accountclient.model.TokenPurchase;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenService {
    private static final Logger logger = LoggerFactory.getLogger("TokenService");

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xFF first
     * turns the signed byte into 0 to 255, so byte -1 becomes 255 and gives "FF", and byte 10
     * gives "0A". An empty array gives an empty string.
     */
    protected static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    Analytics analytics;
    /**
     * notificationCenter is used inside the constructor, so the injection requested there must
     * already have set it by then.
     */
    NotificationCenter notificationCenter;
    AccountService accountService;
    TokenLedgerManager tokenLedgerManager;
    SubscriptionManager subscriptionManager;

    /**
     * One object serves for the whole life of the service; requestTokenData overwrites its fields
     * rather than replacing it.
     */
    UserTokenData serverTokenData;
    /**
     * Set true by the first successful token-data response and never reset in this class.
     */
    boolean tokensLoaded;
    /**
     * tokenDataNeedsUpdate stays true until an update started by updateTokensFromServer succeeds.
     * tokenDataUpdatePending is true while such a request is in flight and blocks a second one.
     */
    boolean tokenDataNeedsUpdate;
    boolean tokenDataUpdatePending;

    public interface RequestTokenDataCompletionHandler {
        public void onCompleted(boolean success, UserTokenData tokenData);
    }

    public TokenService() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "TokenLedgerManager", "tokenLedgerManager");
        DependencyInjector.requestInjection(this, SubscriptionManager.class);

        tokensLoaded = false;

        tokenDataNeedsUpdate = true;
        tokenDataUpdatePending = false;

        this.serverTokenData = new UserTokenData();
        this.serverTokenData.setNextTokenProgress(-1f);   // Indicate that the token data was never loaded

        // Observers are registered by method name, so these strings must match userDidLogin and
        // updateTokensFromServerIfNeeded, each of which takes a Notification.
        notificationCenter.addObserver(this, "userDidLogin", "AccountLoginFinishedNotification");
        notificationCenter.addObserver(this, "updateTokensFromServerIfNeeded", "CurrentUserDidUpdateNotification");

        DependencyInjector.registerObject(this, "TokenService");
    }

    /**
     * Clearing the pending flag lets the next updateTokensFromServer send a request even if an
     * earlier one has not answered. That earlier answer still resets the flags when it arrives.
     */
    public void resetTokenUpdateState() {
        tokenDataNeedsUpdate = true;
        tokenDataUpdatePending = false;
    }

    /**
     * Runs for CurrentUserDidUpdateNotification; the notification argument itself is not read.
     */
    public void updateTokensFromServerIfNeeded(Notification notification) {
        if (tokenDataNeedsUpdate) {
            updateTokensFromServer();
        }
    }

    public void updateTokensFromServer() {
        // Only attempt this if the account is already configured (we must have a user id and an AppGroupUser for an app group)
        if (accountService.getCurrentUserId() > 0 &&
                accountService.getCurrentUser().getAppGroupUserForAppGroup(AndroidUtils.getAppGroupName()) != null) {
            // If a request is already pending, this call returns without sending another. On
            // failure only the pending flag is cleared, so the next user-update notification tries
            // again.
            if (!tokenDataUpdatePending) {
                tokenDataUpdatePending = true;
                requestTokenData(new RequestTokenDataCompletionHandler() {
                    @Override
                    public void onCompleted(boolean success, UserTokenData tokenData) {
                        tokenDataUpdatePending = false;
                        if (success) {
                            tokenDataNeedsUpdate = false;
                        }
                    }
                });
            }
        } else {
            logger.debug("Attempt to request tokens when user id or app group is still not updated.");
        }
    }

    /**
     * Can be called directly; it neither checks nor changes the update flags, so direct calls do
     * not clear tokenDataNeedsUpdate.
     */
    public void requestTokenData(final RequestTokenDataCompletionHandler completionHandler) {
        HashMap<String, Object> postData = new HashMap<>();

        accountService.makeRequest("api/getTokenData", postData,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // availableTokens must be present, or intValue throws on null. Any numeric
                        // type works: 3.0 becomes 3, and 3.7 is truncated to 3.
                        int availableTokens = ((Number)response.get("availableTokens")).intValue();
                        serverTokenData.setAvailableTokens(availableTokens);

                        serverTokenData.setUnlimitedTokens((Boolean)response.get("unlimitedTokens"));
                        // Optional fields get fallbacks: a missing secondsUntilNextTokenRegen
                        // gives -1, and a missing nextTokenProgress gives 0 rather than the -1 set
                        // in the constructor.
                        if (response.containsKey("secondsUntilNextTokenRegen")) {
                            int secondsUntilNextTokenRegen = ((Number)response.get("secondsUntilNextTokenRegen")).intValue();
                            serverTokenData.setSecondsUntilNextToken(secondsUntilNextTokenRegen);
                        } else {
                            serverTokenData.setSecondsUntilNextToken(-1);
                        }

                        if (response.containsKey("nextTokenProgress")) {
                            float nextTokenProgress = ((Number)response.get("nextTokenProgress")).floatValue();
                            serverTokenData.setNextTokenProgress(nextTokenProgress);
                        } else {
                            serverTokenData.setNextTokenProgress(0f);
                        }

                        tokensLoaded = true;
                        // Posted before the completion handler runs, so observers see the new
                        // values first. The sender argument is this anonymous handler object.
                        notificationCenter.postNotification(TokenNotifications.TokenDataDidUpdateNotification, this, null);

                        if (completionHandler != null) {
                            completionHandler.onCompleted(true, serverTokenData);
                        }
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        // On failure serverTokenData keeps its previous values and no notification
                        // is posted.
                        if (completionHandler != null) {
                            completionHandler.onCompleted(false, null);
                        }
                    }
                });
    }

    /**
     * Each login resends the ledger's unverified purchases, including ones whose sync failed or
     * never finished.
     */
    public void userDidLogin(Notification notification) {
        resubmitUnverifiedTokenTransactions();
    }

    /**
     * The product ID is the transaction's first SKU. createTokenPurchase throws for a SKU without
     * a leading token count or for a missing order ID, before anything reaches the ledger. Revenue
     * goes to AppsFlyer only when a purchase new to the ledger syncs successfully, because the
     * duplicate path receives completionHandler directly and skips this wrapper.
     */
    public void completeTransaction(final StoreTransaction transaction, final StoreProduct product, final SuccessCompletionHandler completionHandler) {
        String productIdentifier = transaction.getSkus().get(0);

        final TokenPurchase tokenPurchase = createTokenPurchase(productIdentifier, transaction.getOrderId(), transaction.getPurchaseTime());

        addTokenPurchase(tokenPurchase, new SuccessCompletionHandler() {
                @Override
                public void onCompleted(boolean success) {
                    if (success) {
                        final String finalProductIdentifier = transaction.getSkus()!= null && transaction.getSkus().size() > 0 ? transaction.getSkus().get(0) : "unknown";
                        final String af_content_type = "tokens";
                        // Converts price micros to currency units, so 4,990,000 micros gives 4.99;
                        // SubscriptionManager then adjusts that for the store's commission before
                        // it is sent as revenue.
                        final float af_revenue = subscriptionManager.adjustPriceForAppStoreCommission(product.getPrice().getAmountMicros() / 1000000.0f);
                        final String af_currency = product.getPrice().getCurrencyCode();
                        final String af_content_id = finalProductIdentifier;

                        AppsFlyerAnalytics.trackEvent("af_purchase",
                                new HashMap<String, Object>() {{
                                    put("af_content_type", af_content_type);
                                    put("af_revenue", af_revenue);
                                    put("af_currency", af_currency);
                                    put("af_content_id", af_content_id);
                                }});
                    }
                    if (completionHandler != null) {
                        completionHandler.onCompleted(success);
                    }
                }
            }, completionHandler);
    }

    /**
     * The Play Billing form of completeTransaction: the purchase goes through the same ledger and
     * api/syncTokenPurchase. The billing purchase carries no price, so no revenue is tracked.
     */
    public void completeTokenPurchase(final Purchase purchase, final SuccessCompletionHandler completionHandler) {
        TokenPurchase tokenPurchase = createTokenPurchase(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime());

        addTokenPurchase(tokenPurchase, completionHandler, completionHandler);
    }

    protected TokenPurchase createTokenPurchase(String productIdentifier, String orderId, long purchaseTime) {
        // Grab the token count from the product name
        int tokenCount = 0;
        // The count is the leading digits of the last dot-separated part of the SKU:
        // "x.y.25tokens" gives 25. No leading digits, a value of 0, or a value outside int range
        // is rethrown with the SKU in the message.
        try {
            String[] idComponents = productIdentifier.split("\\.");
            // A SKU with no dots splits into a single element, the whole SKU, so "50tokens" still
            // gives 50.
            String productJustId = idComponents[idComponents.length - 1];
            int loc;
            // loc ends at the first non-digit, so it equals the number of leading digits.
            // "25tokens" stops at 2 and "tokens" stops at 0; substring(0, 0) is then empty, and
            // parseInt rejects an empty string.
            for (loc = 0; loc < productJustId.length(); loc++) {
                char cur = productJustId.charAt(loc);
                if (cur >= '0' && cur <= '9') {
                    // char is digit
                } else {
                    // char is not digit
                    break;
                }
            }

            tokenCount = Integer.parseInt(productJustId.substring(0, loc));
            if (tokenCount == 0) {
                throw new RuntimeException("tokens parsed as '0'");
            }
        } catch (Throwable t) {
            throw new RuntimeException("Error parsing tokens in sku: " + productIdentifier, t);
        }

        final TokenPurchase tokenPurchase = new TokenPurchase();
        // The account's device UUID is stored with the purchase, but submitTokenPurchaseToServer
        // does not send it.
        tokenPurchase.setDeviceUniqueId(accountService.getAccountDeviceUuid());
        // We use the order id as the transaction id
        if (orderId != null && orderId.length() > 0) {
            // The order ID becomes the key the ledger uses for duplicate detection and
            // verification, so addTokenPurchase recognizes a second delivery of the same order.
            tokenPurchase.setTransactionId(orderId);
        } else {
            // If there's no order id, it's an error
            throw new RuntimeException("No order id for token purchase");
        }
        tokenPurchase.setProductId(productIdentifier);
        // purchaseTime is epoch milliseconds and is passed straight to Date.
        tokenPurchase.setDate(new Date(purchaseTime));
        tokenPurchase.setTokenCount(tokenCount);
        return tokenPurchase;
    }

    /**
     * A purchase new to the ledger is recorded and submitted, and submitCompletionHandler hears the
     * result. One already in the ledger is not submitted again, and completionHandler hears at once
     * whether it was verified.
     */
    protected void addTokenPurchase(final TokenPurchase tokenPurchase, final SuccessCompletionHandler submitCompletionHandler, final SuccessCompletionHandler completionHandler) {
        boolean ledgerHasPurchase = tokenLedgerManager.ledgerHasPurchase(tokenPurchase.getTransactionId());
        if (!ledgerHasPurchase) {
            // Written to the ledger before the network call, so a purchase whose sync fails or is
            // cut short stays unverified and is resent at the next login.
            tokenLedgerManager.addTokenPurchaseToLedger(tokenPurchase);
            submitTokenPurchaseToServer(tokenPurchase, true, submitCompletionHandler);
        } else {
            boolean ledgerHasVerifiedPurchase = tokenLedgerManager.ledgerHasVerifiedPurchase(tokenPurchase.getTransactionId());
            if (ledgerHasVerifiedPurchase) {
                // Already verified, so success is reported without a second server call.
                completionHandler.onCompleted(true);
            } else {
                // Already was processed by the ledger but not verified.  This indicates some kind of error in processing.
                HashMap<String, Object> errorProperties = new HashMap<>();
                errorProperties.put("Source", "TokenService");
                errorProperties.put("Type", "DuplicatePurchase");
                errorProperties.put("ErrorId", "308gfgufiy");
                analytics.trackEvent("Error", errorProperties);

                completionHandler.onCompleted(false);
            }
        }
    }

    /**
     * Every field is sent as a string, so a tokenCount of 25 is sent as "25" and the date is sent
     * as its epoch milliseconds.
     */
    protected void submitTokenPurchaseToServer(final TokenPurchase tokenPurchase, boolean immediateRefreshTokenData, final SuccessCompletionHandler completionHandler) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("transactionId", tokenPurchase.getTransactionId());
        requestParams.put("productId", tokenPurchase.getProductId());
        requestParams.put("timestamp", Long.toString(tokenPurchase.getDate().getTime()));
        requestParams.put("tokenCount", Integer.toString(tokenPurchase.getTokenCount()));

        accountService.makeRequest("api/syncTokenPurchase", requestParams,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // Only a successful sync marks the purchase verified. After a failure it
                        // stays unverified in the ledger for the next login's resubmission.
                        tokenLedgerManager.verifyTokenPurchaseOnLedger(tokenPurchase);

                        // Refresh the token data now
                        requestTokenData(null);

                        // The balance refresh above is not awaited, so completionHandler may run
                        // before the new token data arrives.
                        if (completionHandler != null) {
                            completionHandler.onCompleted(true);
                        }
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        analytics.trackError("TokenService/SubmitTokenPurchaseToServerFailed/397rhdusuew");

                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "TokenService");
                        errorProperties.put("Type", "SubmitTokenPurchaseToServerFailed");
                        errorProperties.put("ErrorId", "397rhdusuew");
                        errorProperties.put("TokenCount", Integer.toString(tokenPurchase.getTokenCount()));
                        analytics.trackEvent("Error", errorProperties);

                        if (completionHandler != null) {
                            completionHandler.onCompleted(false);
                        }
                    }
                });
    }

    /**
     * Sends one request per unverified purchase, all at once and without waiting for one another.
     * Failures are only reported, which leaves those purchases unverified for the next login.
     */
    protected void resubmitUnverifiedTokenTransactions() {
        final Map<String, TokenPurchase> unverifiedTransactionsById = tokenLedgerManager.getLedgerUnverifiedTokenPurchasesByTransactionId();
        for (final TokenPurchase tokenPurchase : unverifiedTransactionsById.values()) {
            submitTokenPurchaseToServer(tokenPurchase, false, new SuccessCompletionHandler() {
                @Override
                public void onCompleted(boolean success) {
                    if (!success) {
                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "TokenService");
                        errorProperties.put("Type", "TokenPurchaseSubmissionFailed");
                        errorProperties.put("ErrorId", "37ggdihfggg");
                        analytics.trackEvent("Error", errorProperties);
                    }
                }
            });
        }
    }

    public int getTokenCostPerGame() {
        return 1;
    }

    public boolean isTokensLoaded() {
        return tokensLoaded;
    }

    /**
     * Returns the shared instance, not a copy, so its fields change after each successful
     * requestTokenData.
     */
    public UserTokenData getServerTokenData() {
        return serverTokenData;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setTokenLedgerManager(TokenLedgerManager tokenLedgerManager) {
        this.tokenLedgerManager = tokenLedgerManager;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
}
