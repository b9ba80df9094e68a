// Stand-in for Amazon Publisher Services' DTBAdSize: an ad slot (banner, interstitial or video)
// with its slot id; publisher settings are accepted and not used.
package com.amazon.device.ads;

import org.json.JSONObject;

public class DTBAdSize {
    private final int width;

    private final int height;

    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public void setPubSettings(JSONObject pubSettings) {
    }

    @Override
    public String toString() {
        return "DTBAdSize(" + width + "x" + height + ", " + slotUUID + ")";
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(9999, 9999, slotUUID);
        }
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int playerWidth, int playerHeight, String slotUUID) {
            super(playerWidth, playerHeight, slotUUID);
        }
    }
}
