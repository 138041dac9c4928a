package com.amazon.device.iap.model;

import java.util.Map;

/** Stand-in for the Amazon Appstore IAP SDK: the answer to a product data request. */
public final class ProductDataResponse {
    /**
     * Lacks the SDK's NOT_SUPPORTED status.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Map<String, Product> products;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products) {
        this.status = status;
        this.products = products;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return products;
    }
}
