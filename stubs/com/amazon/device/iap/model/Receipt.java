package com.amazon.device.iap.model;

/** Stand-in for the Amazon Appstore IAP SDK: the receipt of an entitlement. */
public final class Receipt {
    private final String sku;

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        // Fixed; the SDK reports each receipt's real type.
        return ProductType.ENTITLED;
    }
}
