/*
 * Robolectric tests of buying a product on PaymentActivity against the local BackendServer.
 * BillingClient's static test fields drive the store: testPaid decides whether it sells,
 * testProducts lists the offered SKUs and testPurchases holds purchases the app has not yet
 * consumed. storeSells fills one product before each test and storeAnswersUnpaid resets all three
 * fields afterwards, because static values would otherwise carry into later tests.
 */
package com.android.billingclient.api;

import static de.ixvara.tinnitracks.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import de.ixvara.tinnitracks.AppHost;
import de.ixvara.tinnitracks.PaymentActivity;
import de.ixvara.tinnitracks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;

/**
 * The purchase on the payment screen. Only here, among the tests, is the billing stand-in switched
 * to a store that sells (BillingClient's package-private test hook).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentPurchaseTest {

    /**
     * A fresh host for each test instance. It launches and settles the activities the tests walk
     * through.
     */
    private final AppHost host = new AppHost();

    @Before
    public void storeSells() throws Exception {
        // Both values are in place before the payment screen loads its list, which paymentScreen
        // then expects to hold exactly this one product.
        BillingClient.testPaid = true;
        BillingClient.testProducts.add(new SkuDetails(
                "{\"productId\":\"therapy_3_months\",\"type\":\"inapp\",\"title\":\"3 months\",\"price\":\"19,99 €\"}"));
    }

    @After
    public void storeAnswersUnpaid() {
        // Purchases left behind by a test that failed midway are cleared too.
        BillingClient.testPaid = false;
        BillingClient.testProducts.clear();
        BillingClient.testPurchases.clear();
    }

    @Test
    public void buyingAProductMakesTheUserPaid() throws Exception {
        // ensureStarted reuses one server across tests, so each test signs in with its own e-mail
        // to keep users apart.
        BackendServer server = BackendServer.ensureStarted();
        Activity payment = paymentScreen("buy-paid@example.com");
        ListView products = payment.findViewById(R.id.tariff_list);
        assertEquals("3 months", text(products.getChildAt(0).findViewById(R.id.tariff_name)));
        assertEquals("19,99 €", text(products.getChildAt(0).findViewById(R.id.tariff_price)));

        // Tapping the first row starts the purchase. The label turning to Premium shows the user
        // was reloaded after the server accepted the payment.
        products.performItemClick(products.getChildAt(0), 0, 0);
        AppHost.await(() -> "Premium".equals(text(payment.findViewById(R.id.tariff_name))));
        assertTrue(server.requestLog().contains("POST /mapi/v1/in_app_payments 201"));
        // An empty list means the app consumed the purchase after reporting it to the server.
        assertTrue(BillingClient.testPurchases.isEmpty());
        // The server-side user is read while holding the server's monitor, as the other tests do
        // whenever they touch server users.
        synchronized (server) {
            assertTrue(server.userByEmail("buy-paid@example.com").payingUntil > System.currentTimeMillis());
        }
    }

    @Test
    public void billingErrorsLeaveTheUserUnpaid() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        Activity payment = paymentScreen("buy-errors@example.com");
        ListView products = payment.findViewById(R.id.tariff_list);

        // The store is unavailable when the product is tapped: nothing is bought or sent.
        BillingClient.testPaid = false;
        // With testPaid false the store refuses, so no purchase appears, no payment is posted and
        // the label stays Lite.
        products.performItemClick(products.getChildAt(0), 0, 0);
        host.settle();
        assertTrue(BillingClient.testPurchases.isEmpty());
        assertFalse(server.requestLog().contains("POST /mapi/v1/in_app_payments 201"));
        assertEquals("Lite", text(payment.findViewById(R.id.tariff_name)));

        // The store sells, but no longer holds the purchase when the app consumes it: the consume
        // answers an error and the user is not reloaded.
        BillingClient.testPaid = true;
        products.performItemClick(products.getChildAt(0), 0, 0);
        // Runs main-looper tasks one at a time and stops as soon as the purchase exists, before
        // the app gets to consume it.
        while (BillingClient.testPurchases.isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Removing the purchase here makes the app's later consume answer an error even though the
        // payment is posted.
        BillingClient.testPurchases.clear();
        AppHost.await(() -> server.requestLog().contains("POST /mapi/v1/in_app_payments 201"));
        host.settle();
        List<String> log = server.requestLog();
        // The payment POST being the last request shows that no user reload followed the failed
        // consume.
        assertEquals("POST /mapi/v1/in_app_payments 201", log.get(log.size() - 1));
        assertEquals("Lite", text(payment.findViewById(R.id.tariff_name)));
    }

    /**
     * A returning, unpaid user (AppHost.returningUser) on MainActivity who opens the payment
     * screen from the drawer.
     */
    private Activity paymentScreen(String email) throws Exception {
        // paymentScreen also asserts one product row, matching the single SKU added in storeSells.
        AppHost.returningUser(email);
        host.launch().findViewById(R.id.menue_payment).performClick();
        Activity payment = host.settle();
        assertEquals(PaymentActivity.class, payment.getClass());
        assertEquals("Lite", text(payment.findViewById(R.id.tariff_name)));
        assertEquals(1, ((ListView) payment.findViewById(R.id.tariff_list)).getChildCount());
        return payment;
    }
}
