// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient): no registry we can
// reach serves that library. Left non-final, so Kotlin keeps List<? extends SkuDetails> in the
// signatures that PaymentManager overrides.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store product, read from its JSON ({"productId", "type", "title", "price"}). Only a test
 * can create one (see BillingClient's test hook).
 */
public class SkuDetails {

    private final JSONObject json;

    SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    String getSku() {
        return json.optString("productId");
    }

    String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
