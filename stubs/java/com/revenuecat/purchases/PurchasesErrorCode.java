// Stand-in for RevenueCat Purchases: the error codes that the stand-in hands out or the callers test for.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    StoreProblemError(2),
    PurchaseNotAllowedError(3),
    PaymentPendingError(20);

    private final int code;

    PurchasesErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
