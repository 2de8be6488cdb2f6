/*
 * Parses an item's details JSON for its productId and price. A missing key gives an empty string
 * rather than null, and invalid JSON throws JSONException.
 */
package com.obdaro.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details, made from their JSON. */
public class SkuDetails {
    final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
