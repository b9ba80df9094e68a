// Stand-in for the AppsFlyer SDK (attribution): hears whether the start request succeeded.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {

    void onSuccess();

    void onError(int code, String description);
}
