/*
 * Fans each Analytics call out to every backend added through addAnalytics, in the order they were
 * added, so callers can hold one Analytics that reaches all of them. With none added, every call
 * does nothing.
 */
package com.ixdaria.android.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DelegatingAnalytics implements Analytics {
    private List<Analytics> analytics = new ArrayList<Analytics>();

    @Override
    public void trackEvent(String name, Map<String, Object> params) {
        // Each delegate receives the same name and params objects, not a copy.
        for (Analytics a : analytics) {
            a.trackEvent(name, params);
        }
    }

    @Override
    public void cacheEvent(String name, Map<String, Object> params) {
        for (Analytics a : analytics) {
            a.cacheEvent(name, params);
        }
    }

    @Override
    public void trackError(String errorId, Map<String, Object> details) {
        for (Analytics a : analytics) {
            a.trackError(errorId, details);
        }
    }

    @Override
    public void trackError(String errorId) {
        for (Analytics a : analytics) {
            a.trackError(errorId);
        }
    }

    /**
     * There is no duplicate check: a backend added twice receives each call twice.
     */
    public void addAnalytics(Analytics a) {
        analytics.add(a);
    }

    @Override
    public void setUserProperty(String name, String value) {
        for (Analytics a : analytics) {
            a.setUserProperty(name, value);
        }
    }
}
