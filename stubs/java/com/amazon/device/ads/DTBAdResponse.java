// Stand-in for Amazon Publisher Services' DTBAdResponse: a bid response (the stand-in requests
// never succeed, so none is made).
package com.amazon.device.ads;

public interface DTBAdResponse {
    String getMoPubKeywords();
}
