/*
 * Static helpers that read app and device facts through a process-wide Context, build config and
 * content URLs from them, convert display units, and answer privacy and feature checks. setContext
 * must run before nearly every method, because package info, resources, system services and Play
 * Services lookups all go through CONTEXT; only isDebugBuild copes with it being unset, by
 * returning false. Several methods also fetch collaborators from DependencyInjector by global id
 * or class (key-value store, API client, geolocation, analytics, subscriptions), so those must be
 * registered first. Mutable static state is the context, the cached debug flag, the per-process
 * app UUID and the last window insets.
 */
package com.ixdaria.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.api.ApiType;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.app.Version;
import com.galroren.util.RandomUtil;
import com.galroren.util.Tuple;
import com.galroren.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AndroidUtils {
    /**
     * Key under which a device UUID is kept in the KeyValueStore; getDeviceUuid reads it.
     */
    @Deprecated
    public static final String DeviceUuidKey = "DeviceUuidKey";
    private static final String ClientConfigBaseUrl = "https://config-v2.appconfig.example/client-configs";

    private static final String BrokenDeviceUuid = "a25a41f9-0b4e-352b-927c-d72d7b8def93";

    /**
     * Set by setContext, which AstarApplication calls with the application context in onCreate;
     * every lookup below dereferences it.
     */
    private static Context CONTEXT;
    /**
     * Filled lazily by isDebugBuild from the app's BuildConfig.DEBUG; null means it has not been
     * read yet.
     */
    private static Boolean DebugBuild;

    /**
     * Boolean flag in the KeyValueStore that isRestrictedStateOptOutUser reads, defaulting to
     * false when absent.
     */
    public static final String CCPAOptOutKey = "CCPAOptOutKey";

    /**
     * Starts as the consumed insets, which are all zero, so getSafeArea covers the whole screen
     * until setWindowInsets supplies real ones.
     */
    private static WindowInsets windowInsets = WindowInsets.CONSUMED;

    /**
     * Reads the meta-data bundle from the manifest's application entry; any failure is rethrown as
     * an unchecked RuntimeException.
     */
    public static Bundle getAppMetadata() {
        try {
            PackageInfo packageInfo = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), PackageManager.GET_META_DATA);

            return packageInfo.applicationInfo.metaData;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Wraps the manifest versionName in a Version; failures are rethrown unchecked.
     */
    public static Version getAppVersion() {
        try {
            PackageInfo packageInfo = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0);

            return new Version(packageInfo.versionName);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static String getAppVersionLong() {
        // Joins name and code, e.g. a Version printing as 2.3.1 with code 45 gives "2.3.1 - 45".
        return String.format("%s - %s", AndroidUtils.getAppVersion().toString(), Integer.toString(AndroidUtils.getAppVersionCode()));
    }

    public static String getResourceString(int resId) {
        return CONTEXT.getResources().getString(resId);
    }

    /**
     * The package name serves as the app's unique id.
     */
    public static String getAppUniqueId() {
        return CONTEXT.getPackageName();
    }

    /**
     * With no stored UUID it returns the Android ID alone; otherwise it returns the stored UUID
     * with the Android ID appended directly, with no separator. The method holds the class lock
     * while it reads the store.
     */
    public static synchronized String getDeviceUuid() {
        AppKeyValueStore kvs = DependencyInjector.getObjectWithGlobalId("KeyValueStore");

        String androidId = android.provider.Settings.Secure.getString(CONTEXT.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        String uuidString = kvs.getString(DeviceUuidKey);

        // without a stored UUID the plain Android ID is used
        if (uuidString == null) {
            return androidId;
        }

        if (uuidString == null) {
            uuidString = RandomUtil.randomUuid(new SecureRandom()).toString();

            kvs.setString(DeviceUuidKey, uuidString);
        }

        uuidString += androidId;

        return uuidString;
    }

    /**
     * A random UUID made on the first call and kept only in memory, so each process start gets a
     * new one, unlike the stored device UUID.
     */
    private static String AppUuid = null;
    public static synchronized String getAppUuid() {
        if(AppUuid == null) {
            AppUuid = RandomUtil.randomUuid(new SecureRandom()).toString();
        }
        return AppUuid;
    }

    /**
     * Guards against a null Build.MODEL so callers always get a non-null string.
     */
    public static String getDeviceType() {
        if(Build.MODEL == null) {
            return "Unknown";
        }
        return Build.MODEL;
    }

    public static String getClientConfigUrl(String filename) {
        return getClientConfigUrl("android", filename);
    }

    /**
     * Picks one of three layouts. Debug builds put the lowercased debug environment name from
     * resources in the path. Versions containing a "b" anywhere count as beta and put the version
     * in the path. Everything else is production. Every form ends with os, file name and an
     * appversion query. For example, release version 1.4 of package com.example.hearts asking for
     * config.json yields base/production/hearts/android/config.json?appversion=1.4.
     */
    public static String getClientConfigUrl(String os, String filename) {
        try {
            if (AndroidUtils.isDebugBuild()) {
                return String.format("%s/debug/%s/%s/%s/%s?appversion=%s",
                        ClientConfigBaseUrl,
                        AndroidUtils.getResourceString(R.string.debug_environment_name).toLowerCase(Locale.US),
                        AndroidUtils.getAppGroupName(),
                        os,
                        filename,
                        AndroidUtils.getAppVersion().toString());
            } else {
                String version = AndroidUtils.getAppVersion().toString();
                if (version.contains("b")) {
                    return String.format("%s/beta/%s/%s/%s/%s?appversion=%s",
                            ClientConfigBaseUrl,
                            AndroidUtils.getAppGroupName(),
                            version,
                            os,
                            filename,
                            AndroidUtils.getAppVersion().toString());
                } else {
                    return String.format("%s/production/%s/%s/%s?appversion=%s",
                            ClientConfigBaseUrl,
                            AndroidUtils.getAppGroupName(),
                            os,
                            filename,
                            AndroidUtils.getAppVersion().toString());
                }
            }
        } catch(Throwable t) {
            // Any failure, such as a missing resource or package, surfaces unchecked.
            throw new RuntimeException(t);
        }
    }

    public static String getClientConfigUrl() {
        return getClientConfigUrl("config.json");
    }

    public static String getClientMenuMessageConfigUrl() {
        return getClientConfigUrl("menuScreenMessageData.json");
    }

    public static String getAppName() {
        return AndroidUtils.getResourceString(R.string.app_name);
    }
    
    /**
     * Takes the last dot-separated segment of the package name, e.g. com.example.spades gives
     * spades; a name without dots returns itself.
     */
    public static String getAppGroupName() {
        String packageName = CONTEXT.getPackageName();
        String[] split = packageName.split("\\.");

        return split[split.length - 1];
    }

    /**
     * Three known groups map to fixed display names; any other is only capitalized, e.g. "gin"
     * becomes "Gin".
     */
    public static String getAppDisplayNameForAppGroupName(String appGroupName) {
        String name;
        if(appGroupName.equals("euchre")) {
            name = "Euchre 3D";
        } else if(appGroupName.equals("hearts")) {
            name = "Hearts+";
        } else if(appGroupName.equals("spades")) {
            name = "Spades+";
        } else {
            name = StringUtils.capitalize(appGroupName);
        }

        return name;
    }

    public static String getOSVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }


    /**
     * Metrics of the default display as the window manager reports them, which can leave out
     * system decorations, unlike getRealScreenSize.
     */
    public static DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) CONTEXT.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    public static Point getRealScreenSize() {
        WindowManager wm = (WindowManager) CONTEXT.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point p = new Point();

        // getRealSize reports the full physical size, including system bars.
        display.getRealSize(p);

         return p;
    }

    public static Rect getSafeArea() {
        Point p = getRealScreenSize();
        WindowInsets windowInsets = getWindowInsets();
        // Insets are subtracted from the real size, e.g. 1080x2400 with top 80 and bottom 48 gives
        // Rect(0, 80, 1080, 2352).
        Rect safeArea = new Rect(windowInsets.getSystemWindowInsetLeft(),windowInsets.getSystemWindowInsetTop(),p.x - windowInsets.getSystemWindowInsetRight(),p.y - windowInsets.getSystemWindowInsetBottom());
        return safeArea;
    }


    public static ActivityManager getActivityManager() {
        return (ActivityManager) CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static Tuple<Integer,Integer> getImageResourceSize(int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so even
        // large images are cheap to measure.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(CONTEXT.getResources(), resourceId, options);

        int height = options.outHeight;
        int width = options.outWidth;

        // Returned as (width, height).
        return new Tuple<>(width, height);
    }

    /**
     * Builds the support API's getStaticContent URL, with query parameters naming the request
     * type, platform, app group, package, version and device UUID. An ApiClient must be registered
     * under "ApiClient" first.
     */
    public static String getContentUrl(String requestType) {
        String supportUrl = DependencyInjector.<ApiClient>getObjectWithGlobalId("ApiClient").getApiBaseUrl(ApiType.Support);

        HashMap<String,String> urlParameters = new HashMap<>();

        urlParameters.put("requestType", requestType);
        urlParameters.put("appPlatform", "android");
        urlParameters.put("appGroupName", AndroidUtils.getAppGroupName());
        urlParameters.put("appUniqueId", AndroidUtils.getAppUniqueId());
        urlParameters.put("appVersion", AndroidUtils.getAppVersion().toString());
        urlParameters.put("deviceUniqueId", AndroidUtils.getDeviceUuid());

        supportUrl = String.format("%s/getStaticContent?%s", supportUrl, UrlUtil.buildParameterString(urlParameters));

        return supportUrl;
    }

    public static String getHelpContentUrl() {
        return  AndroidUtils.getContentUrl("help2");
    }

    /**
     * Integer division floors positive values into buckets, e.g. value 37 with size 10 gives
     * "30-40" and 40 gives "40-50". Division truncates toward zero, so -3 gives "0-10", and a
     * groupSize of 0 throws ArithmeticException.
     */
    public static String groupingForValue(long value, int groupSize) {
        long lowerRange = value / groupSize * groupSize;
        long upperRange = lowerRange + groupSize;

        return String.format(Locale.US, "%d-%d", lowerRange, upperRange);
    }

    public static byte[] bitmapToByteArray(Bitmap b) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, outputStream);

        return outputStream.toByteArray();
    }

    public static int getAppVersionCode() {
        try {
            PackageInfo packageInfo = CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    // (0.0 - 1.0, 0.0 - 1.0, 0.0 - 1.0, 0.0 - 1.0) -> ARGB color
    public static int colorFromNormalizedArgb(double a, double r, double g, double b) {
        // Each channel is scaled to 0-255 and truncated, e.g. 0.5 becomes 127, not 128.
        return Color.argb((int)(a * 255.0), (int)(r * 255.0), (int)(g * 255.0), (int)(b * 255.0));
    }

    public static float convertDpToPixel(double dp)
    {
        Resources resources = CONTEXT.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over the 160 dpi baseline gives the scale, e.g. 10 dp at 480 dpi is 30 px.
        float px = (float) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * The same conversion as convertDpToPixel.
     */
    public static float dpToPx(float dp) {
        return convertDpToPixel(dp);
    }

    public static float convertPixelsToDp(float px){
        Resources resources = CONTEXT.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel, e.g. 30 px at 480 dpi is 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static float aspectRatio() {
        // The float cast avoids integer division, e.g. 1080x2400 gives 0.45.
        return (float) getDisplayMetrics().widthPixels / getDisplayMetrics().heightPixels;
    }

    /**
     * Must run before any method here that touches CONTEXT.
     */
    public static void setContext(Context context) {
        CONTEXT = context;
    }


    public static boolean isGooglePlayServicesSupported() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CONTEXT);

        // Treats a device that needs a Play Services update as supported;
        // isGooglePlayServicesAvailable accepts SUCCESS only.
        return status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /**
     * Reads the public static DEBUG field of the BuildConfig class in the package named after the
     * app, by reflection, and caches the result. A null field value counts as debug. While no
     * context is set it returns false without caching.
     */
    public static boolean isDebugBuild() {
        if(CONTEXT == null) { return false; }

        if (DebugBuild == null) {
            try {
                Class<?> clazz = Class.forName(CONTEXT.getPackageName() + ".BuildConfig");
                Field field = clazz.getField("DEBUG");
                DebugBuild = (Boolean)field.get(null);
                if (DebugBuild == null) {
                    DebugBuild = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return DebugBuild;
    }

    public static boolean isGooglePlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CONTEXT);

        return status == ConnectionResult.SUCCESS;
    }
    public static boolean isUserInEEA() {
        GeoLocationService geoService = DependencyInjector.getObjectWithClass(GeoLocationService.class);
        return geoService.isEuropeanEconomicAreaUser();
    }

    /**
     * GDPR status is taken to be exactly EEA membership.
     */
    public static boolean isGDPRUser() {
        return isUserInEEA();
    }

    public static boolean isRestrictedStateOptOutUser() {
        GeoLocationService geoService = DependencyInjector.getObjectWithClass(GeoLocationService.class);
        AppKeyValueStore kvs = DependencyInjector.<AppKeyValueStore>getObjectWithGlobalId("KeyValueStore");
        // Both conditions must hold, so a restricted-state user who never stored the opt-out flag
        // is not treated as opted out.
        return (geoService.isRestrictedStateUser() && kvs.getBoolean(CCPAOptOutKey, false));
    }

    public static boolean allowsPersonalizedAds() {
        // Personalized ads only when the user is neither in the EEA nor an opted-out
        // restricted-state user.
        return !isGDPRUser() && !isRestrictedStateOptOutUser();
    }

    /**
     * Heuristic over build properties in three stages, each tried only if the earlier ones found
     * nothing: fingerprint, model and manufacturer substrings, then a generic brand and device
     * together, then the product name.
     */
    public static boolean isRunningOnEmulator() {
        boolean result = Build.FINGERPRINT.startsWith("generic");

        if (!result) {
            // fingerprint information, most unique data to differentiate a device
            result |= Build.FINGERPRINT.startsWith("unknown");
            // product name
            result |= Build.MODEL.contains("google_sdk");
            // product information
            result |= Build.MODEL.contains("Emulator");
            // product information
            result |= Build.MODEL.contains("Android SDK built for x86");
            // manufacturer name
            result |= Build.MANUFACTURER.contains("Genymotion");
        }

        if (!result) {
            result = Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
        }

        if(!result) {
            result |= "google_sdk".equals(Build.PRODUCT);
        }

        return result;
    }

    /**
     * Scans the installed application list and compares package names case-insensitively; on newer
     * Android versions the list omits packages that aren't visible to this app.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = CONTEXT.getPackageManager();
        List<ApplicationInfo> l = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : l) {
            if (ai.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always posted, even from the main thread, so the runnable runs after the caller returns.
     */
    public static void runOnMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnMainLooperAfterDelay(Runnable delayedRunnable, float delaySec) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Seconds become milliseconds by truncation, e.g. 1.5 gives 1500. A delay of 0 defers the
        // runnable to a later main-loop pass, which is how other classes here post work to the
        // main thread.
        long msDelay = (long)(delaySec * 1000);
        handler.postDelayed( delayedRunnable, msDelay);
    }

    /**
     * Stores the latest insets for getSafeArea; nothing here observes the window, so callers must
     * push updates.
     */
    public static void setWindowInsets(WindowInsets windowInsets) { AndroidUtils.windowInsets = windowInsets; }

    public static WindowInsets getWindowInsets() {return AndroidUtils.windowInsets;}

    /**
     * Records a lost renderer in two places: an analytics event carrying the WebView name, whether
     * the renderer crashed and its priority at exit, and a non-fatal exception in Crashlytics.
     * Analytics must be registered under "Analytics".
     */
    public static void trackAnalyticsForOnRenderProcessGone(String webViewName, RenderProcessGoneDetail renderProcessGoneDetail) {
        Analytics analytics = DependencyInjector.getObjectWithGlobalId("Analytics");
        analytics.trackEvent("OnRenderProcessGone", new HashMap<String, Object>() {
            {
                put("WebViewName", webViewName);
                put("RendererDidCrash", renderProcessGoneDetail.didCrash());
                put("RendererPriority", renderProcessGoneDetail.rendererPriorityAtExit());
            }
        });
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Render Process Gone for WebView: " + webViewName));
    }

    public static boolean isCrashlyticsActive() {return true;}

    /**
     * True with an active VIP subscription, or when AndroidDebugConstants.VIPUser pretends one.
     * False while the SubscriptionManager doesn't exist yet.
     */
    public static boolean isVIPUser() {
        if (AndroidDebugConstants.VIPUser) {
            return true;
        }

        SubscriptionManager subscriptionManager = DependencyInjector.getObjectWithClass(SubscriptionManager.class);
        return (subscriptionManager != null) && subscriptionManager.hasActiveVIPSubscription();
    }

}
