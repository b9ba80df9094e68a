/*
 * Debug screen that lists test actions and toggles for ads, purchases, achievements and crash
 * reporting, shown as rows in one ListView. onCreate builds a fixed array of debug items, and the
 * same array backs both the adapter and the click handler. The switch rows act through a listener
 * set in the adapter, and the action rows act through the list's item click. The achievement
 * manager, subscription manager and key-value store are requested for injection in the
 * constructor, so they need to be set before the rows that use them are tapped.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.ads.view.ShowAdActivity;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.reveal.RevealMessageOptions;
import com.ixdaria.cardgame.ui.view.debug.ActionDebugItem;
import com.ixdaria.cardgame.ui.view.debug.DebugItem;
import com.ixdaria.cardgame.ui.view.debug.SwitchDebugItem;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each row is an anonymous DebugItem, and its title is the only text the row shows.
 */
public class DebugActivity extends AstarActivity {
    private static final Logger logger = LoggerFactory.getLogger("DebugActivity");

    /**
     * Used only by the "Reset Achievements" row.
     */
    private AchievementManager achievementManager;
    /**
     * Used after a successful test purchase to refresh the purchase state.
     */
    private SubscriptionManager subscriptionManager;
    /**
     * Holds the remove-ads flags that "Reset Remove Ads iAP" clears.
     */
    private AppKeyValueStore appKeyValueStore;

    private ListView listView;

    /**
     * Injection is requested here, before onCreate runs. The public setters at the end of the
     * class are the entry points for these values.
     */
    public DebugActivity() {
        DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
        DependencyInjector.requestInjection(this, SubscriptionManager.class);
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_debug);

        listView = findViewById(R.id.debug_list_view);

        // The order of this array is the on-screen order. The click handler indexes it by list
        // position, so items must not be reordered apart from the adapter.
        DebugItem[] debugItems = new DebugItem[] {
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Ad Tester v2";
                }

                @Override
                public void onActivate() {
                    startActivity(new Intent(getApplicationContext(), ShowAdActivity.class));
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "AdMob Ad Inspector";
                }

                @Override
                public void onActivate() {
                    // Opens the ad SDK's inspector over this activity. The listener runs when the
                    // inspector closes and gets a null error on a normal close.
                    MobileAds.openAdInspector(DebugActivity.this, new OnAdInspectorClosedListener() {
                        @Override
                        public void onAdInspectorClosed(AdInspectorError error) {
                            logger.debug("AdMob ad inspector closed: {}", error);

                            // A dialog is shown only when closing reported an error. A null error
                            // is only logged.
                            if (error != null) {
                                AlertDialog alertDialog = new AlertDialog.Builder(DebugActivity.this).create();
                                alertDialog.setTitle("Error");
                                alertDialog.setMessage(error.getMessage());
                                // The OK handler is empty because an AlertDialog button dismisses
                                // the dialog on its own.
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    });
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Max Mediation Debugger";
                }

                @Override
                public void onActivate() {
                    // Opens the mediation debugger of the SDK instance tied to this activity.
                    AppLovinSdk.getInstance(DebugActivity.this).showMediationDebugger();
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Purchase Remove Ads iAP";
                }

                @Override
                public void onActivate() {
                    DebugActivity.this.purchaseRemoveAds();
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Reset Remove Ads iAP";
                }

                @Override
                public void onActivate() {
                    DebugActivity.this.resetRemoveAds();
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Test Reveal Message View";
                }

                @Override
                public void onActivate() {
                    DebugActivity.this.testRevealMessageView();
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Force Crash";
                }

                // Throws from the click handler on the main thread, so nothing here catches it and
                // the app stops.
                @Override
                public void onActivate() {
                    throw new RuntimeException("ManualCrashTest");
                }
            },
            new ActionDebugItem() {
                @Override
                public String getTitle() {
                    return "Reset Achievements";
                }

                @Override
                public void onActivate() {
                    achievementManager.resetAllAchievements();
                }
            },
            new SwitchDebugItem() {
                @Override
                public String getTitle() {
                    return "Applovin Verbose Logging";
                }

                // Reads the live SDK setting each time the row is drawn, so the switch shows the
                // current state rather than a stored copy.
                @Override
                public boolean isEnabled() {
                    return AppLovinSdk.getInstance(DebugActivity.this).getSettings().isVerboseLoggingEnabled();
                }

                // Writes the new switch state straight into the SDK settings, and nothing else
                // records it.
                @Override
                public void onChanged(boolean selected) {
                    AppLovinSdk.getInstance(DebugActivity.this).getSettings().setVerboseLogging(selected);
                }
            }
        };

        listView.setAdapter(new DebugArrayAdapter(this, debugItems));
        // Only action items respond to a row tap. Switch items change only through their own
        // switch, wired in DebugArrayAdapter.getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                DebugItem item = debugItems[position];
                if (item instanceof ActionDebugItem) {
                    ((ActionDebugItem) item).onActivate();
                }
            }
        });
    }

    /**
     * Shows a sample earned-achievement reveal using the shared managers. It builds an Elite
     * achievement with the key "trickster" and runs it through the same display delegate and
     * reveal manager that real achievements use.
     */
    private void testRevealMessageView() {
        RevealMessageManager revealMessageManager = (RevealMessageManager)DependencyInjector.getObjectWithGlobalId("RevealMessageManager");
        AchievementDisplayDelegate achievementDisplayDelegate = (AchievementDisplayDelegate)DependencyInjector.getObjectWithGlobalId("AchievementDisplayDelegate");
        // The main activity is only the context of the achievement's image view.
        Context mainActivity = (Context)DependencyInjector.getObjectWithGlobalId("MainActivity");
        Sound sound = new Sound(R.raw.achievement);

        Achievement achievement = new Achievement();
        achievement.setType(AchievementType.Elite);
        achievement.setKey("trickster");

        // The delegate turns the achievement key into the title text that the reveal message
        // shows.
        String didEarnAchievementText = achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey());
        View achievementView = achievementDisplayDelegate.createAchievementImageView(achievement, mainActivity, null, true);

        RevealMessageOptions options = new RevealMessageOptions();
        // The view width comes from the achievement's type and level, so the custom view is sized
        // as a real notification would be.
        options.setCustomViewWidth(achievementDisplayDelegate.imageWidthForNotification(achievement.getType(), achievement.getLevel()));
        options.setAnimationLength(1000);
        options.setLingerTime(1500);
        // 0.7f places the message's vertical center at 70% of the relative height, below the
        // middle.
        options.setMessageYCenterPositionRelative(0.7f);
        options.setCustomSound(sound);

        revealMessageManager.showMessage(didEarnAchievementText, achievementView, options, null);
    }

    /**
     * Runs a real store purchase of the remove-ads product named by the remove_ads_sku string
     * resource.
     */
    private void purchaseRemoveAds() {
        String removeAdsSku = getResources().getString(R.string.remove_ads_sku);

        Purchases.getSharedInstance().getNonSubscriptionSkus(Arrays.asList(removeAdsSku), new GetStoreProductsCallback() {
            @Override
            public void onReceived(List<StoreProduct> list) {
                // An empty result means the store has no product for that SKU, so the error is
                // only logged and no purchase starts.
                if (list.size() == 0) {
                    DebugActivity.logger.error("No store product for sku");
                } else {
                    // Buys the first product returned. Only one SKU was requested, so at most that
                    // one is expected.
                    Purchases.getSharedInstance().purchaseProduct(DebugActivity.this, list.get(0), new PurchaseCallback() {
                        @Override
                        public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                            // After a completed purchase, restoring purchases with a null argument
                            // refreshes the subscription manager's view of what is owned.
                            subscriptionManager.restorePurchases(null);
                        }

                        @Override
                        public void onError(PurchasesError purchasesError, boolean b) {
                            DebugActivity.logger.error("Error making purchase {}", purchasesError);
                        }
                    });
                }
            }

            @Override
            public void onError(PurchasesError purchasesError) {
                DebugActivity.logger.error("Error getting skus {}", purchasesError);
            }
        });
    }

    /**
     * Undoes the remove-ads state in two steps. The permanent flag is set back to false, and the
     * key holding the temporary removal's end date is deleted.
     */
    private void resetRemoveAds() {
        appKeyValueStore.setBoolean("AdvertisingRemovedKey", false);
        appKeyValueStore.removeKey("ASTemporaryRemoveAdsEndDate");
    }

    /**
     * Any menu item, including the action bar's up button, closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }

    /**
     * Adapter over the fixed debug item array that draws each row with a title and an optional
     * switch.
     */
    private class DebugArrayAdapter extends ArrayAdapter<DebugItem> {
        public DebugArrayAdapter(Context context, DebugItem[] values) {
            super(context, R.layout.debug_list_item, values);
        }

        /**
         * Position serves as the id because the array never changes while the screen is open,
         * which is what lets hasStableIds return true.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so no switch
            // listener from an earlier row can carry over.
            final DebugItem item = getItem(position);
            LayoutInflater inflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.debug_list_item, parent, false);

            TextView textView = rowView.findViewById(R.id.debug_text);
            textView.setText(item.getTitle());

            Switch switchView = rowView.findViewById(R.id.debug_switch);
            // INVISIBLE rather than GONE keeps the switch's space, so titles stay aligned on rows
            // with and without a switch.
            switchView.setVisibility(View.INVISIBLE);

            if (item instanceof SwitchDebugItem) {
                switchView.setVisibility(View.VISIBLE);
                // The checked state is set before the listener is attached, so setting it does not
                // call onChanged.
                switchView.setChecked(((SwitchDebugItem) item).isEnabled());
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((SwitchDebugItem) item).onChanged(isChecked);
                    }
                });
            }


            return rowView;
        }
    }

    /**
     * Injection entry point for the field used by the "Reset Achievements" row.
     */
    public void setAchievementManager(AchievementManager achievementManager) {
        this.achievementManager = achievementManager;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
