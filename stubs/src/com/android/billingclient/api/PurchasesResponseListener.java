// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient): no
// registry we can reach serves that library. A Java interface, so Kotlin can pass a lambda for it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
