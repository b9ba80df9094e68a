// Stand-in for Google AdMob's AdInspectorError: the error passed when the ad inspector closes.
package com.google.android.gms.ads;

public class AdInspectorError extends AdError {
    AdInspectorError(String message) {
        super(message);
    }
}
