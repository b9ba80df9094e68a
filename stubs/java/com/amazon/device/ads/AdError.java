// Stand-in for Amazon Publisher Services' AdError: why a bid request failed.
package com.amazon.device.ads;

public class AdError {
    private final ErrorCode code;

    AdError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    public enum ErrorCode {
        NO_FILL
    }
}
