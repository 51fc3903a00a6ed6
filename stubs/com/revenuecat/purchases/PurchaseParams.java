// Stand-in for RevenueCat's PurchaseParams (billing stand-in).
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {
    public static class Builder {
        /**
         * Both arguments are dropped here; RevenueCat's builder keeps them for the purchase.
         */
        public Builder(Activity activity, StoreProduct product) {
        }

        public PurchaseParams build() {
            return new PurchaseParams();
        }
    }
}
