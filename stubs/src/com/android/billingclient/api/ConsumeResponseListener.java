// Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient): no
// registry we can reach serves that library.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
