/*
 * Defines the calls the app makes to report events, errors and user properties to analytics
 * backends.
 */
package com.ixdaria.android.analytics;

import java.util.Map;

public interface Analytics {
    void trackEvent(String name, Map<String, Object> params);
    void cacheEvent(String name, Map<String, Object> params);
    void trackError(String errorId, Map<String, Object> details);
    void trackError(String errorId);
    void setUserProperty(String name, String value);
}
