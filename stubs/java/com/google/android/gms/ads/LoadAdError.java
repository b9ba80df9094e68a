// Stand-in for Google AdMob's LoadAdError: the error passed when an ad fails to load (the stand-in
// loads always succeed, so none is made).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    LoadAdError(String message) {
        super(message);
    }
}
