// Stand-in for AppLovin MAX's MaxAdWaterfallInfo: the mediation waterfall an ad came from (the
// stand-in ads have none).
package com.applovin.mediation;

public interface MaxAdWaterfallInfo {
    String getName();
}
