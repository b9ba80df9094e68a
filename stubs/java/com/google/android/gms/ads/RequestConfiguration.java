// Stand-in for Google AdMob's RequestConfiguration: an empty global request configuration.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder() {
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
