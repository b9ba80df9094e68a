// Stand-in for Amazon Publisher Services' MRAIDPolicy: the MRAID policies the game names.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM,
    MOPUB
}
