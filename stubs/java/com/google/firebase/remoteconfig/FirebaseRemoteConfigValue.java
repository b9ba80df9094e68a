// Stand-in for Firebase Remote Config: a config value, of which the callers read only the source.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final int source;

    FirebaseRemoteConfigValue(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
