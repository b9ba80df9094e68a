// Stand-in for ironSource AdQuality's ISAdQualityConfig: carries the init listener; the user id is
// accepted and not used.
package com.ironsource.adqualitysdk.sdk;

/**
 * The builder keeps only the init listener, and a listener that was never set stays null.
 */
public class ISAdQualityConfig {
    private final ISAdQualityInitListener adQualityInitListener;

    private ISAdQualityConfig(ISAdQualityInitListener adQualityInitListener) {
        this.adQualityInitListener = adQualityInitListener;
    }

    ISAdQualityInitListener getAdQualityInitListener() {
        return adQualityInitListener;
    }

    public static class Builder {
        private ISAdQualityInitListener adQualityInitListener;

        public Builder() {
        }

        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setAdQualityInitListener(ISAdQualityInitListener value) {
            adQualityInitListener = value;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(adQualityInitListener);
        }
    }
}
