// Stand-in for com.android.billingclient.api.SkuDetailsParams (Play Billing Library 4.x).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    final String skuType;
    final List<String> skus;

    private SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skus = new ArrayList<>();

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /**
         * No checks; the library's build throws IllegalArgumentException when no SKU type was set.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
