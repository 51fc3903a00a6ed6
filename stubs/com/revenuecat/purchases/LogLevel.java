// Stand-in for RevenueCat's LogLevel (billing stand-in).
package com.revenuecat.purchases;

public enum LogLevel {
    /**
     * Only DEBUG here; RevenueCat also has VERBOSE, INFO, WARN and ERROR.
     */
    DEBUG
}
