/*
 * Walks new users through first-run setup and the later therapy screens: walkthrough pages,
 * initial advice, headphone and frequency choice, and frequency changes from settings. Each test
 * signs up its own user on BackendServer and marks first-run steps done where it must start
 * further in. It then launches with a new AppHost, whose settle returns the activity in front
 * after each step. Fragments are found by tag and driven through their input field and next
 * button. The SetupActivity shared preferences hold the first-run flags, and server state is read
 * under synchronized (server).
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrirel.utils.AppUtils;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.setting.BaseChangeFrequencyMyFragment;
import de.ixvara.tinnitracks.managers.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    /**
     * The Robolectric application, also used here to read strings and the data manager.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void walkthroughShowsFourPagesFollowsItsLinksAndIsSkippedOnceClosed() throws Exception {
        BackendServer.ensureStarted();
        AppHost.signUp("setup-walk@example.com", "secret-pass");
        AppHost host = new AppHost();
        Activity setup = host.launch();
        Fragment walkthrough = setup.getFragmentManager().findFragmentByTag("Walktrough");
        ViewPager pager = walkthrough.getView().findViewById(R.id.pager);

        Set<String> titles = new TreeSet<>();
        Set<String> links = new TreeSet<>();
        // The pager keeps several pages as children at once, so each step scans all of its
        // WebViews. The TreeSets drop titles and links already seen, and a link is followed only
        // the first time it is added.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            host.settle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                WebView web = (WebView) pager.getChildAt(i);
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
                Matcher title = Pattern.compile("<h1>(.*?)</h1>").matcher(html);
                // Every page must have an h1 title. After the four pages there must be four
                // distinct titles and two distinct app-scheme links.
                assertTrue(title.find());
                titles.add(title.group(1));
                Matcher link = Pattern.compile("href=\"(tinnitracks://[^\"]+)\"").matcher(html);
                if (link.find() && links.add(link.group(1))) {
                    // The href is HTML-escaped, so &amp; becomes & before the URL is handed to the
                    // WebView client.
                    followLink(web, link.group(1).replace("&amp;", "&"));
                }
            }
        }
        assertEquals(4, titles.size());
        assertEquals(2, links.size());

        // Next on the walkthrough stores the current app info as LastVersionStarted and moves on
        // to the headphone step. A fresh launch then skips the walkthrough and goes to the initial
        // advice.
        clickNext(walkthrough);
        host.settle();
        assertEquals(AppUtils.getAppInfo(app), preferences().getString("LastVersionStarted", null));
        assertNotNull(setup.getFragmentManager().findFragmentByTag("Headphone"));
        assertEquals(InitialAdviceActivity.class, new AppHost().launch().getClass());
    }

    @Test
    public void initialAdviceIsShownOnceAndHelpShowsTheAdvicePage() throws Exception {
        BackendServer.ensureStarted();
        RemoteAPI api = AppHost.signUp("setup-advice@example.com", "secret-pass");
        // With frequency and headphones set and LastVersionStarted matching this app, launch goes
        // to the initial advice instead of the walkthrough.
        AppHost.updateUser(api, new JSONObject().put("frequency", "4000").put("headphones", "in-ear"));
        preferences().edit().putString("LastVersionStarted", AppUtils.getAppInfo(app)).commit();
        AppHost host = new AppHost();
        Activity advice = host.launch();
        assertEquals(InitialAdviceActivity.class, advice.getClass());
        assertNotNull(AppHost.findText(advice.getWindow().getDecorView(), app.getString(R.string.ADVICE_TEXT_LISTENING)));
        clickNext(advice.getFragmentManager().findFragmentByTag("Advice1"));
        host.settle();
        assertNotNull(AppHost.findText(advice.getWindow().getDecorView(), app.getString(R.string.ADVICE_TEXT_MUSIC)));
        // Finish on the second advice page records AdviceActivityShown, so a later launch goes
        // straight to MainActivity.
        advice.getFragmentManager().findFragmentByTag("Advice2").getView().findViewById(R.id.finish_button).performClick();
        Activity main = host.settle();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(preferences().getBoolean("AdviceActivityShown", false));
        assertEquals(MainActivity.class, new AppHost().launch().getClass());

        // Advice stays reachable afterwards as its own page from the information screen.
        main.findViewById(R.id.menue_informations).performClick();
        clickText(host.settle(), R.string.ADVICE_TITLE);
        Activity page = host.settle();
        assertEquals(AdviceActivity.class, page.getClass());
        assertEquals(page.getString(R.string.ADVICE_TITLE), ((TextView) page.findViewById(R.id.label)).getText().toString());
        assertNotNull(AppHost.findText(page.getWindow().getDecorView(), app.getString(R.string.ADVICE_TEXT)));
    }

    @Test
    public void setupSendsTheChosenHeadphoneAndFrequencyInOneUpdateThenGoesToMain() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        RemoteAPI api = AppHost.signUp("setup-therapy@example.com", "secret-pass");
        // The server's on-ear shows as preselected at row 1 of four rows. Row 2 is then chosen,
        // and the final server check shows it stands for in-ear.
        AppHost.updateUser(api, new JSONObject().put("headphones", "on-ear"));
        AppHost.pastFirstRun();
        AppHost host = new AppHost();
        Activity setup = host.launch();
        Fragment headphone = setup.getFragmentManager().findFragmentByTag("Headphone");
        ListView list = headphone.getView().findViewById(R.id.list);
        assertEquals(4, list.getChildCount());
        assertEquals(app.getString(R.string.HEADPHONE_OTHER), ((TextView) list.getChildAt(3).findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.selected_icon).getVisibility());
        list.performItemClick(list.getChildAt(2), 2, 2);
        clickNext(headphone);
        host.settle();
        enterFrequency(setup, "Frequence1", "4000");
        host.settle();
        // Requests logged before the second entry are skipped, so the count covers only what
        // confirming sends: exactly one PUT update that carries both headphone and frequency.
        int logged = server.requestLog().size();
        enterFrequency(setup, "Frequence2", "4000");

        assertEquals(MainActivity.class, host.settle().getClass());
        assertEquals(1, server.requestLog().subList(logged, server.requestLog().size()).stream()
                .filter(line -> line.startsWith("PUT /mapi/v1/user/update")).count());
        synchronized (server) {
            assertEquals("4000", server.userByEmail("setup-therapy@example.com").frequency);
            assertEquals("in-ear", server.userByEmail("setup-therapy@example.com").headphones);
        }
    }

    @Test
    public void headphoneChangesFromTheHeadphoneScreenAndFromSettings() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        RemoteAPI api = AppHost.signUp("setup-headphone@example.com", "secret-pass");
        AppHost.updateUser(api, new JSONObject().put("frequency", "4000").put("headphones", "on-ear"));
        AppHost.pastFirstRun();
        AppHost host = new AppHost();
        Activity main = host.launch();
        // The headphone button on MainActivity opens HeadphoneActivity. Confirming row 0 stores
        // over-ear and returns to the same MainActivity instance.
        main.findViewById(R.id.sennheiser_button).performClick();
        Activity screen = host.settle();
        assertEquals(HeadphoneActivity.class, screen.getClass());
        chooseHeadphoneAndConfirm(screen.getFragmentManager().findFragmentById(R.id.sennheiser_headphone), 0);
        assertEquals(main, host.settle());
        synchronized (server) {
            assertEquals("over-ear", server.userByEmail("setup-headphone@example.com").headphones);
        }

        main.findViewById(R.id.menue_settings).performClick();
        Activity settings = host.settle();
        clickText(settings, R.string.label_settings_headphone);
        host.settle();
        // Opened from settings, the headphone fragment sits on the back stack. Confirming row 2
        // stores in-ear and pops it, leaving the back stack empty.
        chooseHeadphoneAndConfirm(settings.getFragmentManager().findFragmentByTag("SettingsHeadphoneFragment"), 2);
        host.settle();
        assertEquals(0, settings.getFragmentManager().getBackStackEntryCount());
        synchronized (server) {
            assertEquals("in-ear", server.userByEmail("setup-headphone@example.com").headphones);
        }
    }

    @Test
    public void frequencyOutsideTheRangeOrNotMatchingTheFirstEntryIsNotTaken() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        AppHost.signUp("setup-rules@example.com", "secret-pass");
        AppHost.pastFirstRun();
        AppHost host = new AppHost();
        Activity setup = host.launch();
        clickNext(setup.getFragmentManager().findFragmentByTag("Headphone"));
        host.settle();
        Fragment frequency1 = setup.getFragmentManager().findFragmentByTag("Frequence1");
        // 199 and 20001 each sit one past an end of the accepted range, and 200 is taken below, so
        // the lower bound is inclusive. Each value hides Next and, when next is forced, gets the
        // range alert without adding Frequence2.
        for (String outside : new String[]{"199", "20001"}) {
            type(frequency1, outside);
            assertEquals(View.INVISIBLE, frequency1.getView().findViewById(R.id.next).getVisibility());
            // Next is withheld; the screen's next action itself still meets the range guard's alert.
            ((BaseChangeFrequencyMyFragment) frequency1).next();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.ALERT_FREQUENCY_NOT_IN_RANGE_TEXT), shadowOf(alert).getMessage().toString());
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertNull(setup.getFragmentManager().findFragmentByTag("Frequence2"));
        }
        // The second entry must equal the first: 201 hides Next, while 200 shows it.
        enterFrequency(setup, "Frequence1", "200");
        host.settle();
        Fragment frequency2 = setup.getFragmentManager().findFragmentByTag("Frequence2");
        type(frequency2, "201");
        assertEquals(View.INVISIBLE, frequency2.getView().findViewById(R.id.next).getVisibility());
        type(frequency2, "200");
        assertEquals(View.VISIBLE, frequency2.getView().findViewById(R.id.next).getVisibility());
        // The imprint opened over the entry and closed again leaves the typed value in place.
        setup.findViewById(R.id.prev_icon).performClick();
        host.settle().findViewById(R.id.prev_icon).performClick();
        assertEquals(setup, host.settle());
        assertEquals("200", ((EditText) frequency2.getView().findViewById(R.id.input)).getText().toString());
        synchronized (server) {
            // Setup was never confirmed, so no frequency reached the server and the user's value
            // stays null.
            assertNull(server.userByEmail("setup-rules@example.com").frequency);
        }
    }

    @Test
    public void aFrequencyChangeInSettingsResetsDownloadsOnlyWhenTheValueDiffers() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        RemoteAPI api = AppHost.signUp("setup-reset@example.com", "secret-pass");
        AppHost.updateUser(api, new JSONObject().put("frequency", "4000").put("headphones", "on-ear"));
        // A track is downloaded before launch, so the settings change can be seen either to keep
        // or to clear the download cache.
        String track = downloadedTrack(api);
        AppHost.pastFirstRun();
        AppHost host = new AppHost();
        Activity main = host.launch();
        main.findViewById(R.id.menue_settings).performClick();
        Activity settings = host.settle();

        // Entering the current 4000 again keeps the cached track. Then 5000 differs, empties the
        // cache and is stored on the server.
        changeFrequencyInSettings(host, settings, "4000");
        assertTrue(app.getDataManager().getMusicDownloader().getCachedIdentifiers().contains(track));

        changeFrequencyInSettings(host, settings, "5000");
        assertTrue(app.getDataManager().getMusicDownloader().getCachedIdentifiers().isEmpty());
        synchronized (server) {
            assertEquals("5000", server.userByEmail("setup-reset@example.com").frequency);
        }
    }

    /** Follows a link as the WebView does on a tap: its client sees the URL first. */
    private void followLink(WebView web, String url) {
        // shouldOverrideUrlLoading must return true. An alert link then shows a dialog titled
        // Frequency, dismissed with its positive button; any other link starts a VIEW intent at a
        // fixed web address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        if (url.startsWith("tinnitracks://alert")) {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Frequency", shadowOf(alert).getTitle().toString());
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://www.example.com", browser.getDataString());
        }
    }

    /** Settings → frequency, both entries, confirm; returns when the update has answered. */
    private static void changeFrequencyInSettings(AppHost host, Activity settings, String hz) {
        clickText(settings, R.string.label_settings_frequency);
        host.settle();
        enterFrequency(settings, "Frequence1Fragment", hz);
        host.settle();
        enterFrequency(settings, "Frequence2Fragment", hz);
        // In settings the second entry ends in a confirmation dialog. The change counts as
        // answered once the frequency fragments have left the back stack.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> settings.getFragmentManager().getBackStackEntryCount() == 0);
    }

    private static void chooseHeadphoneAndConfirm(Fragment headphone, int row) {
        ListView list = headphone.getView().findViewById(R.id.list);
        // The list may not be filled when the fragment appears, so the helper waits for all four
        // rows before clicking.
        AppHost.await(() -> list.getChildCount() == 4);
        list.performItemClick(list.getChildAt(row), row, row);
        clickNext(headphone);
        // Next asks for confirmation, and its positive button commits the choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void enterFrequency(Activity activity, String tag, String hz) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        type(fragment, hz);
        // Setting the text alone already updates Next's visibility, as the range test shows; the
        // click then runs the step a user tap would.
        clickNext(fragment);
    }

    private static void clickNext(Fragment fragment) {
        fragment.getView().findViewById(R.id.next).performClick();
    }

    private static void type(Fragment fragment, String text) {
        ((EditText) fragment.getView().findViewById(R.id.input)).setText(text);
    }

    private static SharedPreferences preferences() {
        // Holds the flags these tests set or read: LastVersionStarted, AdviceActivityShown and
        // StartCounseling.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SetupActivity", Context.MODE_PRIVATE);
    }

    /** Uploads a short file for conversion and lets the app download the converted track. */
    private String downloadedTrack(RemoteAPI api) throws Exception {
        // Uploads 64,000 zero bytes under the given extref and file name; the returned identifier
        // names the track.
        String id = AppHost.upload(api, new byte[64000], new JSONObject().put("extref", "setup-tone")
                .put("file_name", "tone.mp3")).getIdentifier();
        DataManager dm = app.getDataManager();
        AtomicReference<Boolean> updated = new AtomicReference<>();
        // The remote media list is refreshed first so the library knows the new id. Any answer,
        // true or false, ends the wait.
        dm.updateRemoteMediaCompletion((success, error) -> updated.set(success));
        AppHost.await(() -> updated.get() != null);
        AppHost.freeDiskSpace();
        dm.getMusicLibrary().download(id);
        // The download finishes out of line, and the id appearing among cached identifiers marks
        // it done.
        AppHost.await(() -> dm.getMusicDownloader().getCachedIdentifiers().contains(id));
        return id;
    }
}
