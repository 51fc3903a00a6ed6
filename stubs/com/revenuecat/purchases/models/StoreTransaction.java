// Stand-in for RevenueCat's StoreTransaction (billing stand-in).
package com.revenuecat.purchases.models;

/**
 * Empty here; RevenueCat's transaction carries order and product details.
 */
public class StoreTransaction {
}
