// Stand-in for RevenueCat's BillingFeature (billing stand-in).
package com.revenuecat.purchases.models;

public enum BillingFeature {
    /**
     * Only SUBSCRIPTIONS here; RevenueCat lists further billing features.
     */
    SUBSCRIPTIONS
}
