/*
 * Drives the menu screen where players see their token balance and buy more tokens. Each time the
 * screen resumes it shows the cached balance, asks the token service for fresh data, and loads the
 * configured token products from the purchases library to build one row per product. A buy button
 * starts a purchase, and the finished transaction is passed to the token service. Balance changes
 * arrive through `updateTokens`, either from the resume request or from the token-update
 * notification. `loadedTokenCount` and `tokensLoaded` are shared between these calls so that a
 * changed count can be flashed. The observer registered in the constructor is removed in
 * `onDestroy`.
 */
package com.ixdaria.multiplayer.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddTokensMenuFragment extends MultiplayerMenuFragment {
    /**
     * Holds the last count that was displayed; `tokensLoaded` tells whether that value is real
     * yet, and together they decide when the count flashes.
     */
    int loadedTokenCount;
    boolean tokensLoaded;
    NotificationCenter notificationCenter;
    TokenService tokenService;
    AppConfig appConfig;
    ExceptionHandler exceptionHandler;

    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    public AddTokensMenuFragment() {
        super();

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        // The token-update notification calls `tokenCountDidUpdate` on this fragment until
        // `onDestroy` removes the observer.
        notificationCenter.addObserver(this, "tokenCountDidUpdate", "TokenDataDidUpdateNotification");

        this.tokensLoaded = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.add_tokens_fragment;
    }

    @Override
    public String getTitle() {
        return "Tokens";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the baseline on each resume means the first count shown after resuming never
        // flashes; only later changes do.
        this.loadedTokenCount = -1;
        this.tokensLoaded = false;

        // Shows the cached balance straight away. It then becomes the baseline, so if the server
        // reply below differs, that reply flashes.
        if (this.tokenService.isTokensLoaded()) {
            this.updateTokens(this.tokenService.getServerTokenData());
        }

        this.tokenService.requestTokenData(new TokenService.RequestTokenDataCompletionHandler() {
            @Override
            public void onCompleted(boolean success, UserTokenData tokenData) {
                // On failure the screen keeps whatever count it already shows and only an
                // analytics event is sent.
                if (success) {
                    updateTokens(tokenData);
                } else {
                    Map<String, Object> props = new HashMap<>();
                    props.put("ErrorId", "2308tyhsdufgd");
                    analytics.trackEvent("Error", props);
                }
            }
        });

        // The configured list sets which products are fetched and the order in which their rows
        // appear.
        final List<String> tokenSkus = (List<String>) appConfig.getObject("TokenAndroidProductIds");

        Purchases.getSharedInstance().getNonSubscriptionSkus(tokenSkus,
                new GetStoreProductsCallback() {
                    public void onReceived(List<StoreProduct> storeProducts) {
                        List<StoreProduct> purchases = new ArrayList<>(storeProducts);

                        // keep the order configured in the app config
                        Collections.sort(purchases, new Comparator<StoreProduct>() {
                            @Override
                            public int compare(StoreProduct product1, StoreProduct product2) {
                                // Rows follow their position in the configured list. A SKU that is
                                // missing from that list has index -1, so it sorts ahead of every
                                // configured one.
                                return Integer.compare(tokenSkus.indexOf(product1.getSku()),
                                        tokenSkus.indexOf(product2.getSku()));
                            }
                        });

                        showTokenStore(purchases);
                    }

                    public void onError(PurchasesError error) {
                        tokenStoreUnavailable("Sorry, the Token Store couldn't be loaded.", error);
                    }
                });
    }

    /**
     * Hides the whole store section. If the view is already gone, only the error is tracked and
     * `errorText` is not shown.
     */
    protected void tokenStoreUnavailable(String errorText, PurchasesError error) {
        trackError(error, "storeUnavailable");

        if (getView() != null) {
            ViewGroup tokenStoreContainer = (ViewGroup) getView().findViewById(R.id.tokenStoreContainer);
            tokenStoreContainer.setVisibility(View.GONE);
        }
    }

    protected void trackError(PurchasesError error, String type) {
        Map<String, Object> props = new HashMap<>();
        props.put("Source", "AddTokensMenuFragment");
        props.put("Type", type);

        // The error code name is added only when there is one, so some events carry just the
        // source and type.
        if (error.getCode() != null) {
            props.put("ErrorCode", error.getCode().name());
        }

        this.analytics.trackEvent("AddTokensMenuFragment/StoreError", props);
    }

    protected void showTokenStore(List<StoreProduct> purchases) {
        // The store callback can arrive after the view or the activity has gone; in that case no
        // rows are built.
        if (getView() == null || getActivity() == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup tokenStoreContainer = (ViewGroup) getView().findViewById(R.id.tokenStoreContainer);

        // Clears the rows from any earlier resume so products are not listed twice.
        tokenStoreContainer.removeAllViews();

        for (int i = 0; i < purchases.size(); i++) {
            final StoreProduct product = purchases.get(i);

            View rowView = inflater.inflate(R.layout.token_store_item, tokenStoreContainer, false);
            TextView textItemName = (TextView) rowView.findViewById(R.id.textItemName);
            TextView textItemDesc = (TextView) rowView.findViewById(R.id.textItemDesc);
            GameButton buttonPurchaseItem = (GameButton) rowView.findViewById(R.id.buttonPurchaseItem);

            // alternating row shades
            final int color = (i % 2 == 0 ? 34 : 51);
            rowView.setBackgroundColor(Color.rgb(color, color, color));

            textItemName.setText(SubscriptionManager.getTitleWithoutAppName(product));
            textItemDesc.setText(product.getDescription());
            buttonPurchaseItem.setText(product.getPrice().getFormatted());

            buttonPurchaseItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `product` is captured per row, so each button buys its own item.
                    Purchases.getSharedInstance().purchaseProduct(getActivity(), product, new PurchaseCallback() {
                        @Override
                        public void onCompleted(StoreTransaction storeTransaction,
                                                CustomerInfo customerInfo) {

                            // The new balance does not come from this callback; it arrives later
                            // through the token-update notification.
                            tokenService.completeTransaction(storeTransaction, product, new SuccessCompletionHandler() {
                                @Override
                                public void onCompleted(boolean success) {
                                    if (!success) {
                                        multiplayerUIDelegate.displayAlert(null, "Sorry, there was an error sending your purchase to the server, but it's safely stored on your device and will be re-sent when possible.");

                                        analytics.trackError("AddTokens/FailedToSubmitPurchase/dbdkw988f");
                                        Map<String, Object> props = new HashMap<>();
                                        props.put("Source", "AddTokens");
                                        props.put("Type", "FailedToSubmitPurchase");
                                        props.put("ErrorId", "dbdkw988f");
                                        // Only the first SKU of the transaction is recorded.
                                        props.put("sku", storeTransaction.getSkus().get(0));
                                        analytics.trackEvent("Error", props);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(PurchasesError error, boolean userCancelled) {
                            // The `userCancelled` flag is not checked, so a cancelled purchase is
                            // tracked as a failure too.
                            trackError(error, "purchaseFailed");
                        }
                    });
                }
            });

            tokenStoreContainer.addView(rowView);
        }

        tokenStoreContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The notification payload is ignored, and the token service's current server data is read
     * again instead.
     */
    public void tokenCountDidUpdate(Notification n) {
        this.updateTokens(this.tokenService.getServerTokenData());
    }

    protected void updateTokens(UserTokenData tokenData) {
        if (getView() != null) {
            final TextView startText = getView().findViewById(R.id.textStartTokenCount);
            final TextView tokenTextView = getView().findViewById(R.id.textTokenCount);
            final TextView endText = getView().findViewById(R.id.textEndTokenCount);

            // The wording depends on the count: 1 gives "You only have 1 token.", 0 gives the
            // out-of-tokens prompt with the number cleared, 2 gives "You only have 2 tokens.", and
            // 5 gives "You have 5 tokens.".
            int tokens = tokenData.getAvailableTokens();

            if (tokens == 1) {
                startText.setText("You only have ");
                tokenTextView.setText(Integer.toString(tokens));
                endText.setText(" token.");
            } else if (tokens == 0) {
                startText.setText("You're out of tokens. Would you like to buy some?");
                tokenTextView.setText("");
                endText.setText("");
            } else if (tokens < 3) {
                startText.setText("You only have ");
                tokenTextView.setText(Integer.toString(tokens));
                endText.setText(" tokens.");
            } else {
                startText.setText("You have ");
                tokenTextView.setText(Integer.toString(tokens));
                endText.setText(" tokens.");
            }

            // flash the count when it changed since the first load
            if (this.tokensLoaded && this.loadedTokenCount != tokens) {
                Object[] colors = new Object[] {getResources().getColor(R.color.green),
                        getResources().getColor(R.color.white)};
                ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors);
                valueAnimator.setDuration(2000);

                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        tokenTextView.setTextColor(((Integer) animator.getAnimatedValue()).intValue());
                    }
                });

                valueAnimator.start();
            }

            // Records the baseline only while a view exists; updates made without a view leave the
            // state untouched.
            this.tokensLoaded = true;
            this.loadedTokenCount = tokens;
        }
    }


    // dependency injection
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    @Override
    public void onDestroy() {
        // Pairs with the observer registered in the constructor, so notifications stop reaching a
        // destroyed fragment.
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }
}
