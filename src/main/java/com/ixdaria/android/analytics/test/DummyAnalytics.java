/*
 * Implements Analytics with every method body empty, so cached events, tracked events, errors and
 * user properties are all discarded and nothing is recorded.
 */
package com.ixdaria.android.analytics.test;

import com.ixdaria.android.analytics.Analytics;

import java.util.Map;

public class DummyAnalytics implements Analytics {
    @Override
    public void cacheEvent(String key, Map<String, Object> data) {

    }

    @Override
    public void trackEvent(String key, Map<String, Object> data) {
    }

    @Override
    public void trackError(String key) {
    }

    @Override
    public void trackError(String key, Map<String, Object> data) {
    }

    @Override
    public void setUserProperty(String key, String value) {

    }
}
