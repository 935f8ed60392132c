/*
 * Connects Google Play Billing to the app's backend. Tariff product IDs come from the server and
 * their SKU details from the billing library. Each purchase that BillingHelper reports is posted
 * to the server and, if the server accepts it, consumed; the user data is then refreshed. A
 * refreshed user response starts updateTariffs, and every tariff refresh ends, whether it succeeds
 * or fails, by posting PaymentManagerDidUpdateTariffs on the main thread.
 */
package de.ixvara.tinnitracks.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.AppEnvironment;
import de.ixvara.tinnitracks.models.billing.APITariff;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.utils.payment.v4.BillingHelper;
import de.ixvara.tinnitracks.utils.payment.v4.PurchasesListener;
import de.ixvara.tinnitracks.utils.payment.v4.QuerySkusListener;

import java.util.ArrayList;
import java.util.List;

public class PaymentManager implements PurchasesListener {
    static final String TAG = "PaymentManager";

    private final BillingHelper billingHelper;

    static final int RC_REQUEST = 15928;

    private final AppEnvironment.ENV mEnvironment;
    private final RemoteAPI mRemoteAPI;

    /**
     * Kept so that a later updateUser call can cancel a request still in flight.
     */
    private URLRequest mUserUpdateRequest;
    /**
     * Non-null while a tariff refresh is running; updateTariffs does nothing during that time, so
     * overlapping calls collapse into one.
     */
    private URLRequest mTariffRequest;
    /**
     * Filled in place; getTariffs returns this same list, so callers see it cleared and refilled
     * on each successful refresh.
     */
    private final List<SkuDetails> mTariffs = new ArrayList<>();

    public PaymentManager(Context context, AppEnvironment.ENV environment, String[] skuList, RemoteAPI remoteAPI) {
        mEnvironment = environment;
        mRemoteAPI = remoteAPI;
        // The manager registers itself as the helper's purchases listener, then starts a purchases
        // query immediately.
        billingHelper = new BillingHelper(context, this);
        billingHelper.queryPurchases();
    }

    public void updateUser() {
        // The previous user request is cancelled before a new one starts. Whatever the response,
        // including an error, a tariff refresh follows.
        if(mUserUpdateRequest != null) {
            mUserUpdateRequest.cancel();
        }

        mUserUpdateRequest = mRemoteAPI.requestGetUserCompletion(new RemoteAPI.APIResponseListener<APIUser>() {
            @Override
            public void onResponse(APIUser remoteObject, String error, URLResponse response) {
                updateTariffs();
            }
        }).start();
    }

    /**
     * GET TARIFF INFO
     */
    public void updateTariffs() {
        if(mTariffRequest == null) {
            mTariffRequest = mRemoteAPI.requestGetTariffCompletion(new RemoteAPI.APIResponseListener<List<APITariff>>() {
                @Override
                public void onResponse(List<APITariff> tariffs, String error, URLResponse response) {
                    // Without tariffs the request failed: cleared so a later call can retry, and
                    // listeners are told as on a billing failure.
                    if (tariffs == null) {
                        endTariffRequest();
                        return;
                    }

                    // Product IDs are collected in the server's order and sent to the billing
                    // library in a single query.
                    List<String> skuList = new ArrayList<>();
                    for (int i = 0; i < tariffs.size(); i++) {
                        APITariff tariff = tariffs.get(i);
                        skuList.add(tariff.getProductId());
                    }
                    billingHelper.querySKUs(skuList, new QuerySkusListener() {
                        @Override
                        public void onSuccess(List<? extends SkuDetails> skuDetails) {
                            // Tariffs are replaced only on success; on failure the previous list
                            // stays.
                            mTariffs.clear();
                            mTariffs.addAll(skuDetails);
                            endTariffRequest();
                        }

                        @Override
                        public void onFailure(Error e) {
                            System.out.println(e);
                            endTariffRequest();
                        }
                    });
                }
            }).start();
        }
    }

    private void endTariffRequest() {
        // The in-flight marker is cleared first so a new refresh can start. The event is then
        // posted through a main-looper Handler, so listeners get it on the main thread whichever
        // thread called this.
        mTariffRequest = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventUtils.post(new events.PaymentManagerDidUpdateTariffs(PaymentManager.this)); // notify listeners
            }
        });
    }
    public List<SkuDetails> getTariffs() {
        return mTariffs;
    }

    public void buyProduct(Activity activity, SkuDetails skuDetails) {
        // Delegates to BillingHelper, which receives the activity together with the chosen SKU.
        billingHelper.purchase(activity, skuDetails);
    }

    private void submitPurchase(final Purchase purchase) {

        // Only a true response leads to consumption; otherwise nothing more happens for this
        // purchase here.
        mRemoteAPI.requestPostPurchase(purchase, new RemoteAPI.APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean success, String error, URLResponse response) {
                if (success) {
                    consumePurchase(purchase);
                }
            }
        }).start();
    }

    /**
     * Consumes a purchase after successful server submit and updates the user data.
     */
    private void consumePurchase(final Purchase purchase) {
        // Consumption runs only after the server has accepted the purchase; a non-OK billing
        // result skips the user refresh.
        billingHelper.consumePurchase(purchase, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    updateUser();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(List<? extends Purchase> purchases) {
        // Each purchase is submitted on its own, with a separate server request.
        for(Purchase p: purchases) {
            submitPurchase(p);
        }
    }

    public static final class events {
        public static abstract class PaymentManagerEvent extends EventUtils.SenderEvent<PaymentManager> {
            public PaymentManagerEvent(PaymentManager sender) { super(sender); }
        }

        public final static class PaymentManagerDidUpdateTariffs extends PaymentManagerEvent {
            public PaymentManagerDidUpdateTariffs(PaymentManager sender) { super(sender); }
        }
    }
}
