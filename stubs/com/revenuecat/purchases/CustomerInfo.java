// Stand-in for RevenueCat's CustomerInfo (billing stand-in): the entitlements by id.
package com.revenuecat.purchases;

import java.util.Map;

public class CustomerInfo {
    private final Map<String, EntitlementInfo> entitlements;

    CustomerInfo(Map<String, EntitlementInfo> entitlements) {
        this.entitlements = entitlements;
    }

    /**
     * A plain Map here; RevenueCat returns an EntitlementInfos object.
     */
    public Map<String, EntitlementInfo> getEntitlements() {
        return entitlements;
    }
}
