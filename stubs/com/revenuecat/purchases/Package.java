// Stand-in for RevenueCat's Package (billing stand-in); never made.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public abstract class Package {
    public abstract StoreProduct getProduct();
}
