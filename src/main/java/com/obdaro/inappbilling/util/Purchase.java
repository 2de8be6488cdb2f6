/*
 * Parses purchase JSON and keeps its productId and purchaseToken. Invalid JSON throws
 * JSONException, and a missing key gives an empty string through optString.
 */
package com.obdaro.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, made from its JSON data. */
public class Purchase {
    final String mSku;
    final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }
}
