// Stand-in for RevenueCat's StoreProduct (billing stand-in); never made, as getOfferings answers with an error.
package com.revenuecat.purchases.models;

public interface StoreProduct {
    Price getPrice();
}
