// Stand-in for RevenueCat Purchases: the offerings, of which the callers use the current one.
package com.revenuecat.purchases;

public class Offerings {

    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
