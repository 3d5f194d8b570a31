// Stand-in for the Play Billing library (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
