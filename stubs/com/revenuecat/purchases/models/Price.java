// Stand-in for RevenueCat's Price (billing stand-in); never made.
package com.revenuecat.purchases.models;

public abstract class Price {
    public abstract String getFormatted();

    public abstract String getCurrencyCode();

    public abstract long getAmountMicros();
}
