/*
 * Shows the VIP subscription purchase screen: the constructor picks a layout style from AppConfig
 * (or a process-wide debug override) and starts loading the current RevenueCat offering, and
 * onCreate inflates the layout for that style. The offering result and onResume each call
 * showOfferings, which builds the screen only after both have happened and only once per instance,
 * guarded by the viewLoaded, offeringLoaded and offeringShown flags. showOfferings fills in the
 * trial headings and buttons and adds one tile per package to the selection layout. Tiles either
 * purchase on tap or act as a single-choice selection confirmed by the Try button. A global-layout
 * listener then moves the plan heading beside or above the tiles as width allows.
 */
package com.ixdaria.cardgame.ui.vip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixdaria.android.SafeArea;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.CardGameUIDebugConstants;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VIPPurchaseActivity extends AstarActivity {
    // Menu group of the debug style switcher, which lists a few of the styles in the options menu
    // so the different layouts can be viewed without changing the AppConfig key.
    private static final int DebugStyleMenuGroupId = 1;

    /**
     * AppConfig key whose string value is matched against the VIPPurchaseStyle constant names; a
     * missing or unmatched value falls back to Vertical.
     */
    private static final String VIPPurchaseStyleAppConfigKey = "VIPPurchaseStyle";
    private enum VIPPurchaseStyle { Vertical, Split, Multi }
    /**
     * Static, so a style picked from the debug menu outlives the instance that set it and
     * overrides AppConfig for every later instance in the process.
     */
    private static VIPPurchaseStyle debugStyle = null;
    /**
     * Menu item ids are indexes into this array, which onOptionsItemSelected uses to map a tapped
     * item back to its style.
     */
    private static final VIPPurchaseStyle[] DebugStyleMenuStyles = new VIPPurchaseStyle[] {
        VIPPurchaseStyle.Multi, VIPPurchaseStyle.Vertical, VIPPurchaseStyle.Split
    };

    private static final Logger logger = LoggerFactory.getLogger("VIPPurchaseActivity");
    private static final String ShowPlansIntentKey = "ShowPlans";

    // Convert months to days using 365 days per year / 12 months.
    private static final double DaysPerMonth = 365.0 / 12d;

    private Analytics analytics;
    private SubscriptionManager subscriptionManager;
    private AppConfig appConfig;
    private VIPPurchaseStyle style;
    /**
     * viewLoaded is true between onResume and onPause, offeringLoaded becomes true once the
     * offerings request has finished (success, no offering, or error), and offeringShown stops
     * showOfferings from building the screen twice.
     */
    private boolean viewLoaded = false;
    private boolean offeringLoaded = false;
    private boolean offeringShown = false;
    /**
     * Null when the request failed or there is no current offering; showOfferings then shows an
     * error dialog instead of tiles.
     */
    private Offering offering;
    /**
     * Zero means no free trial; a positive value switches the headings and buttons to the trial
     * wording.
     */
    private int freeTrialDays;
    /**
     * Identifier of the package the user picked in selection mode, kept across recreation through
     * the saved instance state.
     */
    private String selectedPackageId;

    /**
     * Runs before onCreate, so the offerings request is already in flight while the views are
     * being created.
     */
    public VIPPurchaseActivity() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, SubscriptionManager.class);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        // The default is registered first so that getString below returns "Vertical" when the key
        // was never set remotely.
        appConfig.registerDefaultValue(VIPPurchaseStyleAppConfigKey,
            VIPPurchaseStyle.Vertical.name());

        // EnumUtils.getEnum returns null for a null or unmatched name instead of throwing, hence
        // the fallback below.
        style = EnumUtils.getEnum(VIPPurchaseStyle.class,
            appConfig.getString(VIPPurchaseStyleAppConfigKey));
        if (style == null) {
            style = VIPPurchaseStyle.Vertical;
        }

        // This local shadows the field; only a non-null debug override replaces the configured
        // style.
        VIPPurchaseStyle style = debugStyle;
        if (style != null) {
            this.style = style;
        }

        // The callbacks may arrive before or after onResume, which is why each result path ends by
        // calling showOfferings and relies on its guards.
        loadOfferings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        VIPUtils.setVIPTitle(getSupportActionBar(), "VIP Membership");

        // True only for the second activity started by buttonShowPlans; it selects the plans
        // layout in the Multi style.
        boolean showPlans = this.getIntent().getBooleanExtra(ShowPlansIntentKey, false);

        // Only track the showing if not restoring.
        if (savedInstanceState == null) {
            // With a fresh start (no saved state) exactly one show event is logged; a recreation
            // after rotation or a debug style switch logs nothing.
            if (showPlans) {
                // We only show a second screen if using the multi style.
                analytics.trackEvent("VIPPurchaseShowMultiSecondScreen", null);
            } else {
                Map<String, Object> info = new HashMap<>();
                info.put("Style", style.name());
                analytics.trackEvent("VIPPurchaseShow", info);
            }
        }

        // Vertical has no case in the switch, so it keeps this default layout.
        int layoutResId = R.layout.activity_vip_purchase_vertical;

        switch (style) {
            case Split:
                layoutResId = R.layout.activity_vip_purchase_split;
                break;
            case Multi:
                if (showPlans) {
                    layoutResId = R.layout.activity_vip_purchase_multi_plans;
                } else {
                    layoutResId = R.layout.activity_vip_purchase_multi_features;
                    VIPUtils.setVIPTitle(getSupportActionBar(), "VIP Benefits");
                }
                break;
        }

        // The benefit list is set up only after setContentView, since it searches the content view
        // that setContentView just filled.
        setContentView(layoutResId);
        VIPUtils.setupBenefitList(findViewById(android.R.id.content));
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        // Insets are applied to a view looked up by id, so a layout without vipPurchaseRootView
        // simply gets no padding.
        super.applyInsets(safeArea);
        // Apply the safe area insets as padding on the root view.
        View rootView = findViewById(R.id.vipPurchaseRootView);
        if (rootView != null) {
            LayoutUtils.applyPaddingIfChanged(rootView, safeArea.getInsetsPx());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the flag before calling showOfferings lets a screen whose offering arrived while
        // paused be built now.
        this.viewLoaded = true;
        showOfferings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so a result arriving while paused waits until the next onResume before touching
        // the views.
        this.viewLoaded = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Our debug-only Style switcher.
        if (!CardGameUIDebugConstants.ShowVIPPurchaseStyleSwitcher) {
            return super.onCreateOptionsMenu(menu);
        }

        // Each item's id and order are its index in DebugStyleMenuStyles, shown as the style name.
        for (int i = 0; i < DebugStyleMenuStyles.length; ++i) {
            menu.add(DebugStyleMenuGroupId, i, i,
                DebugStyleMenuStyles[i].name()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including unknown ones, so nothing reaches the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getGroupId() == DebugStyleMenuGroupId) {
            // recreate builds a new instance whose constructor reads this static override and
            // picks the matching layout.
            debugStyle = DebugStyleMenuStyles[item.getItemId()];
            recreate();
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real selection is saved; on restore a missing key reads back as null, meaning
        // "use the default tile".
        if (selectedPackageId != null) {
            outState.putString("selectedPackageId", selectedPackageId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoration runs before onResume, so showOfferings sees this id when it marks the
        // selected tile.
        selectedPackageId = savedInstanceState.getString("selectedPackageId");
        if (logger.isTraceEnabled()) {
            logger.trace("onRestoreInstanceState: {}", selectedPackageId);
        }
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        VIPUtils.showVIPBadgeInActionBar(getSupportActionBar());
    }

    private void loadOfferings() {
        // The result is handled on whatever thread the library uses for callbacks; every outcome
        // ends in showOfferings.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                // getCurrent may be null when no offering is marked current, which is logged and
                // treated like a load failure.
                offering = offerings.getCurrent();

                if (offering == null) {
                    offeringLoaded = true;

                    Map<String, Object> info = new HashMap<>();
                    info.put("Source", "VIPPurchaseActivity");
                    info.put("Type", "NoCurrentOfferingError");
                    analytics.trackEvent("VIPPurchaseActivityNoCurrentOfferingError", info);
                    logger.error("Error in VIPPurchaseActivity: No current offering");
                    showOfferings();
                    return;
                } else if (CardGameUIDebugConstants.ForceVIPFreeTrialDays > 0) {
                    offeringLoaded = true;
                    freeTrialDays = CardGameUIDebugConstants.ForceVIPFreeTrialDays;
                    showOfferings();
                    return;
                }

                // The trial length is looked up for the whole offering, and either outcome marks
                // loading as finished.
                subscriptionManager.getFreeTrialPeriodForOffering(offering,
                        new SubscriptionManager.GetFreeTrialPeriodCompletionHandler() {
                    @Override
                    public void onFreeTrialAvailable(int totalDays) {
                        offeringLoaded = true;
                        freeTrialDays = totalDays;
                        showOfferings();
                    }

                    @Override
                    public void onFreeTrialNotAvailable() {
                        offeringLoaded = true;
                        freeTrialDays = 0;
                        showOfferings();
                    }
                });
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // Clearing the offering makes showOfferings take its error-dialog branch.
                offering = null;
                offeringLoaded = true;

                Map<String, Object> info = new HashMap<>();
                info.put("Source", "VIPPurchaseActivity");
                info.put("Type", "GetOfferingsError");
                info.put("ErrorCode", error.getCode());
                analytics.trackEvent("VIPPurchaseActivityGetOfferingsError", info);
                logger.error("Error in VIPPurchaseActivity: {}", error);
                showOfferings();
            }
        });
    }

    private void showOfferings() {
        // Needs both the resumed view and the finished load; offeringShown makes later calls, such
        // as the next onResume, do nothing.
        if (!viewLoaded || !offeringLoaded || offeringShown) {
            return;
        }

        // Set before any view work so a second call during this one cannot add the tiles twice.
        offeringShown = true;

        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // An offering with no packages gets the same dialog as a failed load, and the screen stays
        // empty apart from the hidden progress bar.
        if (offering == null || offering.getAvailablePackages().size() == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VIPPurchaseActivity.this);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setMessage("Sorry, there was an error loading the VIP subscription options. Please, try again later.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do.
                }
            });
            alertDialog.show();
            return;
        }

        TextView textViewChoosePlan = findViewById(R.id.textViewChoosePlan);
        Button buttonShowPlans = findViewById(R.id.buttonShowPlans);

        // Every lookup below is null-checked because each style's layout contains only some of
        // these views.
        if (freeTrialDays > 0) {
            // For 1 day this gives "1 day" and "1-day"; for 7 days "7 days" and "7-day".
            String daysLabel = freeTrialDays + (freeTrialDays == 1 ? " day" : " days");
            String shortDaysLabel = freeTrialDays + "-day";

            if (textViewChoosePlan != null) {
                textViewChoosePlan.setText(String.format("%s free trial, then:", shortDaysLabel));
                textViewChoosePlan.setVisibility(View.VISIBLE);
            }

            TextView textViewChoosePlanInline = findViewById(R.id.textViewChoosePlanInline);
            if (textViewChoosePlanInline != null) {
                textViewChoosePlanInline.setText(String.format("%s free trial, then:", shortDaysLabel));
            }

            if (buttonShowPlans != null) {
                // With 7 trial days the button reads "START MY FREE 7 DAYS".
                buttonShowPlans.setText(String.format("START MY FREE %s", daysLabel.toUpperCase(Locale.US)));
            }

            TextView textViewFinePrint = findViewById(R.id.textViewFinePrint);
            if (textViewFinePrint != null) {
                // The notice is prepended to the text the layout already holds; it runs at most
                // once per instance because showOfferings builds only once.
                textViewFinePrint.setText(
                        "Please, check purchase panel to confirm free trial availability. " +
                        textViewFinePrint.getText());
            }
        } else {
            if (textViewChoosePlan != null) {
                textViewChoosePlan.setText("Choose a plan");
                textViewChoosePlan.setVisibility(View.VISIBLE);
            }

            TextView textViewChoosePlanInline = findViewById(R.id.textViewChoosePlanInline);
            if (textViewChoosePlanInline != null) {
                textViewChoosePlanInline.setText("Choose\na plan");
            }
        }

        if (buttonShowPlans != null) {
            buttonShowPlans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a new instance of this activity on the plans screen; it reloads the
                    // offering through its own constructor.
                    Intent intent = new Intent(VIPPurchaseActivity.this, VIPPurchaseActivity.class);
                    intent.putExtra(ShowPlansIntentKey, true);
                    VIPPurchaseActivity.this.startActivity(intent);
                }
            });
        }

        Button buttonTry = findViewById(R.id.buttonTry);
        if (buttonTry != null) {
            // The Try button and selectable tiles appear only with a trial and more than one
            // package; otherwise each tile purchases directly.
            if (freeTrialDays > 0 && offering.getAvailablePackages().size() > 1) {
                String currencyISOCode = offering.getAvailablePackages().get(0).getProduct().getPrice().getCurrencyCode();
                NumberFormat currencyFormat = getCurrencyFormat(currencyISOCode);
                long amount = 0;
                // Formats a zero amount in the first package's currency, for example "TRY FOR
                // $0.00" for USD in a US default locale.
                String amountString = currencyFormat.format(amount);
                buttonTry.setText(String.format("TRY FOR %s", amountString));
                buttonTry.setVisibility(View.VISIBLE);
            } else {
                buttonTry.setVisibility(View.GONE);
            }
            // The listener is set even when the button is hidden, and buys whichever tile is
            // selected at tap time.
            buttonTry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makePurchaseOfSelectedPackage();
                }
            });
        }

        LinearLayout layoutPurchaseSelection = findViewById(R.id.layoutPurchaseSelection);
        if (layoutPurchaseSelection != null) {
            // The list is copied so sorting does not reorder the offering's own list.
            List<Package> packages = new ArrayList<>(offering.getAvailablePackages());

            // Sorts by the reverse of the package type enum's natural order; the last package
            // after sorting is treated as the best value.
            Collections.sort(packages, new Comparator<Package>() {
                @Override
                public int compare(Package p1, Package p2) {
                    return -p1.getPackageType().compareTo(p2.getPackageType());
                }
            });

            // If we have a selected identifier that is no longer in our list of packages, then
            // it has gone away. Clear it out.
            if (selectedPackageId != null) {
                // A saved id that matches no current package is dropped so the default tile gets
                // selected instead.
                if (packages.stream().noneMatch(p -> selectedPackageId.equals(p.getIdentifier()))) {
                    selectedPackageId = null;
                }
            }

            // Find the highest price per day across all packages so each tile can render a 'Save X%'
            // relative to it.
            long bestPricePerDay = 0;
            for (Package p : packages) {
                bestPricePerDay = Math.max(bestPricePerDay, getPricePerDayMicros(p));
            }

            for (Package p : packages) {
                // Compared by reference against the last sorted element, so exactly one tile gets
                // the badge.
                boolean isBestValue = p == packages.get(packages.size() - 1);
                // A tile starts selected when it matches the saved id, or, with no saved id, when
                // it is the best-value tile.
                addPurchaseButton(layoutPurchaseSelection, p, buttonTry.getVisibility() == View.VISIBLE,
                    (selectedPackageId == null && isBestValue) ||
                        (selectedPackageId != null && selectedPackageId.equals(p.getIdentifier())),
                    isBestValue, style == VIPPurchaseStyle.Split, bestPricePerDay);
            }
        }

        // Arrange the plan heading whenever the selection layout is laid out.
        watchPlanHeadingArrangement();
    }

    // Keep the 'Choose a plan' heading arrangement in sync with the selection layout's actual width.
    private void watchPlanHeadingArrangement() {
        // Both the selection layout and the inline heading must exist; layouts without them have
        // no arrangement to manage.
        LinearLayout layoutPurchaseSelection = findViewById(R.id.layoutPurchaseSelection);
        if (layoutPurchaseSelection == null) {
            return;
        }
        if (findViewById(R.id.textViewChoosePlanInline) == null) {
            // No inline heading to arrange.
            return;
        }

        // The listener is never removed, so it runs on every layout pass;
        // updatePlanHeadingArrangement returns early when nothing needs changing.
        layoutPurchaseSelection.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updatePlanHeadingArrangement(layoutPurchaseSelection);
                }
            });
    }

    private void updatePlanHeadingArrangement(@NonNull LinearLayout layoutPurchaseSelection) {
        TextView textViewChoosePlan = findViewById(R.id.textViewChoosePlan);
        TextView textViewChoosePlanInline = findViewById(R.id.textViewChoosePlanInline);
        if (textViewChoosePlan == null || textViewChoosePlanInline == null) {
            return;
        }

        // Before the first measure the width is zero, so nothing is decided until a real width is
        // known.
        int availableWidth = layoutPurchaseSelection.getWidth()
            - layoutPurchaseSelection.getPaddingLeft() - layoutPurchaseSelection.getPaddingRight();
        if (availableWidth <= 0) {
            return;
        }

        // Children are counted as tiles only if they contain a purchase button, so other views in
        // the layout add no width.
        int tileCount = 0;
        for (int i = 0; i < layoutPurchaseSelection.getChildCount(); ++i) {
            if (layoutPurchaseSelection.getChildAt(i).findViewById(R.id.imageButtonVIPPurchase) != null) {
                tileCount++;
            }
        }
        if (tileCount == 0) {
            return;
        }

        int tileSize = (int) getResources().getDimension(R.dimen.vip_purchase_button_size);
        int gap = (int) getResources().getDimension(R.dimen.vip_plan_inline_heading_gap);
        int minHeadingWidth = (int) getResources().getDimension(R.dimen.vip_plan_inline_heading_min_width);

        // For example, 1000 px available, 3 tiles of 280 px and a 20 px gap leave 140 px; with a
        // 120 px minimum the heading goes inline.
        int headingMaxWidth = availableWidth - (tileCount * tileSize) - gap;
        boolean canInline = headingMaxWidth >= minHeadingWidth;

        // Cap the inline heading to the width left beside the tiles.
        if (canInline && textViewChoosePlanInline.getMaxWidth() != headingMaxWidth) {
            textViewChoosePlanInline.setMaxWidth(headingMaxWidth);
        }

        int targetInlineVisibility = canInline ? View.VISIBLE : View.GONE;
        // The max width is updated before this check so width changes still apply when the
        // visibility stays the same.
        if (textViewChoosePlanInline.getVisibility() == targetInlineVisibility) {
            // Already arranged correctly; avoid a relayout loop.
            return;
        }

        textViewChoosePlanInline.setVisibility(targetInlineVisibility);
        textViewChoosePlan.setVisibility(canInline ? View.GONE : View.VISIBLE);

        // When stacked under the heading, add a top margin to the tiles.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutPurchaseSelection.getLayoutParams();
        // Changing layout params requests another layout, whose listener call then hits the early
        // return above.
        lp.topMargin = canInline ? 0
            : (int) getResources().getDimension(R.dimen.vip_plan_button_stack_top_margin);
        layoutPurchaseSelection.setLayoutParams(lp);
    }

    // Format currency for purchase options.
    private NumberFormat getCurrencyFormat(String currencyISOCode) {
        // Use the currency code of the first package since all will have the same currency.
        Currency currency = Currency.getInstance(
            offering.getAvailablePackages().get(0).getProduct().getPrice().getCurrencyCode());
        // Uses the device's default locale for symbol placement and separators, with the currency
        // set to the package's currency.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setCurrency(currency);
        // Fraction digits follow the currency, e.g. 2 for USD or 0 for JPY, which also sets the
        // rounding scale used for per-day prices.
        currencyFormat.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        currencyFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return currencyFormat;
    }

    // Map RevenueCat's package types to their number of days so a price per day can be computed
    // and tiles can be savings-compared. Bounded subscription types return a fixed day count and
    // do not consider intro prices or pricing phases. Returns 0 for types whose price per day is
    // unknown (Custom, Unknown, Lifetime).
    private static double getDaysInPeriod(@NonNull Package p) {
        // A day count of 0 makes getPricePerDayMicros return 0, which hides both the per-day text
        // and the savings label.
        switch (p.getPackageType()) {
            case WEEKLY:      return 7;
            case MONTHLY:     return DaysPerMonth;
            case TWO_MONTH:   return DaysPerMonth * 2;
            case THREE_MONTH: return DaysPerMonth * 3;
            case SIX_MONTH:   return DaysPerMonth * 6;
            case ANNUAL:      return DaysPerMonth * 12;
            default:          return 0;
        }
    }

    // Price per day in micro-currency units for a package. Returns 0 if unknown.
    private static long getPricePerDayMicros(@NonNull Package p) {
        // Treating a zero day count as unknown avoids dividing by zero.
        double days = getDaysInPeriod(p);
        if (days == 0) {
            return 0;
        }
        // For a 9.99 monthly plan: 9,990,000 micros / 30.4167 days rounds to 328,438 micros per
        // day.
        return Math.round(p.getProduct().getPrice().getAmountMicros() / days);
    }

    /**
     * Both views must exist in the tile; the check mark is shown only while the button is marked
     * selected.
     */
    private static void setTileSelected(@NonNull View tile, boolean selected) {
        ImageButton imageButton = tile.findViewById(R.id.imageButtonVIPPurchase);
        imageButton.setSelected(selected);
        ImageView check = tile.findViewById(R.id.imageViewSelectionCheck);
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates one tile, binds its click behaviour and labels, and appends it to the selection
     * layout with size params for the style.
     */
    private void addPurchaseButton(LinearLayout layoutPurchaseSelection,
            Package p,
            boolean multipleSelect, boolean selected, boolean isBestValue, boolean isWideStyle,
            long bestPricePerDay) {
        // Passing the parent with attachToRoot false gives the inflated view the parent's
        // layout-param type without adding it yet.
        int layoutId = isWideStyle ? R.layout.vip_purchase_button_wide : R.layout.vip_purchase_button_fixed;
        final ViewGroup buttonLayout = (ViewGroup) getLayoutInflater().inflate(layoutId,
                layoutPurchaseSelection,
                false);

        // Selection mode uses the toggle background, which presumably reflects the selected state
        // set by setTileSelected.
        int tileBgResId = multipleSelect ? R.drawable.store_tile_bg_toggle : R.drawable.store_tile_bg;
        final ImageButton imageButton = buttonLayout.findViewById(R.id.imageButtonVIPPurchase);
        imageButton.setBackgroundResource(tileBgResId);

        // In selection mode the tile only changes the selection; the purchase happens through the
        // Try button.
        if (multipleSelect) {
            setTileSelected(buttonLayout, selected);
            // The package is kept on the button so the click handler and
            // makePurchaseOfSelectedPackage can recover it.
            imageButton.setTag(p);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle all buttons so only the selected button appears selected.
                    for (int i = 0; i < layoutPurchaseSelection.getChildCount(); ++i) {
                        View childLayout = layoutPurchaseSelection.getChildAt(i);
                        ImageButton childImageButton = childLayout.findViewById(R.id.imageButtonVIPPurchase);
                        if (childImageButton != null) {
                            boolean shouldSelect = imageButton == childImageButton;

                            setTileSelected(childLayout, shouldSelect);

                            if (shouldSelect) {
                                Package selectedPackage = (Package)childImageButton.getTag();
                                selectedPackageId = selectedPackage.getIdentifier();
                            }
                        }
                    }
                }
            });
        } else {
            // Without selection mode a tap starts the purchase of this tile's package at once.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makePurchase(p);
                }
            });
        }

        imageButton.setVisibility(View.VISIBLE);

        TextView textViewTitle = buttonLayout.findViewById(R.id.textViewTitle);
        TextView textViewPeriodPrice = buttonLayout.findViewById(R.id.textViewPeriodPrice);
        TextView textViewPerMonth = buttonLayout.findViewById(R.id.textViewPerMonth);

        // The currency format supplies the fraction-digit count used to round the per-day price
        // below.
        NumberFormat currencyFormat = getCurrencyFormat(p.getProduct().getPrice().getCurrencyCode());

        switch (p.getPackageType()) {
            case ANNUAL:
                textViewTitle.setText("Yearly");
                break;
            case SIX_MONTH:
                textViewTitle.setText("6 Months");
                break;
            case THREE_MONTH:
                textViewTitle.setText("Quarterly");
                break;
            case TWO_MONTH:
                textViewTitle.setText("2 Months");
                break;
            case MONTHLY:
                textViewTitle.setText("Monthly");
                break;
            case WEEKLY:
                textViewTitle.setText("Weekly");
                break;
            case LIFETIME:
                textViewTitle.setText("Lifetime");
                break;
            default:
                // Custom or unknown package types fall back to their identifier in upper case.
                textViewTitle.setText(p.getIdentifier().toUpperCase(Locale.US));
                break;
        }

        // The period price uses the store's own formatted string, while the per-day price is
        // formatted here.
        textViewPeriodPrice.setText(p.getProduct().getPrice().getFormatted());

        // Despite the view name, textViewPerMonth shows the price per day.
        long pricePerDay = getPricePerDayMicros(p);
        if (pricePerDay > 0) {
            // 328,438 micros becomes 0.328438, and with 2 fraction digits HALF_EVEN rounds it to
            // 0.33, shown for USD as "($0.33 / day)".
            BigDecimal pricePerDayDecimal = BigDecimal.valueOf(pricePerDay, 6)
                .setScale(currencyFormat.getMaximumFractionDigits(), RoundingMode.HALF_EVEN);
            textViewPerMonth.setText(String.format("(%s / day)", currencyFormat.format(pricePerDayDecimal)));
        } else {
            textViewPerMonth.setText("");
        }

        // Percentage saved versus the plan with the highest price per day. Only shown for plans that are
        // cheaper per day than it, and not on Custom/Unknown/Lifetime plans.
        // The savings-row space stays reserved on every tile, even when no percentage is shown.
        TextView textViewSaveDiscount = buttonLayout.findViewById(R.id.textViewSaveDiscount);
        if (textViewSaveDiscount != null) {
            int savePercent = 0;
            if (pricePerDay > 0 && bestPricePerDay > 0) {
                // Annual 59.99 is 164,356 micros per day; against a monthly 328,438 the ratio is
                // 0.5004, so int(50.04) is 50 and the label reads "Save 50%!". The plan with the
                // highest rate gets ratio 1, giving 0.
                savePercent = 100 - (int)((float)pricePerDay / (float)bestPricePerDay * 100f);
            }
            if (savePercent > 0) {
                textViewSaveDiscount.setText(
                    String.format(Locale.getDefault(), "Save %d%%!", savePercent));
                textViewSaveDiscount.setVisibility(View.VISIBLE);
            } else {
                textViewSaveDiscount.setVisibility(View.INVISIBLE);
            }
        }

        ImageView badge = buttonLayout.findViewById(R.id.imageViewBestValueBadge);
        if (badge != null) {
            // Only layouts that include the badge view show it, and only on the last sorted tile.
            badge.setVisibility(isBestValue ? View.VISIBLE : View.GONE);
        }

        LinearLayout.LayoutParams layoutParams;

        if (isWideStyle) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.vip_plan_button_wide_height));

            // The child count is read before this tile is added, so the stacking margin applies
            // once the layout already holds more than one child.
            if (layoutPurchaseSelection.getChildCount() > 1) {
                layoutParams.topMargin = (int)getResources().getDimension(R.dimen.vip_plan_button_stack_spacing);
            }
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.vip_purchase_button_size),
                (int)getResources().getDimension(R.dimen.store_tile_height));
        }

        // The layout params passed here replace those produced by inflation.
        layoutPurchaseSelection.addView(buttonLayout, layoutParams);
    }

    /**
     * Called from the Try button; it buys the first tile whose button is marked selected and does
     * nothing when none is.
     */
    private void makePurchaseOfSelectedPackage() {
        LinearLayout layoutPurchaseSelection = findViewById(R.id.layoutPurchaseSelection);
        if (layoutPurchaseSelection == null) {
            return;
        }

        for (int i = 0; i < layoutPurchaseSelection.getChildCount(); ++i) {
            ImageButton imageButton = layoutPurchaseSelection.getChildAt(i)
                .findViewById(R.id.imageButtonVIPPurchase);
            // A selected button always has its package tag, since selection exists only in
            // selection mode, where the tag is set.
            if (imageButton != null && imageButton.isSelected()) {
                makePurchase((Package)imageButton.getTag());
                return;
            }
        }
    }

    /**
     * The result arrives through the handler; this activity stays open behind the completion
     * screen after a purchase.
     */
    private void makePurchase(Package p) {
        subscriptionManager.purchasePackage(VIPPurchaseActivity.this, p, new SubscriptionManager.MakePurchaseResponseHandler() {
            @Override
            public void onComplete(boolean madePurchase) {
                // A completion without a purchase, such as a cancelled flow, shows nothing.
                if (madePurchase) {
                    Intent intent = new Intent(VIPPurchaseActivity.this, VIPPurchaseCompletedActivity.class);
                    VIPPurchaseActivity.this.startActivity(intent);
                }
            }

            @Override
            public void onError(PurchasesError error, boolean suppressed) {
                // A pending payment always gets its explanatory dialog, even when the error is
                // flagged as suppressed.
                if (error.getCode() == PurchasesErrorCode.PaymentPendingError) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VIPPurchaseActivity.this);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setMessage("Your purchase is awaiting approval or payment. Your VIP membership will activate automatically once it completes.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do.
                        }
                    });
                    alertDialog.show();
                } else if (!suppressed) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VIPPurchaseActivity.this);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setMessage("There was an error completing your purchase. Please, try again later.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do.
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Setters that let the injected dependencies be replaced, for example by test doubles;
     * appConfig is read only in the constructor.
     */
    public void setAnalytics(Analytics mock) {
        this.analytics = mock;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void setAppConfig(AppConfig mock) {
        appConfig = mock;
    }
}
