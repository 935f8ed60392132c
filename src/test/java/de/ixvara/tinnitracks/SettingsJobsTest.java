/*
 * Drives the settings, information, terms, imprint, manual and drawer screens of a signed-in app.
 * It checks both what they show and what they cause: stored settings, scheduled alarms, started
 * intents, dialogs and requests against BackendServer. Every test starts through launchAtMain,
 * which signs up a user, edits that user on the server and lands on MainActivity; openFromDrawer
 * then reaches a screen. The server is shared, so its release fields are reset after each test and
 * its state is changed or read only inside synchronized (server). Work posted to the main looper
 * is flushed with idle before dialogs or intents are inspected.
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.clickText;
import static de.ixvara.tinnitracks.AppHost.refreshUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.AppUtils;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.utils.storage.DiskStorageUtils;

import de.ixvara.tinnitracks.fragments.TermsGeneralProcessMyFragment;
import de.ixvara.tinnitracks.fragments.TermsPrivacyProcessMyFragment;
import de.ixvara.tinnitracks.utils.LocalSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

import backend.BackendServer;

/** Settings, help and info screens, the update prompt and the drawer, run from their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * One host per test instance, used by the helpers for launch, top and settle, so all of a
     * test's screen steps go through the same host.
     */
    private final AppHost host = new AppHost();
    /**
     * Each test signs up under its own e-mail address, which keeps its user record apart from the
     * others on this server.
     */
    private final BackendServer server = BackendServer.ensureStarted();

    /**
     * Two tests set latestAppVersion or minimumAppVersion. Clearing both afterwards stops a later
     * test from getting an update dialog it does not expect.
     */
    @After
    public void resetReleases() {
        synchronized (server) {
            server.latestAppVersion = null;
            server.minimumAppVersion = null;
        }
    }

    @Test
    public void settingsTogglesFlipTheirStateTheVideoAlarmAndTheEqNoticeOpensSoundSettings() throws Exception {
        MyApplication app = launchAtMain("settings-toggles@example.com", null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Waits for the first alarm before opening settings. This makes the later assertNull show
        // that turning video notification off cancelled an alarm that had existed.
        AppHost.await(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
        Activity settings = openFromDrawer(R.id.menue_settings, SettingsActivity.class);
        View wifi = settings.findViewById(R.id.wifi_sync_button);
        View rollback = settings.findViewById(R.id.inform_about_remote_rollback);
        View video = settings.findViewById(R.id.video_notify_button);
        // Each row's on/off state is read from the drawable its icon was created from; the Wi-Fi
        // option starts checked.
        assertEquals(R.drawable.icon_checkbox_active, iconOf(wifi));

        wifi.performClick();
        // The Wi-Fi-only option is switched off through a dialog, confirmed with its positive
        // button before the next row is clicked.
        press(DialogInterface.BUTTON_POSITIVE);
        rollback.performClick();
        video.performClick();
        // Flushes work posted by the three clicks before the settings object and the alarm are
        // checked.
        idle();
        assertFalse(app.getLocalSettings().isAllowLargeTransfersOnlyInWLAN());
        assertFalse(app.getLocalSettings().isRemoteControlRollbackWarningEnabled());
        assertFalse(app.getLocalSettings().isAllowVideoNotify());
        assertEquals(R.drawable.icon_checkbox_inactive, iconOf(wifi));
        assertEquals(R.drawable.icon_checkbox_inactive, iconOf(rollback));
        assertEquals(R.drawable.icon_checkbox_inactive, iconOf(video));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Turning video notification back on schedules a repeating alarm. Its interval is 7 * 24 *
        // 60 * 60 * 1000 = 604,800,000 ms, one week, and it first fires on a Sunday at hour 14 in
        // the default time zone that Calendar.getInstance uses.
        video.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(7 * 24 * 60 * 60 * 1000L, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(14, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(R.drawable.icon_checkbox_active, iconOf(video));

        // The sound entry shows a notice dialog; confirming it starts the system sound-settings
        // action.
        clickText(settings, R.string.label_settings_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsPersistAndTheScreenShowsThemWhenOpenedAgain() throws Exception {
        MyApplication app = launchAtMain("settings-persist@example.com", null);
        Activity settings = openFromDrawer(R.id.menue_settings, SettingsActivity.class);
        settings.findViewById(R.id.wifi_sync_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.inform_about_remote_rollback).performClick();
        settings.findViewById(R.id.video_notify_button).performClick();

        // Advancing the looper by two seconds runs any delayed tasks due by then. A new
        // LocalSettings read from the private data file then shows the values were written to
        // disk, not only held in memory.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LocalSettings stored = new LocalSettings(new FileCache(
                new AndroidDataStorage(app, DiskStorageUtils.getPrivateDir(app)).getDataFile()));
        assertFalse(stored.isAllowLargeTransfersOnlyInWLAN());
        assertFalse(stored.isRemoteControlRollbackWarningEnabled());
        assertFalse(stored.isAllowVideoNotify());

        // Finishing and reopening the screen checks that a new SettingsActivity builds its rows
        // from the stored values.
        settings.finish();
        host.settle();
        Activity again = openFromDrawer(R.id.menue_settings, SettingsActivity.class);
        assertEquals(R.drawable.icon_checkbox_inactive, iconOf(again.findViewById(R.id.wifi_sync_button)));
        assertEquals(R.drawable.icon_checkbox_inactive, iconOf(again.findViewById(R.id.inform_about_remote_rollback)));
        assertEquals(R.drawable.icon_checkbox_inactive, iconOf(again.findViewById(R.id.video_notify_button)));
    }

    @Test
    public void helpMenuOpensAdviceContactVideoTermsPrivacyAndImprint() throws Exception {
        MyApplication app = launchAtMain("help-menu@example.com", null);
        AppHost.await(() -> app.getStatisticsManager().getRecentRating() != null);
        Activity help = openFromDrawer(R.id.menue_informations, InformationsActivity.class);
        // The user id expected in the contact mail body is read from the same RemoteAPI user that
        // the activity holds.
        String userId = ((MyActivity) help).getRemoteAPI().getUser().getUser().getIdentifier();

        clickText(help, R.string.ADVICE_TITLE);
        assertStarted(help, AdviceActivity.class);

        clickText(help, R.string.label_help_contact);
        // The contact entry shows a dialog first. After confirming, the started intent wraps the
        // mail intent in EXTRA_INTENT, as Intent.createChooser does.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the user id, the version with its fixed prefix, and the device UUID.
        // The whole body serves as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(body, body.contains("User: " + userId) && body.contains("App version: 2.0.9 (153")
                && body.contains("Device ID: " + AppUtils.getUUID(app)));

        View video = help.findViewById(R.id.current_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        assertStarted(help, VideoActivity.class);

        // Each legal page is a fragment inside the information screen. Back pops it, so the next
        // entry is clicked on the list again.
        clickText(help, R.string.HELP_OPTION_TERMS_GENERAL);
        assertTrue(shownPage(help, TermsGeneralProcessMyFragment.class).contains("<h1>Terms and conditions</h1>"));
        help.onBackPressed();
        clickText(help, R.string.HELP_OPTION_TERMS_PRIVACY);
        assertTrue(shownPage(help, TermsPrivacyProcessMyFragment.class).contains("<h1>Privacy policy</h1>"));
        help.onBackPressed();

        clickText(help, R.string.label_help_imprint);
        assertStarted(help, ImprintActivity.class);
    }

    @Test
    public void termsShowsTheCurrentTermsAndPrivacyTheUsersVersion() throws Exception {
        launchAtMain("terms-privacy@example.com", null);
        ((MyActivity) host.top()).getUIActions().presentTermsActivity();
        Activity terms = host.settle();
        assertEquals(TermsActivity.class, terms.getClass());
        assertTrue(shownPage(terms, TermsGeneralProcessMyFragment.class).contains("<h1>Terms and conditions</h1>"));
        terms.onBackPressed();
        host.settle();

        ((MyActivity) host.top()).getUIActions().presentPrivacyActivity();
        Activity privacy = host.settle();
        assertEquals(PrivacyActivity.class, privacy.getClass());
        String page = shownPage(privacy, TermsPrivacyProcessMyFragment.class);
        // The privacy screen shows, in one string and in this order, the user's health-data
        // consent for their terms version and then the general privacy policy.
        assertTrue(page, page.contains("<h1>Health data consent</h1><p>Stand-in backend, terms version 1.</p><h1>Privacy policy</h1>"));
    }

    @Test
    public void imprintShowsVersionBuildServerAndDeviceId() throws Exception {
        MyApplication app = launchAtMain("imprint@example.com", null);
        Activity help = openFromDrawer(R.id.menue_informations, InformationsActivity.class);
        clickText(help, R.string.label_help_imprint);
        Activity imprint = host.settle();
        assertEquals(ImprintActivity.class, imprint.getClass());

        // Only the part up to and including the dash is fixed; the rest of the label may vary.
        assertTrue(textOf(imprint, R.id.app_version).startsWith("2.0.9 (153-"));
        // The build id is the git hash from BuildConfig, with -dirty appended when GIT_ISDIRTY is
        // set.
        assertEquals(BuildConfig.GIT_HASH + (BuildConfig.GIT_ISDIRTY ? "-dirty" : ""), textOf(imprint, R.id.build_id));
        String server = textOf(imprint, R.id.server_id);
        // The server label must be non-empty and appear inside the endpoint string the API uses.
        assertTrue(server, !server.isEmpty() && app.getRemoteAPI().getEndpointString().contains(server));
        assertEquals(AppUtils.getUUID(app), textOf(imprint, R.id.dev_id));
    }

    @Test
    public void manualOpensThePapersWithTheirLoginAndTheStatusBarTellsOfANewManual() throws Exception {
        MyApplication app = launchAtMain("manual@example.com", null);
        Activity main = host.top();
        // A new user sees the manual alert. Closing it hides the alert until the user record
        // arrives with a higher papers version.
        View alert = main.findViewById(R.id.manual_alert_container);
        assertEquals(View.VISIBLE, alert.getVisibility());
        main.findViewById(R.id.manual_close).performClick();
        assertEquals(View.GONE, alert.getVisibility());

        synchronized (server) {
            // Raising papersVersion on the server and refreshing the user brings the alert back,
            // even though it was closed before.
            server.userByEmail("manual@example.com").papersVersion = 2;
        }
        refreshUser();
        assertEquals(View.VISIBLE, alert.getVisibility());

        Activity help = openFromDrawer(R.id.menue_informations, InformationsActivity.class);
        clickText(help, R.string.label_help_manual);
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The manual opens in a browser at the papers URL from the user record, with the
        // Authorization header passed in the browser headers extra. The URL answers 200 with that
        // header and 401 without it.
        assertEquals(app.getRemoteAPI().getUser().getUrls().getPapersURL(), browser.getDataString());
        Bundle headers = browser.getBundleExtra("com.android.browser.headers");
        assertEquals(200, status(browser.getDataString(), headers.getString("Authorization")));
        assertEquals(401, status(browser.getDataString(), null));
    }

    @Test
    public void updateAvailableShowsTheDialogThatLeadsToTheStore() throws Exception {
        MyApplication app = launchAtMain("update-available@example.com", null);
        // Before any release is announced, any dialog shown at launch must not be the
        // update-available one.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first == null || !app.getString(R.string.ALERT_APP_UPDATE_AVAILABLE_TITLE).equals(shadowOf(first).getTitle().toString()));

        synchronized (server) {
            server.latestAppVersion = "2.1.0";
        }
        refreshUser();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.ALERT_APP_UPDATE_AVAILABLE_TITLE), shadowOf(dialog).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(host.top()).getNextStartedActivity();
        // The positive button opens the store page keyed by the app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void forcedUpdateShowsTheRequiredDialogWhoseLaterSignsOut() throws Exception {
        synchronized (server) {
            // Set before launch so the first user fetch already reports UPDATE_FORCE. Compared
            // part by part, 2.0.10 is above the app's 2.0.9, though as plain text it sorts below
            // it.
            server.minimumAppVersion = "2.0.10";
        }
        MyApplication app = launchAtMain("update-force@example.com", null);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.ALERT_APP_UPDATE_REQUIRED_TITLE), shadowOf(dialog).getTitle().toString());
        assertEquals("UPDATE_FORCE", app.getRemoteAPI().getUser().getApp().upgradeStatus);

        // The negative button on the required-update dialog signs the user out and lands on
        // RegisterActivity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RegisterActivity.class, host.settle().getClass());
        assertFalse(app.getRemoteAPI().isLoggedIn());
    }

    @Test
    public void drawerOpensItsScreensAndShowsTheUsersBranding() throws Exception {
        // Branding stored on the user drives the drawer's label, the bottom link text and the link
        // target.
        JSONObject branding = new JSONObject().put("menuImageTitle", "Partner clinic")
                .put("menuBottomText", "partner.example.com").put("menuBottomUrl", "https://partner.example.com/");
        launchAtMain("drawer@example.com", branding);
        Activity main = host.top();
        assertEquals("Partner clinic", textOf(main, R.id.branding_label));
        assertEquals("partner.example.com", textOf(main, R.id.branding_link));
        // Opens the drawer once. Each item click below is then checked through the next intent
        // started from MainActivity, without settling to the new screen.
        main.findViewById(R.id.headbar_icon).performClick();

        main.findViewById(R.id.branding_link).performClick();
        assertEquals("https://partner.example.com/", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.menue_statistic).performClick();
        assertStarted(main, StatisticActivity.class);
        main.findViewById(R.id.menue_payment).performClick();
        assertStarted(main, PaymentActivity.class);
        main.findViewById(R.id.menue_settings).performClick();
        assertStarted(main, SettingsActivity.class);
        main.findViewById(R.id.menue_informations).performClick();
        assertStarted(main, InformationsActivity.class);
        main.findViewById(R.id.menue_counseling).performClick();
        assertStarted(main, CounselingActivity.class);
    }

    // ---- helpers ----

    /**
     * Signs up a user whose therapy is set (with counseling and the given branding on the server),
     * marks this version's walkthrough and the advice as seen, and launches the app to MainActivity.
     */
    private MyApplication launchAtMain(String email, JSONObject branding) throws Exception {
        // Sign-up comes first so the server record exists to edit. refreshUser then pulls the
        // edited record into the app before launch.
        AppHost.signUp(email, "secret-pass");
        synchronized (server) {
            BackendServer.User user = server.userByEmail(email);
            // Frequency and headphones mark the therapy as set; counseling and branding feed the
            // drawer test.
            user.frequency = "1000";
            user.headphones = "over-ear";
            user.counseling = true;
            user.branding = branding;
        }
        refreshUser();
        // The first-run marks and the cleared StartCounseling flag keep setup screens from taking
        // the launch, which the assertion requires to land on MainActivity.
        AppHost.pastFirstRun();
        MyApplication app = AppHost.app();
        // commit writes synchronously, so the flag is stored before launch reads it.
        app.getSharedPreferences("SetupActivity", Context.MODE_PRIVATE).edit().putBoolean("StartCounseling", false).commit();
        assertEquals(MainActivity.class, host.launch().getClass());
        return app;
    }

    /** Opens the drawer on MainActivity, taps an item and follows to the screen it opens. */
    private Activity openFromDrawer(int item, Class<? extends Activity> screen) {
        Activity main = host.top();
        // The header icon opens the drawer before the item is tapped. settle then gives the
        // activity in front, which must be the expected screen.
        main.findViewById(R.id.headbar_icon).performClick();
        main.findViewById(item).performClick();
        Activity top = host.settle();
        assertEquals(screen, top.getClass());
        return top;
    }

    private static void assertStarted(Activity from, Class<? extends Activity> screen) {
        // Reads the next intent the activity started without running it, so the caller stays on
        // the same screen; each call consumes one intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The page the fragment's WebView shows once the terms request has answered. */
    private static String shownPage(Activity activity, Class<?> fragmentClass) {
        // Idles first so the fragment transaction from the click has run before the fragment
        // manager is searched. If several fragments match, the last one wins.
        idle();
        android.app.Fragment fragment = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f)) fragment = f;
        }
        assertNotNull(fragmentClass.getSimpleName() + " not shown", fragment);
        ShadowWebView web = shadowOf((WebView) fragment.getView().findViewById(R.id.webview));
        // Waits until the WebView has received loadDataWithBaseURL, then requires the asset base
        // URL against which relative links in the page resolve.
        AppHost.await(() -> web.getLastLoadDataWithBaseURL() != null);
        assertEquals("file:///android_asset/html/mapi/", web.getLastLoadDataWithBaseURL().baseUrl);
        return web.getLastLoadDataWithBaseURL().data;
    }

    private static String textOf(Activity activity, int id) {
        return AppHost.text(activity.findViewById(id));
    }

    private static int iconOf(View settingRow) {
        // Returns the resource id the row's icon drawable was created from, which the tests
        // compare with the active and inactive checkbox drawables.
        return shadowOf(((ImageView) settingRow.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog latestDialog() {
        // Idles so a dialog posted by the last action is shown. ShadowDialog returns the most
        // recent dialog, which may be an older one if no new dialog appeared.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private static void press(int button) {
        AppHost.press(latestDialog(), button);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HTTP status the stand-in answers a GET with, with the given Authorization header if any. */
    private static int status(String url, String authorization) throws Exception {
        // A plain connection from the test JVM, outside the app, checks the URL's access rule
        // directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        int status = connection.getResponseCode();
        // Statuses of 400 and above put the body on the error stream. Reading it fully and closing
        // it ends the exchange before the status is returned.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) in.readAllBytes();
        }
        return status;
    }
}
