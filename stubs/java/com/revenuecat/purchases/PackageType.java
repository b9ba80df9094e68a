// Stand-in for RevenueCat Purchases: the period types of packages, in the order that the callers sort by.
package com.revenuecat.purchases;

public enum PackageType {
    UNKNOWN,
    CUSTOM,
    LIFETIME,
    ANNUAL,
    SIX_MONTH,
    THREE_MONTH,
    TWO_MONTH,
    MONTHLY,
    WEEKLY
}
