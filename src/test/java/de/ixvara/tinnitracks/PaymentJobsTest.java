/*
 * Drives the payment screen and the tariff banners against a local BackendServer whose user
 * records the test edits, with the server locked, to set the paying state. signedInMain signs a
 * returning user in, optionally paying for some days, and launches MainActivity. The other tests
 * then find banners by searching the view tree, or count exact request lines in the server's log
 * to prove that the app did or did not call it. Waits go through later, which lets the device
 * clock run until a condition holds and then settles the screens.
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.views.banner.LiteBannerView;
import de.ixvara.tinnitracks.views.banner.PaymentReminderBannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The payment screen and the tariff banners, for users the backend stand-in holds as unpaid or as
 * paying (its state, set by the test). The purchase itself is in
 * com.android.billingclient.api.PaymentPurchaseTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * One day in milliseconds, 86,400,000, used to place payingUntil relative to now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final AppHost host = new AppHost();

    @Test
    public void paymentScreenShowsTheTariffAndTheProductsReloadsAndNeedsTheInternet() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        Activity main = signedInMain("pay-tariffs@example.com", 0);
        // Opens the payment screen from the main menu. settle returns whichever activity is on top
        // afterwards.
        main.findViewById(R.id.menue_payment).performClick();
        Activity payment = host.settle();
        assertEquals(PaymentActivity.class, payment.getClass());
        assertEquals("Lite", text(payment.findViewById(R.id.tariff_name)));
        assertEquals("3 free uploads", text(payment.findViewById(R.id.tariff_description)));
        assertEquals(0, ((ListView) payment.findViewById(R.id.tariff_list)).getCount());
        View spinner = payment.findViewById(R.id.payment_progress);
        assertEquals(View.GONE, spinner.getVisibility());
        // Requests are counted as whole log lines of method, path and status, so the counts before
        // and after show what a reload did.
        int tariffRequests = count(server, "GET /mapi/v1/tariffs 200");
        assertTrue(tariffRequests > 0);

        payment.findViewById(R.id.next_icon).performClick();
        // The spinner turns visible as soon as the reload is tapped and hides again when the
        // answer arrives.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        AppHost.await(() -> spinner.getVisibility() == View.GONE);
        assertTrue(count(server, "GET /mapi/v1/tariffs 200") > tariffRequests);

        int failed = count(server, "GET /mapi/v1/tariffs 403");
        int tokens = count(server, "POST /mapi/v1/tokens 201");
        // With the user's tokens expired, the next reload gets a 403, after which the app posts
        // for a new token (201).
        AccountRulesTest.expireTokens("pay-tariffs@example.com");
        payment.findViewById(R.id.next_icon).performClick();
        AppHost.await(() -> count(server, "GET /mapi/v1/tariffs 403") > failed && spinner.getVisibility() == View.GONE);
        AppHost.await(() -> count(server, "POST /mapi/v1/tokens 201") > tokens);
        int served = count(server, "GET /mapi/v1/tariffs 200");
        // Once a new token exists, the same button loads the tariffs successfully again.
        payment.findViewById(R.id.next_icon).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        AppHost.await(() -> spinner.getVisibility() == View.GONE && count(server, "GET /mapi/v1/tariffs 200") > served);

        tariffRequests = count(server, "GET /mapi/v1/tariffs 200");
        // With the network off, the reload shows the internet-required dialog and sends no
        // request, so the count stays the same.
        AppHost.network(null, false);
        payment.findViewById(R.id.next_icon).performClick();
        host.settle();
        assertEquals(payment.getString(R.string.PAYMENT_INTERNET_REQUIRED),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(tariffRequests, count(server, "GET /mapi/v1/tariffs 200"));
    }

    @Test
    public void bannersFollowThePaidStateAndAnEndedSubscriptionIsTold() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        // Two paying days left: only the reminder banner shows.
        Activity main = signedInMain("pay-expiry@example.com", 2);
        View reminder = banner(main, PaymentReminderBannerView.class);
        View lite = banner(main, LiteBannerView.class);
        assertTrue(reminder.isShown());
        assertEquals("Your subscription ends in 2 days.", text(reminder.findViewById(R.id.tariff_info)));
        assertFalse(lite.isShown());

        synchronized (server) {
            // One second in the past makes the subscription ended. The app notices by itself while
            // the clock runs in later.
            server.userByEmail("pay-expiry@example.com").payingUntil = System.currentTimeMillis() - 1000;
        }
        later(() -> lite.isShown());
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ALERT_SUBSCRIPTION_EXPIRED_TEXT), shadowOf(expired).getMessage().toString());
        // Dismissing the expiry alert lets the screen show the free-upload notice.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("3 free uploads left", text(lite.findViewById(R.id.lite_notice)));
        assertFalse(reminder.isShown());

        lite.performClick();
        assertEquals(PaymentActivity.class, host.settle().getClass());
    }

    @Test
    public void reminderBannerShowsOnlyInTheLastThreeDays() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        // Four days left is outside the reminder's three-day window, and a paying user gets no
        // Lite banner, so neither banner shows.
        Activity main = signedInMain("pay-reminder@example.com", 4);
        View reminder = banner(main, PaymentReminderBannerView.class);
        assertFalse(reminder.isShown());
        assertFalse(banner(main, LiteBannerView.class).isShown());

        synchronized (server) {
            // Moving the end to one day ahead brings the reminder in, with the one-day wording.
            server.userByEmail("pay-reminder@example.com").payingUntil = System.currentTimeMillis() + DAY;
        }
        later(() -> reminder.isShown());
        assertEquals("Your subscription ends tomorrow.", text(reminder.findViewById(R.id.tariff_info)));
    }

    @Test
    public void liteBannerCountsTheFreeUploadsDown() throws Exception {
        // Zero days leaves the server's default, an unpaid user with the Lite banner.
        Activity main = signedInMain("pay-lite@example.com", 0);
        RemoteAPI api = ((MyApplication) main.getApplication()).getRemoteAPI();
        View lite = banner(main, LiteBannerView.class);
        upload(api, "one");
        upload(api, "two");
        // Two uploads out of the three free ones leave one.
        later(() -> "1 free upload left".equals(text(lite.findViewById(R.id.lite_notice))));

        upload(api, "three");
        later(() -> "No free uploads left. Upgrade now".equals(text(lite.findViewById(R.id.lite_notice))));
        // With none left the banner stays on screen and its wording changes.
        assertTrue(lite.isShown());
    }

    // ---- setup shared by the jobs ----

    /**
     * A returning user (AppHost.returningUser) on MainActivity, paying for payingDays more days
     * (0: not).
     */
    private Activity signedInMain(String email, int payingDays) throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        AppHost.returningUser(email);
        // Only a positive day count changes the server. Marking wasPaying as well records the user
        // as having paid before.
        if (payingDays > 0) {
            synchronized (server) {
                server.userByEmail(email).payingUntil = System.currentTimeMillis() + payingDays * DAY;
                server.userByEmail(email).wasPaying = true;
            }
            // Refreshes the user so the app already knows the paying state before MainActivity
            // launches.
            AppHost.refreshUser();
        }
        Activity main = host.launch();
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    /** Waits with the device's clock running (AppHost.waitFor), then lets the screens settle. */
    private void later(BooleanSupplier condition) {
        AppHost.waitFor(condition);
        host.settle();
    }

    /** Uploads a track as the upload fragment does (AppHost.upload). */
    private static void upload(RemoteAPI api, String title) throws Exception {
        // The title's bytes serve as the file content. extref and file name are made from the
        // title so every upload differs.
        AppHost.upload(api, title.getBytes(StandardCharsets.UTF_8), new JSONObject().put("extref", "test." + title)
                .put("file_name", title + ".mp3").put("snd_tag_title", title));
    }

    private static int count(BackendServer server, String request) {
        int n = 0;
        for (String line : server.requestLog()) {
            // Only exact whole-line matches count, so a request with another status is not
            // counted.
            if (line.equals(request)) {
                n++;
            }
        }
        return n;
    }

    /** The first banner of the type on the screen (the header of the list shown). */
    private static View banner(Activity activity, Class<? extends View> type) {
        // Searches from the window's decor view and fails the test when no such banner exists.
        View found = find(activity.getWindow().getDecorView(), type);
        assertTrue(found != null);
        return found;
    }

    private static View find(View view, Class<? extends View> type) {
        // Depth-first in child order, returning the first view of the type and null when none is
        // found.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
