// Stand-in for Unity Ads' UnityAds: the SDK version.
package com.unity3d.ads;

public class UnityAds {
    private UnityAds() {
    }

    public static String getVersion() {
        return "0.0-stand-in";
    }
}
