// Stand-in for MoPub's MoPubErrorCode (a discontinued SDK): the reason a load failed (the stand-in
// loads never fail, so it names no reasons).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ;

    public int getIntCode() {
        return ordinal();
    }
}
