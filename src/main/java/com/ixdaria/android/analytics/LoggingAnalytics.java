/*
 * Writes every Analytics call to the slf4j logger instead of a backend, at error level for errors
 * and debug level for everything else.
 */
package com.ixdaria.android.analytics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingAnalytics implements Analytics {
    private static final Logger logger = LoggerFactory.getLogger("LoggingAnalytics");

    @Override
    public void trackEvent(String name, Map<String, Object> params) {
        // An event named "Error", as produced by FirebaseAnalytics.trackError, is logged at error
        // level like trackError.
        if (name.equals("Error")) {
            logger.error("Analytics.Error: id={}, params={}", name, params);
        } else {
            logger.debug("Analytics.TrackEvent: name={}, params={}", name, params);
        }
    }

    @Override
    public void cacheEvent(String name, Map<String, Object> params) {
        // This only logs; the event is not passed on to trackEvent.
        logger.debug("Analytics.CacheEvent: name={}, params={}", name, params);
    }

    @Override
    public void trackError(String errorId, Map<String, Object> details) {
        logger.error("Analytics.Error: id={}, params={}", errorId, details);
    }

    @Override
    public void trackError(String errorId) {
        // Logs the id alone, without a params field.
        logger.error("Analytics.Error: id={}", errorId);
    }

    @Override
    public void setUserProperty(String name, String value) {
        logger.debug("Analytics.SetUserProperty: name={}, params={}", name, value);
    }
}
