// Stand-in for Google Play services advertising id (ads-identifier): a fixed answer with limit-ad-tracking on.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {

        private Info() {
        }

        /**
         * There is no advertising id here (the id would be all zeros), and tracking is limited.
         */
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
