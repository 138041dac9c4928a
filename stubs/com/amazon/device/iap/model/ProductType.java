package com.amazon.device.iap.model;

/** Stand-in for the Amazon Appstore IAP SDK: the kind of a product; the stand-in sells entitlements. */
public enum ProductType {
    /**
     * Only ENTITLED here; the SDK also has CONSUMABLE and SUBSCRIPTION.
     */
    ENTITLED
}
