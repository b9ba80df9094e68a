/*
 * Tracks the user's country and region by downloading them once after launch, and answers state
 * and European Economic Area questions. The constructor gets its collaborators through
 * DependencyInjector, computes a locale-based EEA flag, and subscribes to
 * AppConfigDidUpdateNotification; the first such notification unsubscribes and schedules
 * updateGeoLocation. A successful download stores both values in the key-value store and then
 * refreshes analytics user properties, which read them back through getCountryCode and getRegion.
 * State checks use the stored values, while the EEA check uses only the device locale.
 */
package com.ixdaria.android.location;

import android.content.Context;

import com.ixdaria.android.AndroidDebugConstants;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.notification.AndroidNotifications;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.SupportUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A class used to track user geolocation (country code and region) and to answer whether the
 * user is in certain US states or in the European Economic Area.
 */
public class GeoLocationService {

    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private AppKeyValueStore keyValueStore;
    private Context context;
    private NetworkUtils networkUtils;

    /**
     * Keys under which the downloaded country code and region are stored, so the getters return
     * the last stored values until a new download replaces them.
     */
    private static final String GeoLocationCountryCodeKey = "GeoLocationCountryCodeKey";
    private static final String GeoLocationRegionKey = "GeoLocationRegionKey";
    /**
     * Two-letter codes matched case-sensitively against the locale country in the constructor, so
     * "de" would not match "DE".
     */
    private static final String[] EuropeanEconomicAreaCountryCodes = new String[]{
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT",
            "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB"};

    /**
     * Computed once in the constructor; a later locale change does not update it.
     */
    private boolean localeInEuropeanEconomicArea;

    public GeoLocationService() {
        // The locale lookup below dereferences context, so these calls must have set the fields by
        // the time they return.
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");

        // Determine if the user's locale-defined country is within the European Economic Area.
        String currentCountry = context.getResources().getConfiguration().locale.getCountry();
        // Example: a locale country of "DE" gives true, while "US" or an empty string gives false.
        localeInEuropeanEconomicArea = currentCountry != null && Arrays.asList(EuropeanEconomicAreaCountryCodes).contains(currentCountry);

        // Update geolocation once the app config has been updated after launch.
        notificationCenter.addObserver(this, "appConfigUpdatedAfterLaunch", AndroidNotifications.AppConfigDidUpdateNotification);

        DependencyInjector.registerObject(this);
    }

    /**
     * Invoked through the selector name "appConfigUpdatedAfterLaunch" registered in the
     * constructor, so renaming it breaks delivery. It removes itself first, so only the first
     * config update triggers a download, which is then scheduled on the main looper after a delay
     * value of 5.
     */
    public void appConfigUpdatedAfterLaunch(Notification notification) {
        notificationCenter.removeObserver(this, AndroidNotifications.AppConfigDidUpdateNotification);
        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
            @Override
            public void run() {
                updateGeoLocation();
            }
        }, 5f);
    }

    /**
     * Downloads geolocation information from the geolocation URL and stores it in the key-value store.
     */
    private void updateGeoLocation() {
        String url = SupportUtils.getGeoLocationUrl();
        networkUtils.downloadJsonDictionaryFromUrl(url, new NetworkUtils.JsonCompletionHandler() {
            @Override
            public void onSuccess(Map<String, Object> jsonDictionary) {
                Object countryCode = jsonDictionary.get("countryCode");
                Object region = jsonDictionary.get("region");
                // Both fields must be strings; otherwise an error event is tracked, the previously
                // stored values stay unchanged and user properties are not refreshed.
                if (countryCode == null || region == null || !(countryCode instanceof String) || !(region instanceof String)) {
                    Map<String, Object> errorFields = new HashMap<>();
                    errorFields.put("Source", "ASGeoLocationService");
                    errorFields.put("Type", "UpdateGeoLocationUnexpectedVals");
                    errorFields.put("ErrorId", "bdka913sw");
                    analytics.trackEvent("Error", errorFields);
                    return;
                } else {
                    // Both values are stored before the user properties are refreshed, because
                    // updateGeoLocationUserProperties reads them back from the store.
                    keyValueStore.setString(GeoLocationCountryCodeKey, (String) countryCode);
                    keyValueStore.setString(GeoLocationRegionKey, (String) region);
                    updateGeoLocationUserProperties();
                }
            }

            @Override
            public void onFailure(String error, Throwable exception) {
                // Failure is reported twice: as a tracked error string and as an Error event whose
                // description is the exception message, or empty when there is none.
                analytics.trackError("GeoLocationService/UpdateGeoLocationFailed");
                Map<String, Object> errorFields = new HashMap<>();
                errorFields.put("Source", "GeoLocationService");
                errorFields.put("Type", "UpdateGeoLocationFailed");
                errorFields.put("ErrorId", "ncil2osa");
                errorFields.put("ErrorDescription", exception == null || exception.getMessage() == null ? "" : exception.getMessage());
                analytics.trackEvent("Error", errorFields);
            }
        });
    }

    /**
     * Updates analytics user properties related to geolocation and the restricted states opt-out.
     */
    private void updateGeoLocationUserProperties() {
        // Each property is sent as the string "true" or "false". The opt-out properties are true
        // only when the user opted out and is also in the matching state set, so an opted-out user
        // elsewhere reports false.
        analytics.setUserProperty("CaliforniaUser", Boolean.toString(isStateUser("CA")));
        analytics.setUserProperty("CCPAOptOut", Boolean.toString((AndroidUtils.isRestrictedStateOptOutUser() && isStateUser("CA"))));
        analytics.setUserProperty("RestrictedStateUser", Boolean.toString(isRestrictedStateUser()));
        analytics.setUserProperty("RestrictedStateOptOut", Boolean.toString((AndroidUtils.isRestrictedStateOptOutUser() && isRestrictedStateUser())));
        analytics.setUserProperty("GDPRUser", Boolean.toString(isEuropeanEconomicAreaUser()));
    }

    /**
     * @return true if the user's region is one of the restricted set (California, Colorado, Connecticut, Virginia)
     */
    public boolean isRestrictedStateUser() {
        return isStateUser("CA", "CT", "VA", "CO");
    }

    public boolean isStateUser(String... regionCodes) {
        String locationRegion = getRegion();
        String locationCountryCode = getCountryCode();
        // True only for country "US" with a region in regionCodes; the getters return "-" instead
        // of null when nothing is stored, so before any download this is false. Example: US with
        // region "VA" makes isRestrictedStateUser true but isStateUser("CA") false. An empty
        // regionCodes always gives false.
        return (locationCountryCode != null && locationRegion != null && locationCountryCode.equals("US") && Arrays.stream(regionCodes).anyMatch(s -> locationRegion.equals(s)));
    }

    /**
     * @return true if the user's locale country is within the European Economic Area.
     */
    public boolean isEuropeanEconomicAreaUser() {
        // The EuropeUser debug flag forces true; otherwise the answer comes from the locale flag,
        // not from the downloaded country code.
        if (AndroidDebugConstants.EuropeUser) {
            return true;
        }
        return localeInEuropeanEconomicArea;
    }

    public String getCountryCode() {
        // Debug flags are checked in order, so EuropeUser ("FR", "IDF") wins over CaliforniaUser
        // ("US", "CA") when both are set; getRegion applies the same order.
        if (AndroidDebugConstants.EuropeUser) {
            return "FR";
        }
        if (AndroidDebugConstants.CaliforniaUser) {
            return "US";
        }
        String code = keyValueStore.getString(GeoLocationCountryCodeKey);
        // Falls back to "-" when nothing is stored, which matches no country or region in the
        // checks.
        return code == null ? "-" : code;
    }

    public String getRegion() {
        if (AndroidDebugConstants.EuropeUser) {
            return "IDF";
        }
        if (AndroidDebugConstants.CaliforniaUser) {
            return "CA";
        }
        String region = keyValueStore.getString(GeoLocationRegionKey);
        return region == null ? "-" : region;
    }

    /**
     * The getters and checks read keyValueStore at call time, so replacing it changes where later
     * lookups read.
     */
    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }
}
