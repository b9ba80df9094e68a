// Stand-in for AppLovin's AppLovinSdkConfiguration: the (empty) configuration passed when the SDK
// has started.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
