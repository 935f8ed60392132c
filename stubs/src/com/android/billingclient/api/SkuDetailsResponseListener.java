// Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient): no
// registry we can reach serves that library.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
