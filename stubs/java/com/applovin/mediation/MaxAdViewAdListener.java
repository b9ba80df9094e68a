// Stand-in for AppLovin MAX's MaxAdViewAdListener: the events of a MAX banner view.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
