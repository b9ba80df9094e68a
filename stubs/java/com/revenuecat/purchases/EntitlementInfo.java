// Stand-in for RevenueCat Purchases: one entitlement; the unpaid stand-in grants none.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {

    private final Date expirationDate;

    EntitlementInfo(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Active until its expiration date; one without an expiration date (a lifetime purchase) stays
     * active.
     */
    public boolean isActive() {
        return (expirationDate == null) || expirationDate.after(new Date());
    }
}
