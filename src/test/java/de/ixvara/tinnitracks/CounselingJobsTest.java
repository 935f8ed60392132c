/*
 * Tests the counseling screen, whose WebView page talks to the app through CounselingBridge.
 * counselingScreen builds a user who redeemed the counseling coupon, sets the network and launches
 * the app until it lands on CounselingActivity. The tests then call the bridge's methods directly,
 * as the page's script would, and read each answer from the last JavaScript the WebView evaluated:
 * ttc_callback with the call id on success and ttc_error_callback on failure. Together they cover
 * the state round trip through the backend, the native screens that show_page opens, handing over
 * to setup, and the Wi-Fi and offline dialogs.
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixvara.counseling.bridge.CounselingBridge;
import de.ixvara.tinnitracks.api.RemoteAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CounselingJobsTest {

    private final AppHost host = new AppHost();
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void pageLoadsAndItsStateGoesThroughTheBackendBackToThePage() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        CounselingActivity screen = counselingScreen("counsel-state@example.com");
        WebView web = screen.findViewById(R.id.webview);
        // On Wi-Fi the page loads as soon as the screen starts. The URL is the API base URL plus
        // the counseling path.
        String url = app.getRemoteAPI().getEndpoint().getBaseURL() + "/tt_counseling?mobile=true";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page's script reaches the bridge, so file pages get no access to other origins or files.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        // The page commits: the bridge script goes in and the spinner goes away.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads nothing, so the page lifecycle callbacks are called by hand.
        // After idling, the last loaded URL must carry bridge.js as one unbroken Base64 string,
        // since the expected value is encoded with NO_WRAP.
        client.onPageStarted(web, url, null);
        client.onPageCommitVisible(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains(Base64.encodeToString(asset("js/bridge.js"), Base64.NO_WRAP)));
        assertEquals(View.GONE, screen.findViewById(R.id.spinner).getVisibility());

        // The callback echoes the written state as an escaped JS string. The server's user record
        // then holds step 2, and read_state brings the same JSON back, which shows the state went
        // through the backend.
        bridge(web).write_state("{\"step\":2}", "ttc1");
        awaitJs(web, "ttc_callback(\"ttc1\", \"{\\\"step\\\":2}\")");
        synchronized (server) {
            assertEquals(2, server.userByEmail("counsel-state@example.com").counselingState.getInt("step"));
        }
        bridge(web).read_state("ttc2");
        awaitJs(web, "ttc_callback(\"ttc2\", \"{\\\"step\\\":2}\")");
    }

    @Test
    public void takeOverLeavesCounselingForSetup() throws Exception {
        BackendServer.ensureStarted();
        CounselingActivity screen = counselingScreen("counsel-takeover@example.com");
        WebView web = screen.findViewById(R.id.webview);

        // take_over answers with an empty string, then finishes for SetupActivity.
        bridge(web).take_over("ttc1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ttc_callback(\"ttc1\", \"\")", shadowOf(web).getLastEvaluatedJavascript());
        assertLeftFor(screen, SetupActivity.class);
        // MyActivity's private names of the StartCounseling preference
        assertFalse(app.getSharedPreferences("SetupActivity", Context.MODE_PRIVATE).getBoolean("StartCounseling", true));
    }

    @Test
    public void showPageOpensTheNativeScreens() throws Exception {
        BackendServer.ensureStarted();
        CounselingActivity screen = counselingScreen("counsel-pages@example.com");
        WebView web = screen.findViewById(R.id.webview);

        // The manual has no app screen, so it comes out as a plain VIEW intent for base URL plus
        // "/papers".
        Intent manual = showPage(web, "manual");
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals(app.getRemoteAPI().getEndpoint().getBaseURL() + "/papers", manual.getDataString());
        assertEquals(TermsActivity.class.getName(), showPage(web, "terms").getComponent().getClassName());
        // Page names with an "i" open their screens on a Turkish device too.
        Locale device = Locale.getDefault();
        // In Turkish, uppercasing "i" gives a dotted capital I. A locale-dependent uppercase would
        // therefore miss the enum names for "privacy" and "imprint". finally puts the device
        // locale back even when an assertion fails.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(PrivacyActivity.class.getName(), showPage(web, "privacy").getComponent().getClassName());
            assertEquals(ImprintActivity.class.getName(), showPage(web, "imprint").getComponent().getClassName());
        } finally {
            Locale.setDefault(device);
        }
        // Contact only opens the support dialog and starts nothing.
        showPage(web, "contact");
        assertEquals(screen.getString(R.string.APP_SUPPORT_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        showPage(web, "logout");
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ALERT_CLEAR_AND_LOGOUT_TITLE), shadowOf(logout).getTitle());
        // Confirming the logout dialog signs out and leaves for RegisterActivity.
        press(logout, AlertDialog.BUTTON_POSITIVE);
        assertLeftFor(screen, RegisterActivity.class);
        assertFalse(app.getRemoteAPI().isLoggedIn());
    }

    @Test
    public void offWifiAskFirstAndOfflineOfferRetryOrSetup() throws Exception {
        BackendServer.ensureStarted();
        // On mobile data nothing loads until the user accepts the Wi-Fi warning.
        CounselingActivity screen = counselingScreen("counsel-network@example.com", ConnectivityManager.TYPE_MOBILE);
        WebView web = screen.findViewById(R.id.webview);

        assertNull(shadowOf(web).getLastLoadedUrl());
        AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ALERT_COUNSELING_NO_WIFI_TITLE), shadowOf(noWifi).getTitle());
        press(noWifi, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/tt_counseling?mobile=true"));

        // Dropping the network and broadcasting the change brings up the internet-required dialog.
        // Retrying while still offline shows a new dialog instance, and cancelling that one leaves
        // for setup.
        AppHost.network(null, true);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.ALERT_INTERNET_REQUIRED_TITLE), shadowOf(offline).getTitle());
        press(offline, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offline, again);
        assertEquals(screen.getString(R.string.ALERT_INTERNET_REQUIRED_TITLE), shadowOf(again).getTitle());
        press(again, AlertDialog.BUTTON_NEGATIVE);
        assertLeftFor(screen, SetupActivity.class);
    }

    @Test
    public void unknownCallsAndErrorsAnswerThroughTheErrorCallback() throws Exception {
        BackendServer.ensureStarted();
        WebView web = counselingScreen("counsel-errors@example.com").findViewById(R.id.webview);

        // An unknown page answers with the message from the enum lookup, which shows the name was
        // uppercased before it.
        bridge(web).show_page("dashboard", "ttc1");
        awaitJs(web, "ttc_error_callback(\"ttc1\", \"No enum constant "
                + CounselingBridge.PageRequest.class.getCanonicalName() + ".DASHBOARD\")");
        bridge(web).write_state("not json", "ttc2");
        // Only the prefix is checked, because the rest is the JSON parser's message.
        AppHost.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("ttc_error_callback(\"ttc2\", "));
        // load_module echoes the module name back, and get_module_status answers with an empty
        // string.
        bridge(web).load_module("core", "ttc3");
        awaitJs(web, "ttc_callback(\"ttc3\", \"core\")");
        bridge(web).get_module_status("core", "ttc4");
        awaitJs(web, "ttc_callback(\"ttc4\", \"\")");
    }

    /**
     * A user who redeemed the counseling coupon starts the app (on Wi-Fi unless a network type is
     * given) and lands on the counseling screen.
     */
    private CounselingActivity counselingScreen(String email) throws Exception {
        return counselingScreen(email, ConnectivityManager.TYPE_WIFI);
    }

    private CounselingActivity counselingScreen(String email, int networkType) throws Exception {
        // Order matters: redeem the coupon, wait for the answer, refresh the user so the app takes
        // in the coupon, and only then set the network and launch. The cast fails if the launch
        // ends on any other screen.
        RemoteAPI api = AppHost.signUp(email, "secret-pass");
        AtomicReference<Object> answer = new AtomicReference<>();
        api.requestPostCouponsWithCode("STANDIN-COUNSELING", (result, error, response) -> answer.set(response)).start();
        AppHost.await(() -> answer.get() != null);
        AppHost.refreshUser();
        AppHost.network(networkType, true);
        return (CounselingActivity) host.launch();
    }

    /** The page's show_page call; answers ttc_callback and returns the screen it started, if any. */
    private Intent showPage(WebView web, String page) {
        // The page name doubles as the call id, so the expected answer is ttc_callback(page, "").
        bridge(web).show_page(page, page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ttc_callback(\"" + page + "\", \"\")", shadowOf(web).getLastEvaluatedJavascript());
        // Taking the next started intent consumes it. It is null when the page started nothing, as
        // with contact and logout.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The screen finished and started the given one in its place. */
    private void assertLeftFor(CounselingActivity screen, Class<?> next) {
        assertTrue(screen.isFinishing());
        // Also consumes the started intent, so each check sees only what came after the last one.
        assertEquals(next.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static CounselingBridge bridge(WebView web) {
        // The object the screen registered on its WebView under BRIDGE_NAME.
        return (CounselingBridge) shadowOf(web).getJavascriptInterface(CounselingBridge.BRIDGE_NAME);
    }

    private static void awaitJs(WebView web, String js) {
        // Only the last evaluated script is compared, so a later script evaluated in between keeps
        // this waiting until AppHost.await times out.
        AppHost.await(() -> js.equals(shadowOf(web).getLastEvaluatedJavascript()));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
