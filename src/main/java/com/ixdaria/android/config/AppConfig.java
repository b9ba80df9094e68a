/*
 * Holds app settings from a downloaded JSON dictionary and, when enabled, lets Firebase Remote
 * Config values override them. refresh downloads configUrl, replaces the whole inherited map under
 * its lock, then optionally runs a Firebase fetch-and-activate before recording the update time,
 * setting the status flags, posting AppConfigDidUpdateNotification and calling the handler.
 * refreshIfNeeded skips the download while the last update is younger than the
 * AppConfigRefreshSeconds setting. The typed getters return a Firebase value only when its source
 * is remote and otherwise fall back to the map, versioned keys and defaults from Config.
 */
package com.ixdaria.android.config;

import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.galroren.exception.ExceptionHandler;

import java.util.Map;

public class AppConfig extends Config {
    private static final String AppConfigRefreshSecondsKey = "AppConfigRefreshSeconds";
    private static final String AppConfigFirebaseRemoteConfigEnabledKey = "AppConfigFirebaseRemoteConfigEnabled";

    private String configUrl;
    /**
     * Milliseconds since the epoch of the last successful refresh; 0 means none yet, which
     * timeSinceLastUpdatedMillis maps to Long.MAX_VALUE.
     */
    private long lastUpdated;
    private boolean initialRefreshCompleted;
    private boolean initialized;
    private NetworkUtils networkUtils;
    private ExceptionHandler exceptionHandler;
    protected NotificationCenter notificationCenter;

    public AppConfig(String configUrl) {
        this.configUrl = configUrl;

        DependencyInjector.registerObject(this, "AppConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");

        this.lastUpdated = 0L;
        this.initialized = false;
        this.initialRefreshCompleted = false;

        // Defaults: refresh at most hourly and Firebase overrides on; both can be replaced by the
        // downloaded map, and the refresh interval also by a remote Firebase value.
        this.registerDefaultValue(AppConfigRefreshSecondsKey, 3600);
        this.registerDefaultValue(AppConfigFirebaseRemoteConfigEnabledKey, true);

        // Firebase reuses its cached values if a fetch is requested within an hour of the last
        // one, independent of AppConfigRefreshSeconds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
    }

    public void refresh() {
        this.refresh(new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean success) {

            }
        });
    }

    public void refresh(final SuccessCompletionHandler handler) {
        this.networkUtils.downloadJsonDictionaryFromUrl(this.configUrl, new NetworkUtils.JsonCompletionHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                logger.trace("Refreshing AppConfig...");

                // Clear and refill happen under the configMap lock that Config's lookups also
                // take, so a reader sees the old or the new map, not a mix; values added with
                // registerDebugValue or loaded by TestAppConfigUtils are dropped here.
                synchronized (configMap) {
                    configMap.clear();

                    configMap.putAll(response);
                }

                Runnable onRefreshCompletedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        lastUpdated = System.currentTimeMillis();
                        initialized = configMap != null;
                        initialRefreshCompleted = true;

                        notificationCenter.postNotification("AppConfigDidUpdateNotification", AppConfig.this, null);

                        if (handler != null) {
                            handler.onCompleted(true);
                        }
                    }
                };

                // The Firebase completion listener runs whether the fetch succeeded or not, so the
                // refresh still reports success after a failed Firebase fetch.
                if (isFirebaseRemoteConfigEnabled()) {
                    FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            onRefreshCompletedRunnable.run();
                        }
                    });
                } else {
                    onRefreshCompletedRunnable.run();
                }
            }

            @Override
            public void onFailure(String responseOrMessage, Throwable throwable) {
                // On failure lastUpdated keeps its old value, so refreshIfNeeded tries again on
                // its next call; initialRefreshCompleted still becomes true, so
                // isInitialRefreshCompleted reports a finished first attempt even though nothing
                // loaded.
                logger.error("Failed downloading config {}", responseOrMessage);

                initialRefreshCompleted = true;

                notificationCenter.postNotification("AppConfigDidFailToUpdateNotification", AppConfig.this, null);

                if (handler != null) {
                    handler.onCompleted(false);
                }
            }
        });
    }

    public void refreshIfNeeded(SuccessCompletionHandler handler) {
        // Example: with the default 3600 and an update 1,200,000 ms ago, 1200 < 3600 so the
        // handler gets true at once without a download; before any update the elapsed time is
        // Long.MAX_VALUE and a refresh always runs.
        if (this.timeSinceLastUpdatedMillis() / 1000 < this.getInteger(AppConfigRefreshSecondsKey)) {
            if (handler != null) {
                handler.onCompleted(true);
            }

            return;
        }

        this.refresh(handler);
    }

    protected long timeSinceLastUpdatedMillis() {
        if (this.lastUpdated != 0) {
            return System.currentTimeMillis() - this.lastUpdated;
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Reads through super.getBoolean because this class's getBoolean calls this method and would
     * otherwise recurse; the flag itself is therefore never taken from Firebase.
     */
    protected boolean isFirebaseRemoteConfigEnabled() {
        return super.getBoolean(AppConfigFirebaseRemoteConfigEnabledKey);
    }

    @Override
    public boolean getBoolean(String key) {
        if (this.isFirebaseRemoteConfigEnabled()) {
            FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(key);

            // Only values fetched from the server count; Firebase default or static values fall
            // through to the downloaded map.
            if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return FirebaseRemoteConfig.getInstance().getBoolean(key);
            }
        }

        return super.getBoolean(key);
    }

    @Override
    public float getFloat(String key) {
        if (this.isFirebaseRemoteConfigEnabled()) {
            FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(key);

            if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return (float)FirebaseRemoteConfig.getInstance().getDouble(key);
            }
        }

        return super.getFloat(key);
    }

    @Override
    public int getInteger(String key) {
        if (this.isFirebaseRemoteConfigEnabled()) {
            FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(key);

            if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                // The long from Firebase is narrowed to int, so values outside the int range wrap.
                return (int)FirebaseRemoteConfig.getInstance().getLong(key);
            }
        }

        return super.getInteger(key);
    }

    @Override
    public String getString(String key) {
        if (this.isFirebaseRemoteConfigEnabled()) {
            FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(key);

            if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return FirebaseRemoteConfig.getInstance().getString(key);
            }
        }

        return super.getString(key);
    }

    @Override
    public boolean hasKey(String key) {
        // A key is present if the map, a versioned key or a default has it, or if Firebase holds a
        // remote value for it.
        if (super.hasKey(key)) {
            return true;
        }

        if (this.isFirebaseRemoteConfigEnabled()) {
            FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(key);

            if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return true;
            }
        }

        return false;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isInitialRefreshCompleted() {
        return this.initialRefreshCompleted;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }
}
