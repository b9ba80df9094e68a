// Stand-in for the AppsFlyer SDK (attribution): the conversion-data listener; the callers pass none, and the stand-in has no conversion data.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
