// Stand-in for Google AdMob's AdapterStatus: one mediation adapter's initialisation state (the
// stand-in has no adapters).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    State getInitializationState();

    int getLatency();

    enum State {
        NOT_READY,
        READY
    }
}
