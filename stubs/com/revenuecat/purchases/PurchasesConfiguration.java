// Stand-in for RevenueCat's PurchasesConfiguration (billing stand-in); holds nothing.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    public static class Builder {
        /**
         * Context and key are dropped here; RevenueCat's builder keeps them.
         */
        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
