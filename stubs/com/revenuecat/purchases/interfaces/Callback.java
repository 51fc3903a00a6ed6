// Stand-in for RevenueCat's Callback (billing stand-in).
package com.revenuecat.purchases.interfaces;

public interface Callback<T> {
    void onReceived(T result);
}
