// Stand-in for AppLovin MAX's MaxAd: the placeholder ad that the stand-in views and interstitials
// load; it earns nothing and names no creative, waterfall or placement.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;

    private final MaxAdFormat format;

    /**
     * Made by the stand-in ad views and interstitials.
     */
    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getNetworkName() {
        return "Stand-in";
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getRevenue() {
        return 0.0;
    }

    public String getCreativeId() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    public String getNetworkPlacement() {
        return null;
    }
}
