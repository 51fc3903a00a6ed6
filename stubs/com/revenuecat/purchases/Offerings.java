// Stand-in for RevenueCat's Offerings (billing stand-in); never made, as getOfferings answers with an error.
package com.revenuecat.purchases;

public abstract class Offerings {
    public abstract Offering getCurrent();
}
