// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient): no
// registry we can reach serves that library.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
