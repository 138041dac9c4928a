package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for the Amazon Appstore IAP SDK: the user's purchase history, in one page. */
public final class PurchaseUpdatesResponse {
    /**
     * Lacks the SDK's NOT_SUPPORTED status.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    /** The stand-in answers every purchase in one page. */
    public boolean hasMore() {
        return false;
    }
}
