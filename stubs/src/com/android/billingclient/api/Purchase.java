// Stand-in for Google Play Billing's Purchase (com.android.billingclient): no registry we can reach
// serves that library. Left non-final, so Kotlin keeps List<? extends Purchase> in the signatures
// that PaymentManager overrides.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bought product: the JSON receipt the app sends to its server, its signature, and the token
 * read from the receipt's "purchaseToken". Only the stand-in store and tests create one.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String purchaseToken;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = new JSONObject(originalJson).optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
