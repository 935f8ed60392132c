// Stand-in for Google Play Billing's BillingClient (com.android.billingclient): no registry we can
// reach serves that library, and without Google Play there is no store to talk to. This client
// always answers "unpaid": it connects, knows no products and no purchases, and cannot sell.
// Only a test in this package can switch it to a store that sells (see the test hook below).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Answers every call on the main thread, as the store's client does.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    // ---- Test hook: package-private, so only a test in com.android.billingclient.api can use it.
    // While testPaid is false (always, outside tests) the lists are ignored.
    /** When true the store sells: queries answer from the lists below and purchases succeed. */
    static boolean testPaid = false;
    /** Products the store offers while testPaid is set (e.g. new SkuDetails("{\"productId\":...}")). */
    static final List<SkuDetails> testProducts = new ArrayList<>();
    /** Owned, not yet consumed purchases while testPaid is set; a successful buy adds one here. */
    static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always sets up successfully; calling it again is harmless.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<>();
                if (testPaid) {
                    for (SkuDetails details : testProducts) {
                        if (params.skus.contains(details.getSku())
                                && (params.type == null || params.type.equals(details.getType()))) {
                            found.add(details);
                        }
                    }
                }
                responseListener.onSkuDetailsResponse(ok(), found);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> owned = new ArrayList<>();
                if (testPaid) {
                    owned.addAll(testPurchases);
                }
                responseListener.onQueryPurchasesResponse(ok(), owned);
            }
        });
    }

    /**
     * Unpaid: answers BILLING_UNAVAILABLE and tells the purchases listener nothing. Under the test
     * hook it "buys" the product and reports the new purchase to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!testPaid || params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available");
        }
        final Purchase purchase;
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("productId", params.skuDetails.getSku());
            receipt.put("purchaseToken", UUID.randomUUID().toString());
            receipt.put("purchaseTime", System.currentTimeMillis());
            // The store signs every receipt; this one has no signing key, so its signature is a marker.
            purchase = new Purchase(receipt.toString(), "stand-in-signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        testPurchases.add(purchase);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> bought = new ArrayList<>();
                bought.add(purchase);
                if (listener != null) {
                    listener.onPurchasesUpdated(ok(), bought);
                }
            }
        });
        return ok();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean consumed = false;
                if (testPaid) {
                    for (Iterator<Purchase> it = testPurchases.iterator(); it.hasNext(); ) {
                        if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                            it.remove();
                            consumed = true;
                        }
                    }
                }
                BillingResult result = consumed ? ok()
                        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
