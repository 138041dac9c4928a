package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon Appstore IAP SDK's service (a billing service, not rebuilt here). It
 * answers from its own state, later, on the main thread: the catalogue its caller lists, the SKUs
 * owned, and whether purchases are paid. Unpaid by default; only a test's own call to
 * {@link #setPaying(boolean)} lets a purchase be paid.
 */
public final class PurchasingService {
    /**
     * Fixed true here; the Amazon SDK sets it by whether the sandbox tester is in use.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Set<String> owned = new HashSet<String>();
    private static boolean paying = false;

    /** Lists a SKU with its price in the stand-in's catalogue. */
    public static void list(String sku, String price) {
        prices.put(sku, price);
    }

    public static void setPaying(boolean paid) {
        paying = paid;
    }

    /** Empties the catalogue and the owned SKUs, and makes purchases unpaid again. */
    public static void reset() {
        prices.clear();
        owned.clear();
        paying = false;
    }

    /**
     * The context is ignored; only the listener is kept.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * These requests return nothing, unlike the SDK, whose calls return a RequestId to match with
     * the response.
     */
    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse();
        answer(new Runnable() {
            public void run() { listener.onUserDataResponse(response); }
        });
    }

    /**
     * reset is ignored and all owned SKUs come back; given false, the SDK returns only updates
     * since the last call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<Receipt>();
        for (String sku : owned) {
            receipts.add(new Receipt(sku));
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts);
        answer(new Runnable() {
            public void run() { listener.onPurchaseUpdatesResponse(response); }
        });
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                products.put(sku, new Product(sku, prices.get(sku)));
            }
        }
        final ProductDataResponse response = new ProductDataResponse(products.isEmpty()
                ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        answer(new Runnable() {
            public void run() { listener.onProductDataResponse(response); }
        });
    }

    public static void purchase(String sku) {
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (!prices.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (owned.contains(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            receipt = new Receipt(sku);
        } else if (paying) {
            owned.add(sku);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = new Receipt(sku);
        } else {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        final PurchaseResponse response = new PurchaseResponse(status, receipt);
        answer(new Runnable() {
            public void run() { listener.onPurchaseResponse(response); }
        });
    }

    private static void answer(Runnable call) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
