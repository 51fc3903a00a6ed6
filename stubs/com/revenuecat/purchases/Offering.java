// Stand-in for RevenueCat's Offering (billing stand-in); never made.
package com.revenuecat.purchases;

public abstract class Offering {
    public abstract Package getMonthly();

    public abstract Package getAnnual();
}
