// Stand-in for Google AdMob's ResponseInfo: what a mediation response would describe (the stand-in
// ads have none, so they return no ResponseInfo).
package com.google.android.gms.ads;

import java.util.List;

public interface ResponseInfo {
    String getResponseId();

    String getMediationAdapterClassName();

    List<AdapterResponseInfo> getAdapterResponses();
}
