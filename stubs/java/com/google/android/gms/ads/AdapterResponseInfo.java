// Stand-in for Google AdMob's AdapterResponseInfo: one adapter's part of a mediation response.
package com.google.android.gms.ads;

import android.os.Bundle;

public interface AdapterResponseInfo {
    String getAdapterClassName();

    AdError getAdError();

    Bundle getCredentials();
}
