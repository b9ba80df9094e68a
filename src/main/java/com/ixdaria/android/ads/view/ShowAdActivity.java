/*
 * A debug screen that lists test ad formats, SDK version info and a few developer actions, and
 * shows the chosen ad in place. onCreate builds the row list from config plus fixed extra rows,
 * sizes the banner slot to the screen, and binds the list to AdTypeArrayAdapter. Tapping a row
 * calls showAd, which tears down any current banner and builds a new provider for the row's
 * provider and format. The activity is its own delegate: banner load failures raise an alert, and
 * a loaded fullscreen ad is shown at once through the provider that showAd stored.
 */
package com.ixdaria.android.ads.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinSdk;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobFullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxFullscreenAdProvider;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.galroren.json.JsonArray;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShowAdActivity extends AstarActivity implements BannerAdRequestDelegate, BannerAdDelegate, FullscreenAdRequestDelegate, FullscreenAdDelegate {

    /**
     * One list row: a test ad entry, or a pseudo-row whose providerName is "Separator", "Info" or
     * "Action", with formatName holding the label. adUnitId is null for pseudo-rows and for ads
     * that use the provider's default unit.
     */
    private static class AdType {
        public String providerName;
        public String formatName;
        public String adUnitId;

        public AdType(String providerName, String formatName, String adUnitId) {
            this.providerName = providerName;
            this.formatName = formatName;
            this.adUnitId = adUnitId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(providerName).append(" - ").append(formatName).append(" - ");
            if (adUnitId != null) {
                // Shows only the last four characters of the unit id; Math.max keeps shorter ids
                // whole. For example, provider "admob", format "banner" and id "unit-1234" give
                // "admob - banner - test 1234", while id "xy" gives "test xy".
                sb.append("test ").append(adUnitId.substring(Math.max(0, adUnitId.length() - 4)));
            } else {
                sb.append("default");
            }
            return sb.toString();
        }
    }

    private BannerAdProvider bannerAdProvider;
    private View bannerAdView;
    private FullscreenAdProvider fullscreenAdProvider;

    private FrameLayout bannerAdViewContainer;

    private List<AdType> adTypeList;
    private AppConfig appConfig;

    private int bannerWidth;
    private int bannerHeight;

    public ShowAdActivity() {
        // Asks for appConfig to be filled in; setupAdTypeList dereferences it, so it must be set
        // before onCreate runs.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
    }

    private void setupAdTypeList() {
        // The bundled JSON list is registered as the default, so getObject returns it unless the
        // config holds another value under the same key.
        String json = RawResourceReader.readTextFileFromRawResource(this, R.raw.default_show_ad_type_list);
        JsonArray jsonArray = new JsonArray(json);

        appConfig.registerDefaultValue("ShowAdTypeList", jsonArray.toList());

        List<Map<String, Object>> adTypeConfig = (List<Map<String, Object>>) appConfig.getObject("ShowAdTypeList");
        this.adTypeList = new ArrayList<>();
        // Each config entry must be a map with string values under "ProviderName", "FormatName"
        // and "AdUnitId"; a missing AdUnitId gives null, which means the provider's default unit.
        for (Map<String, Object> map : adTypeConfig) {
            AdType adType = new AdType((String) map.get("ProviderName"), (String) map.get("FormatName"), (String) map.get("AdUnitId"));
            this.adTypeList.add(adType);
        }

        // The extra rows are appended in this order after the config rows, so the list reads: ads,
        // SDK info, Firebase actions, then the Amazon action, each group after a separator.
        setupSDKInfo();

        setupFirebaseConvenienceMethods();

        setupRandomUtilityStuff();
    }

    private void setupFirebaseConvenienceMethods() {
        adTypeList.add(new AdType("Separator", null, null));
        // These labels are also the keys the adapter matches with startsWith to pick each button's
        // behaviour, so changing their wording changes which action is wired up.
        adTypeList.add(new AdType("Action", "Firebase Auth Token (For A/B Testing Experiments)", null));
        adTypeList.add(new AdType("Action", "Firebase Installation ID (For Remote Config)", null));
        adTypeList.add(new AdType("Action", "Force Firebase Config Refresh", null));
    }

    private void setupSDKInfo() {
        adTypeList.add(new AdType("Separator", null, null));

        adTypeList.add(new AdType("Info", "Ad Provider: " + appConfig.getString("AdProvider"), null));
        adTypeList.add(new AdType("Info", "IronSource AdQuality: " + "7.20.6", null));

        // Only the AdMob lookup is guarded: a Throwable there just leaves out that one row, while
        // the other version lookups are not wrapped.
        try {
            adTypeList.add(new AdType("Info", "AdMob: " + MobileAds.getVersion().toString(), null));
        } catch (Throwable t) {
            // the AdMob version lookup may fail; the entry is skipped then
        }
        adTypeList.add(new AdType("Info", "IronSource: " + IronSourceUtils.getSDKVersion(), null));
        adTypeList.add(new AdType("Info", "Unity: " + UnityAds.getVersion(), null));
        adTypeList.add(new AdType("Info", "AppLovin Max: " + AppLovinSdk.VERSION, null));
    }

    private void setupRandomUtilityStuff() {
        adTypeList.add(new AdType("Separator", null, null));
        adTypeList.add(new AdType("Action", "Amazon Test Mode", null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_show_ad);

        // Must run before the adapter is created, because the adapter copies adTypeList into its
        // array when it is constructed.
        setupAdTypeList();

        this.bannerAdViewContainer = (FrameLayout) findViewById(R.id.banner_ad_view_container);

        // Uses a 728x90 dp leaderboard when the screen fits it, otherwise a 320x50 dp banner. The
        // dp sizes are turned into pixels here and reused in showAd, so the container and the ad
        // view share the same size.
        if (AdManagementUtil.screenCanAccommodate728x90()) {
            bannerWidth = (int) AndroidUtils.convertDpToPixel(728);
            bannerHeight = (int) AndroidUtils.convertDpToPixel(90);
        } else {
            bannerWidth = (int) AndroidUtils.convertDpToPixel(320);
            bannerHeight = (int) AndroidUtils.convertDpToPixel(50);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(bannerWidth, bannerHeight);
        bannerAdViewContainer.setLayoutParams(layoutParams);

        final ListView adTypeListView = (ListView)findViewById(R.id.ad_type_list_view);

        adTypeListView.setAdapter(new AdTypeArrayAdapter(this));

        adTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions line up with adTypeList because the adapter was built from the same
                // list in the same order. Tapping an Info, Separator or Action row still calls
                // showAd, which removes any current banner and then shows nothing.
                AdType adType = adTypeList.get(position);

                showAd(adType);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops refreshing and releases the banner so the provider does no more work after the
        // activity is gone.
        if (bannerAdProvider != null && bannerAdView != null) {
            bannerAdProvider.pauseAdRefreshes();
            bannerAdProvider.onAdDisposed(bannerAdView);
            bannerAdProvider = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the action bar's up button, closes the screen.
        finish();
        return true;
    }

    private void showAd(AdType adType) {

        // Only one banner lives in the container: the old view is removed and its provider paused
        // and disposed before a new one is made.
        if (bannerAdProvider != null && bannerAdView != null) {
            bannerAdViewContainer.removeAllViews();
            bannerAdProvider.pauseAdRefreshes();
            bannerAdProvider.onAdDisposed(bannerAdView);
            bannerAdProvider = null;
        }

        // Clearing this means a fullscreen ad from an earlier request that loads late is not
        // shown, because onFullscreenAdLoaded checks the field for null.
        fullscreenAdProvider = null;
        if ("banner".equals(adType.formatName)) {
            // Only "admob" and "max" are handled; any other provider name for a banner or
            // fullscreen row throws and ends the activity.
            if (adType.providerName.equals("admob")) {
                bannerAdProvider = new AdMobBannerAdProvider(this, this);
            } else if (adType.providerName.equals("max")) {
                bannerAdProvider = new MaxBannerAdProvider(this, this);
            } else {
                throw new RuntimeException("Unrecognized ad provider: " + adType.providerName);
            }

            BannerAdConfiguration bannerAdConfiguration = new BannerAdConfiguration();
            if (adType.adUnitId != null) {
                // A test unit id goes in as the "TestAdUnitId" debug property; without it the
                // provider chooses its own unit.
                bannerAdConfiguration.getDebugProperties().put("TestAdUnitId", adType.adUnitId);
            }

            bannerAdView = bannerAdProvider.buildAndStartAutorefreshingAdView(this, bannerAdConfiguration);

            bannerAdViewContainer.addView(bannerAdView, new FrameLayout.LayoutParams(bannerWidth, bannerHeight));

            // Refreshes are resumed only after the view is attached to the container.
            bannerAdProvider.resumeAdRefreshes();
        } else if ("fullscreen".equals(adType.formatName)) {
            if (adType.providerName.equals("admob")) {
                fullscreenAdProvider = new AdMobFullscreenAdProvider(this, this);
            } else if (adType.providerName.equals("max")) {
                fullscreenAdProvider = new MaxFullscreenAdProvider(this, this);
            } else {
                throw new RuntimeException("Unrecognized ad provider: " + adType.providerName);
            }

            FullscreenAdConfiguration fullscreenAdConfiguration = new FullscreenAdConfiguration();

            if (adType.adUnitId != null) {
                fullscreenAdConfiguration.getDebugProperties().put("TestAdUnitId", adType.adUnitId);
            }

            // Only requests the ad; it is shown later from onFullscreenAdLoaded, or an alert
            // appears from onFullscreenAdFailedToLoad.
            fullscreenAdProvider.requestFullscreenAd(fullscreenAdConfiguration, this);
        }
    }

    /**
     * Renders each row by its providerName: plain text for Info, a blank spacer for Separator,
     * text plus a button for Action, and the AdType label for ads.
     */
    private class AdTypeArrayAdapter extends ArrayAdapter<AdType> {

        public AdTypeArrayAdapter(Context context) {
            super(context, R.layout.ad_type_list_item, adTypeList.toArray(new AdType[0]));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and inflates a new row on every call, so a row changed for one
            // type (visible button, separator sizing) is never reused for another.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.ad_type_list_item, parent, false);

            AdType adType = getItem(position);

            if (adType.providerName.equals("Info")) {
                TextView adTypeTextView = (TextView) rowView.findViewById(R.id.ad_type_text);
                adTypeTextView.setText(adType.formatName);

            } else if (adType.providerName.equals("Separator")) {
                TextView adTypeTextView = (TextView) rowView.findViewById(R.id.ad_type_text);
                adTypeTextView.setText("");

                // The separator resizes the text view's parent, which the cast requires to be a
                // LinearLayout, to 10x40 pixels with weight 10.
                LinearLayout parentLayout = (LinearLayout)adTypeTextView.getParent();

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 40, 10.0f);

                parentLayout.setLayoutParams(params);
            } else if (adType.providerName.equals("Action")) {
                TextView adTypeTextView = (TextView) rowView.findViewById(R.id.ad_type_text);
                adTypeTextView.setText(adType.formatName);

                Button actionButton = (Button) rowView.findViewById(R.id.ad_type_action_button);
                actionButton.setVisibility(View.VISIBLE);

                // Buttons are chosen by label prefix; an Action row whose label matches none of
                // the prefixes gets a visible button with no listener.
                if (adType.formatName.startsWith("Force Firebase Config")) {
                    actionButton.setText("Fetch");
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A zero minimum fetch interval lets this fetch go to the server
                            // instead of being throttled by the cached values, and
                            // fetchAndActivate then applies what it gets.
                            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                                    .setMinimumFetchIntervalInSeconds(0)
                                    .build();

                            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
                            FirebaseRemoteConfig.getInstance().fetchAndActivate();
                        }
                    });
                } else if (adType.formatName.startsWith("Firebase Auth Token")) {
                    actionButton.setText("Copy");
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getToken(true) forces a fresh token instead of the cached one. If
                            // the task fails, nothing is copied and the user gets no message.
                            FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                                @Override
                                public void onComplete(Task<InstallationTokenResult> task) {
                                    if (!task.isSuccessful()) {
                                        return;
                                    }
                                    String authToken = task.getResult().getToken();

                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Firebase Auth Token", authToken);
                                    clipboard.setPrimaryClip(clip);
                                }
                            });
                        }
                    });
                } else if (adType.formatName.startsWith("Firebase Installation ID")) {
                    actionButton.setText("Copy");
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        return;
                                    }
                                    // The installation ID is put on the clipboard as plain text; a
                                    // failed task copies nothing.
                                    String id = task.getResult().toString();

                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Firebase Installation ID", id);
                                    clipboard.setPrimaryClip(clip);
                                }
                            });
                        }
                    });
                } else if (adType.formatName.startsWith("Amazon Test Mode")) {
                    actionButton.setText("Activate");
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Turns on logging and test mode in the Amazon ad SDK; nothing here
                            // turns them back off.
                            AdRegistration.enableLogging(true);
                            AdRegistration.enableTesting(true);
                        }
                    });
                }

            } else {
                TextView adTypeTextView = (TextView) rowView.findViewById(R.id.ad_type_text);
                adTypeTextView.setText(adType.toString());
            }

            return rowView;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; hasStableIds can return true because the adapter's array is
            // fixed when it is constructed.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    @Override
    public void onBannerAdLoaded() {
    }

    @Override
    public void onBannerAdFailedToLoad() {
        // The OK button's listener does nothing, so pressing it only dismisses the alert.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Error");
        ad.setMessage("Banner ad failed to load");
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }

    @Override
    public void bannerAdFinished() {
    }

    @Override
    public void bannerAdWillBecomeActive() {
    }

    @Override
    public void onFullscreenAdLoaded() {
        // Shows the loaded ad at once through the provider stored by showAd; if showAd has since
        // cleared the field, the ad is not shown.
        if (fullscreenAdProvider != null) {
            fullscreenAdProvider.showFullscreenAd(this);
        }
    }

    @Override
    public void onFullscreenAdFailedToLoad() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Error");
        ad.setMessage("Fullscreen ad failed to load");
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }

    @Override
    public void fullscreenAdWillShow() {
    }

    @Override
    public void fullscreenAdWasDismissed() {
    }

    /**
     * Receives the AppConfig that setupAdTypeList reads; it has to be called before onCreate.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
