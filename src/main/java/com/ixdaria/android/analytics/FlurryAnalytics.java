package com.ixdaria.android.analytics;

import android.app.Activity;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationObserver;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalytics implements Analytics {
    private NotificationCenter notificationCenter;
    private String apiKey;

    public FlurryAnalytics() {
        // The observer is registered on the next statement, so the injector must have set
        // notificationCenter through setNotificationCenter before this call returns.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        apiKey = AndroidUtils.getAppMetadata().getString("FlurryApiKey");
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                Activity activity = (Activity)notification.getObject();
                cacheEvent("SessionStarted", new HashMap<String, Object>() {{
                    // Memory classes are sent as strings because prepareParams drops numbers whose
                    // keys lack a "_ms" or "_sec" suffix.
                    put("DeviceMemoryClass", Integer.toString(AndroidUtils.getActivityManager().getMemoryClass()));
                    put("DeviceLargeMemoryClass", Integer.toString(AndroidUtils.getActivityManager().getLargeMemoryClass()));
                }});
            }
        }, "ActivityDidStartNotification");
    }

    /**
     * Post an event.
     *
     * @param eventName Name of the event
     * @param params    Event parameters
     */
    @Override
    public void trackEvent(String eventName, Map<String, Object> params) {
        FlurryAgent.logEvent(eventName, prepareParams(params));
    }

    /**
     * Post an event.
     *
     * @param eventName Name of the event
     * @param params    Event parameters
     */
    @Override
    public void cacheEvent(String eventName, Map<String, Object> params) {
        // This logs immediately, exactly as trackEvent does.
        FlurryAgent.logEvent(eventName, prepareParams(params));    }

    /**
     * Report an error.
     *
     * @param errorId Error ID.
     * @param params  Error parameters.
     */
    @Override
    public void trackError(String errorId, Map<String, Object> params) {
        // Copying into a new map leaves the caller's map unchanged and accepts null params.
        Map<String, Object> errorParams = new HashMap<>();
        if (params != null) {
            errorParams.putAll(params);
        }
        // This is put after putAll, so it replaces any "ErrorId" entry the caller supplied.
        errorParams.put("ErrorId", errorId);

        trackEvent("Error", errorParams);
    }

    /**
     * Report an error.
     *
     * @param errorId Error ID.
     */
    @Override
    public void trackError(String errorId) {
        trackError(errorId, null);
    }

    /**
     * Set user property.
     *
     * @param name Property name.
     * @param value Property value.
     */
    @Override
    public void setUserProperty(String name, String value) {
        FlurryAgent.UserProperties.set(name, value);
    }

    // Keeps string values; numeric values with a "_ms" or "_sec" key suffix are bucketed
    // into ranges and stored under the key without the suffix. Other values are dropped.
    private Map<String,String> prepareParams(Map<String, Object> params) {
        // Null params produce an empty map rather than null.
        if (params == null) {
            return new HashMap<>();
        }

        HashMap<String,String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values fail both instanceof checks and are dropped.
            if (entry.getValue() instanceof String) {
                result.put(entry.getKey(), (String) entry.getValue());
            }
            else if (entry.getValue() instanceof Number) {
                if (entry.getKey().endsWith("_ms")) {
                    long l = ((Number) entry.getValue()).longValue();
                    // The bucket width is 100 up to 1000 ms, 250 up to 10000 ms, and 2500 above.
                    // For example, "load_ms"=3200 is stored under "load" with width 250.
                    result.put(entry.getKey().substring(0, entry.getKey().length() - 3), AndroidUtils.groupingForValue(l, l > 10000 ? 2500 : l > 1000 ? 250 : 100));
                }
                else if (entry.getKey().endsWith("_sec")) {
                    long l = ((Number) entry.getValue()).longValue();
                    // The bucket width is 15 up to 120 s, 60 up to 1200 s, and 600 above. For
                    // example, "wait_sec"=300 is stored under "wait" with width 60.
                    result.put(entry.getKey().substring(0, entry.getKey().length() - 4), AndroidUtils.groupingForValue(l, l > 1200 ? 600 : l > 120 ? 60 : 15));
                }
            }
        }

        return result;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
