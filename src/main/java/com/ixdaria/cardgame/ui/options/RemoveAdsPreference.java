/*
 * Shows a list of purchasable remove-ads products inside the options screen and runs their
 * purchase through RevenueCat. The preference is visible only when AdHelper reports active
 * advertising and an AppConfig flag is true. When it is visible, product ids are read from
 * AppConfig, fetched from the store, sorted by price and drawn as rows, each with a buy button.
 * Drawing needs both the bound view holder and the activity, and either the product fetch or the
 * view binding may finish first, so both call showRemoveAdsStore and the later one draws the rows.
 * Notifications for ads removal and config updates re-run the visibility and loading steps, and a
 * completed purchase is passed to AdHelper and reported to analytics.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Defines the remove ads preference in the game options
 */
public class RemoveAdsPreference extends Preference {

    /**
     * Config key whose value holds the product ids, either as one comma-separated string or as a
     * list; it is read in loadRemoveAdsStore.
     */
    public static final String RemoveAdsProductIdsAppConfigKey = "RemoveAdsProductIds";
    /**
     * Config key of the boolean flag that must be true, together with active advertising, for the
     * preference to be shown.
     */
    public static final String RemoveAdsPurchaseAvailableAppConfigKey = "RemoveAdsPurchaseAvailable";

    /**
     * Last holder passed to onBindViewHolder; it is null until the first bind, and while it is
     * null showRemoveAdsStore returns without drawing.
     */
    protected PreferenceViewHolder holder;
    protected List<String> removeAdsSkus;
    /**
     * Products returned by the store, cheapest first; null until the first successful fetch, which
     * is how showRemoveAdsStore tells not-yet-loaded apart from loaded-but-empty.
     */
    protected List<StoreProduct> sortedStoreProducts;
    /**
     * Assigned only through setActivity; while it is null no rows are drawn, adsWereRemoved does
     * nothing and purchase error dialogs are skipped.
     */
    private Activity activity;

    /**
     * Used here only for the commission-adjusted revenue reported after a purchase; product titles
     * go through a static helper of the same class instead.
     */
    SubscriptionManager subscriptionManager;

    private AppConfig appConfig;
    private Analytics analytics;
    private NotificationCenter notificationCenter;
    private AdHelper adHelper;

    public RemoveAdsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDependencyInjection();
    }

    public RemoveAdsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDependencyInjection();
    }

    public RemoveAdsPreference(Context context) {
        super(context);
        setupDependencyInjection();
    }

    /**
     * Runs from every constructor. Injection must come before the observer registration because
     * notificationCenter is read there. The handler names passed to addObserver match the public
     * methods below that take a Notification, so renaming one side means renaming the other.
     */
    private void setupDependencyInjection() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, SubscriptionManager.class);

        // Register for certain notifications
        notificationCenter.addObserver(this, "adsWereRemoved", "AdsWereDeactivated");
        notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");
    }

    /**
     * Asks AppConfig to refresh but ignores the result; if the config changes, the update
     * notification reaches appConfigDidUpdate, which runs refreshPreference again. Meanwhile
     * refreshPreference runs at once with the config already held.
     */
    @Override
    public void onAttached() {
        super.onAttached();

        //  Update AppConfig and update the UI
        this.appConfig.refreshIfNeeded(new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean success) {
            }
        });

        this.refreshPreference();
    }

    /**
     * Keeps the holder for later drawing and draws the rows here too, because the products may
     * have arrived before the view existed.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.holder = holder;

        this.updateVisibility();
        if (this.isVisible()) {
            showRemoveAdsStore();
        }
    }

    /**
     * The store is loaded only while the preference is visible, so a hidden preference makes no
     * store request.
     */
    protected void refreshPreference() {
        this.updateVisibility();

        if (this.isVisible()) {
            //  Load the store from RevenueCat.  We need to know which products are available for the Remove Ads
            //  store.
            this.loadRemoveAdsStore();
        }
    }

    protected void updateVisibility() {
        //  Remove Ads is only visible if advertising is active and the "Remove Ads" purchase is available.
        boolean isVisible = this.adHelper.isAdvertisingActive() && this.appConfig.getBoolean(RemoveAdsPurchaseAvailableAppConfigKey);
        this.setVisible(isVisible);
    }

    /** Called when advertising is removed so we can update the preferences */
    public void adsWereRemoved(Notification n)
    {
        // Skipped when no activity is set or it is finishing; only visibility is recomputed here,
        // with no store reload.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.updateVisibility();
        }

    }

    /** Update the preference anytime AppConfig is updated */
    public void appConfigDidUpdate(Notification n) {
        this.refreshPreference();
    }

    /**
     * Reads the product ids, trying the string form first and then the raw object. A string such
     * as "a,b" yields the ids a and b, kept exactly as written between the commas. A list is used
     * as it is, with its elements taken to be strings. Any other type, or no value, ends in an
     * empty list, which hides the preference.
     */
    protected void loadRemoveAdsStore() {

        //  Load product SKUs from AppConfig
        this.removeAdsSkus = null;
        Object obj = this.appConfig.getString(RemoveAdsProductIdsAppConfigKey);
        if (obj == null) {
            obj = this.appConfig.getObject(RemoveAdsProductIdsAppConfigKey);
        }
        if (obj != null) {
            if (obj instanceof String) {
                this.removeAdsSkus = Arrays.asList(((String) obj).split(","));
            }
            else if (obj instanceof List) {
                this.removeAdsSkus = (List<String>) obj;
            }
        }

        if (this.removeAdsSkus == null) {
            //  If we don't have a value, use an empty array
            this.removeAdsSkus = Collections.<String>emptyList();
        }
        if (this.removeAdsSkus.size() == 0) {
            //  We have no products available for purchase so we should hide the Remove Ads button as they have no
            //  options available.
            this.setVisible(false);
        }
        else {
            //  Get products from RevenueCat
            Purchases.getSharedInstance().getProducts(this.removeAdsSkus, new GetStoreProductsCallback() {
                @Override
                public void onReceived(@NonNull List<StoreProduct> storeProducts) {
                    //  Sort products by price
                    sortedStoreProducts = new ArrayList<>(storeProducts);
                    // The callback's list is copied before sorting, so the list that was handed in
                    // is left untouched. Products are ordered by their price in micros, so 990000
                    // (0.99) sorts before 2990000 (2.99).
                    Collections.sort(sortedStoreProducts, new Comparator<StoreProduct>() {
                        @Override
                        public int compare(StoreProduct lhs, StoreProduct rhs) {
                            long left = lhs.getPrice().getAmountMicros();
                            long right = rhs.getPrice().getAmountMicros();
                            // Long.compareTo gives the order without subtracting the two amounts,
                            // which could overflow once cast to int.
                            return ((Long)left).compareTo(right);
                        }
                    });

                    // Draws only if the view is already bound and an activity is set; otherwise
                    // onBindViewHolder draws later.
                    showRemoveAdsStore();
                }

                @Override
                public void onError(@NonNull PurchasesError error) {
                    // Any fetch failure hides the option and records the error under the type
                    // storeUnavailable.
                    removeAdsStoreUnavailable("Sorry, the Remove Ads store couldn't be loaded.", error);
                }
            });
        }
    }

    protected void removeAdsStoreUnavailable(String message, PurchasesError error) {
        //  Store is unavailable, so hide the Remove Ads option since we can't get product information.
        trackError(error, "storeUnavailable");
        this.setVisible(false);

    }

    /** Track any errors to analytics */
    protected void trackError(@NonNull PurchasesError error, String errorType) {
        // Every store error event carries Source and Type; ErrorCode is added only when the error
        // has a code, using the name of the enum constant.
        Map<String, Object> params = new HashMap<>();
        params.put("Source", "RemoveAdsPreference");
        params.put("Type", errorType);
        if (error.getCode() != null) {
            params.put("ErrorCode", error.getCode().name());
        }
        this.analytics.trackEvent("RemoveAdsPreference/StoreError", params);
    }

    /**
     * Draws one row per product, rebuilding the container from scratch each time. It returns with
     * nothing drawn while the products are not yet loaded, or while the holder or activity is
     * missing. An empty product list hides the preference.
     */
    protected void showRemoveAdsStore() {

        if (this.sortedStoreProducts == null)
            return;

        if (this.sortedStoreProducts.size() == 0) {
            this.setVisible(false);
        }

        if (this.holder == null || this.activity == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(this.activity);

        //  Find the Remove Ads store container and populate it with streamlined items
        final ViewGroup removeAdsContainer = (ViewGroup)this.holder.findViewById(R.id.removeAdsStoreContainer);
        // Cleared first because this runs from both the bind path and the fetch path; without it
        // the rows would be added a second time.
        removeAdsContainer.removeAllViews();
        for(int i = 0; i < this.sortedStoreProducts.size(); i++) {
            final StoreProduct product = this.sortedStoreProducts.get(i);

            View itemLayout = inflater.inflate(R.layout.remove_ads_store_item, removeAdsContainer, false);
            TextView textItemName = (TextView)itemLayout.findViewById(R.id.textItemName);
            TextView textItemDesc = (TextView)itemLayout.findViewById(R.id.textItemDesc);
            GameButton purchaseButton = (GameButton)itemLayout.findViewById(R.id.buttonPurchaseItem);

            // Alternates row shading: even rows get rgb(34,34,34) and odd rows rgb(51,51,51).
            int grey = (i % 2 == 0) ? 34 : 51;
            itemLayout.setBackgroundColor(Color.rgb(grey, grey, grey));

            //  Format product title.  Strip out the app's name from the product name so we only show the "Remove Ads"
            //  part.
            textItemName.setText(SubscriptionManager.getTitleWithoutAppName(product));
            textItemDesc.setText(product.getDescription());

            purchaseButton.setText(product.getPrice().getFormatted());
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final local captures each row's own product, so each button buys the
                    // product shown in its row.
                    PurchaseParams params = new PurchaseParams.Builder(activity, product).build();

                    Purchases.getSharedInstance().purchase(params, new PurchaseCallback() {
                        @Override
                        public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                            //  Notify AdHelper of the purchase
                            adHelper.purchasedRemoveAds(storeTransaction);
                            setVisible(false); //  User has purchased Remove Ads so we can hide this option

                            //  AppsFlyer In-App Purchase event
                            AppsFlyerAnalytics.trackEvent("af_purchase", new HashMap<String, Object>() {
                                {
                                    put("af_content_type", "removeads");
                                    // Revenue is the price in micros divided by one million, so
                                    // 2990000 becomes 2.99. That figure goes through the
                                    // subscription manager's commission adjustment and is sent
                                    // with the currency code and product id.
                                    put("af_revenue", subscriptionManager.adjustPriceForAppStoreCommission(product.getPrice().getAmountMicros() / 1000000f));
                                    put("af_currency", product.getPrice().getCurrencyCode());
                                    put("af_content_id", product.getId());
                                }
                            });
                        }

                        // A cancellation only logs an analytics event. Any other failure logs
                        // purchaseFailed and, if the activity is still usable, shows an alert.
                        @Override
                        public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                            //  Handle either the user cancelled or the store purchase failed (show an alert that the
                            //  purchase failed)
                            if (userCancelled) {
                                //  Send an event to analytics that the user cancelled the purchase before finishing
                                Map<String, Object> params = new HashMap<>();
                                params.put("Source", "RemoveAdsPreference");
                                if (error.getCode() != null) {
                                    params.put("ErrorCode", error.getCode().name());
                                }
                                analytics.trackEvent("RemoveAdsPreference/RemoveAdsPurchaseCancelled", params);
                            }
                            else {
                                trackError(error, "purchaseFailed");
                                if (activity != null && !activity.isFinishing()) {
                                    //  Show an error message
                                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                    alertDialog.setTitle("Purchase Error");
                                    alertDialog.setMessage("Sorry, there was an error completing your purchase. Please try again later.");
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                // The OK button needs no action of its own; pressing
                                                // it just closes the dialog.
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    alertDialog.show();
                                }
                            }
                        }
                    });
                }
            });

            removeAdsContainer.addView(itemLayout);
        }

        // Runs even when the product list is empty, which leaves an empty container on show.
        removeAdsContainer.setVisibility(View.VISIBLE);
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * The only place the activity is set; rows and dialogs depend on it, so it must be called for
     * the store to appear.
     */
    public void setActivity(Activity a) {
        this.activity = a;
    }

    public void setAdHelper(AdHelper ah) {
        this.adHelper = ah;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter nc) {
        this.notificationCenter = nc;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
}
