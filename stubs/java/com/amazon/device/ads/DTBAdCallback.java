// Stand-in for Amazon Publisher Services' DTBAdCallback: told how a bid request went.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
