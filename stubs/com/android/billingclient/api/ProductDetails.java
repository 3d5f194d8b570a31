// Stand-in for the Play Billing library (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }
}
