package com.ixdaria.android.ads.providers.networks;

import com.applovin.mediation.MaxAd;

import java.util.HashMap;
import java.util.Map;

public class MaxUtils {
    /**
     * Builds a dictionary containing the most relevant properties from the specified ad.
     * @param ad AppLovin ad object, non-null.
     * @return Dictionary.
     */
    public static Map<String, Object> buildNetworkData(MaxAd ad) {
        // Properties that are null, including a waterfall without a name, are left out instead of
        // being stored as null values. Revenue is always present.
        Map<String, Object> networkData = new HashMap();

        if (ad.getCreativeId() != null) {
            networkData.put("creativeId", ad.getCreativeId());
        }
        if (ad.getWaterfall() != null && ad.getWaterfall().getName() != null) {
            networkData.put("waterfall", ad.getWaterfall().getName());
        }
        if (ad.getNetworkPlacement() != null) {
            networkData.put("networkPlacement", ad.getNetworkPlacement());
        }

        networkData.put("revenue", ad.getRevenue());

        return networkData;
    }
}
