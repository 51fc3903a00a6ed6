// Stand-in for RevenueCat's AmazonConfiguration (billing stand-in); holds nothing.
package com.revenuecat.purchases.amazon;

import android.content.Context;

import com.revenuecat.purchases.PurchasesConfiguration;

public class AmazonConfiguration extends PurchasesConfiguration {
    public static class Builder extends PurchasesConfiguration.Builder {
        public Builder(Context context, String apiKey) {
            super(context, apiKey);
        }

        @Override
        public AmazonConfiguration build() {
            // Holds nothing, so unlike RevenueCat's AmazonConfiguration it selects no Amazon
            // store.
            return new AmazonConfiguration();
        }
    }
}
