// Stand-in for the RevenueCat billing SDK: always unpaid. Customer info holds no entitlement, offerings and
// purchases answer with an error; only a test's own call to setEntitlementActiveForTest makes one active.
// Callbacks are delivered synchronously, on the caller's thread.
package com.revenuecat.purchases;

import android.content.Context;

import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Purchases {
    private static Purchases sharedInstance;
    private static final Map<String, EntitlementInfo> entitlements = new HashMap<>();

    /**
     * Ignored here; RevenueCat sets its SDK log level.
     */
    public static void setLogLevel(LogLevel level) {
    }

    /** Starts unpaid: every configure (each new Application) forgets entitlements a test set. */
    public static void configure(PurchasesConfiguration configuration) {
        entitlements.clear();
        sharedInstance = new Purchases();
    }

    public static Purchases getSharedInstance() {
        // Null before configure here, where RevenueCat throws.
        return sharedInstance;
    }

    /** For tests only: active makes the entitlement active; false removes it again (unpaid). */
    public static void setEntitlementActiveForTest(String id, boolean active) {
        if (active) entitlements.put(id, new EntitlementInfo(true));
        else entitlements.remove(id);
    }

    /** The store is there; what it sells is decided by purchase(). */
    public static void canMakePayments(Context context, List<BillingFeature> features, Callback<Boolean> callback) {
        // Answers true without asking the store, unlike RevenueCat, which checks billing support
        // on the device.
        callback.onReceived(Boolean.TRUE);
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(new HashMap<>(entitlements)));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        getCustomerInfo(callback);
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onError(new PurchasesError("No offerings: billing stand-in"));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        if (entitlements.isEmpty()) callback.onError(new PurchasesError("Purchase not available: billing stand-in"), false);
        else callback.onCompleted(new StoreTransaction(), new CustomerInfo(new HashMap<>(entitlements)));
    }

    /**
     * Ignored; RevenueCat sends the attributes to its backend.
     */
    public void setAttributes(Map<String, String> attributes) {
    }
}
