/*
 * Holds the signed purchase JSON and the SKU read from it; IabHelper builds one only after the
 * signature has verified.
 */
package com.dg.puzzlebrothers.artcapitalist.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, from the purchase JSON that the billing service answers and its signature. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String json, String signature) throws JSONException {
        mOriginalJson = json;
        mSignature = signature;
        // org.json's getString throws JSONException when productId is missing, so a purchase
        // always has a SKU.
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson + " signed " + mSignature;
    }
}
