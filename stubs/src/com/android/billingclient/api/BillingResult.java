// Stand-in for Google Play Billing's BillingResult (com.android.billingclient): no registry we can
// reach serves that library, so this class carries only what the app's billing code reads.
package com.android.billingclient.api;

/**
 * The response code and debug message of one billing call. The debug message is never null,
 * because the Kotlin caller passes it on as a non-null String.
 */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage != null ? debugMessage : "";
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
