/*
 * Parses one DETAILS_LIST entry into the SKU and price that IabHelper's inventory keys and shows.
 */
package com.dg.puzzlebrothers.artcapitalist.util;

import org.json.JSONException;
import org.json.JSONObject;

/** The details of an in-app product, from the JSON that the billing service answers. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Both fields are required; a missing one throws JSONException and fails the whole details
        // query.
        mSku = o.getString("productId");
        mPrice = o.getString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
