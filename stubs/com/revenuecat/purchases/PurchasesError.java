// Stand-in for RevenueCat's PurchasesError (billing stand-in).
package com.revenuecat.purchases;

/**
 * Only a message here; RevenueCat's error also carries a code.
 */
public class PurchasesError {
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
