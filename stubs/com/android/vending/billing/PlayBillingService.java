package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play's billing service (a billing service, not rebuilt here). It answers from
 * its own state: billing supported for in-app items at API 3 or later; details for the SKUs that
 * its caller listed with a price; no owned SKUs by default (unpaid); a buy intent for a listed SKU,
 * 7 (already owned) for an owned one, 4 (unavailable) for any other. Play's purchase screen is not
 * rebuilt: its answer is the activity result that the run delivers. Only a test's own call marks a
 * SKU owned or makes a paid result; no Google key exists here, so its signature never verifies.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private final Context context;
    private final Map<String, String> prices = new HashMap<String, String>();
    private final Set<String> owned = new LinkedHashSet<String>();

    public PlayBillingService(Context context) {
        this.context = context;
    }

    public void list(String sku, String price) {
        prices.put(sku, price);
    }

    public void own(String sku) {
        owned.add(sku);
    }

    /** The purchase screen's answer for a paid purchase: the SKU is owned from then on. */
    public Intent paidResult(String sku) {
        own(sku);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData(sku))
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // Details hold only productId, type and price; Play also sends title, description,
                // price_amount_micros and price_currency_code.
                details.add(json("productId", sku, "type", type, "price", prices.get(sku)));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!prices.containsKey(sku)) {
            return answer(4);
        }
        if (owned.contains(sku)) {
            return answer(7);
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : owned) {
            data.add(purchaseData(sku));
            signatures.add("");
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private String purchaseData(String sku) {
        // Only three fields, with purchaseState as the string "0"; Play's JSON also has orderId,
        // purchaseTime, developerPayload and purchaseToken.
        return json("packageName", context.getPackageName(), "productId", sku, "purchaseState", "0");
    }

    private static String json(String... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    private static Bundle answer(int response) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }
}
