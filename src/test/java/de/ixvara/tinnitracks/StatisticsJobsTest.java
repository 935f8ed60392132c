package de.ixvara.tinnitracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;


import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.receivers.FeedbackAlarmReceiver;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private BackendServer server;
    private ServiceController<MediaPlayerService> service;
    /** The therapy frequency signIn gives the account. */
    private String frequency = "4000";

    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void listeningCountsAfterTenMinutesAndAShortSessionIsRolledBackWithAWarning() throws Exception {
        // a low tinnitus, so that a small 1000 Hz file can carry it
        frequency = "250";
        signIn("listening@example.com", 0);
        // a 15-minute track
        MainActivity main = downloaded("Long Tone", 15 * 60, 1000);
        // the wall clock goes with the main looper's (which runs a little faster than the seconds
        // the test lets pass, so the test measures it)
        long offset = System.currentTimeMillis() - SystemClock.uptimeMillis();
        DateTimeUtils.setCurrentMillisProvider(() -> offset + SystemClock.uptimeMillis());

        // two minutes, then paused from the notification (a remote control)
        long started = SystemClock.uptimeMillis();
        AppHost.tapTrack(main, "Long Tone");
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Activity player = host.settle();
        assertTrue(player instanceof MediaPlayerActivity);
        listen(120);
        assertTrue(app.getStatisticsManager().getDayQuotaContainsNonRelevantPlaytime());
        // The notification's pause goes through the system's media session service to the
        // session's callback, which makes this call; Robolectric's controller does not forward it.
        service.get().pausePlayback(true);
        long shortSession = (SystemClock.uptimeMillis() - started) / 1000;
        assertEquals(shortSession, app.getStatisticsManager().getDayQuotaInSeconds(), 1);
        listen(11);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Playback time not counted", shadowOf(warning).getTitle().toString());
        AppHost.press(warning, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app.getStatisticsManager().getDayQuotaInSeconds());

        // eleven minutes from the player's button: relevant after ten
        started = SystemClock.uptimeMillis();
        player.findViewById(R.id.player_playpause_button).performClick();
        listen(660);
        assertFalse(app.getStatisticsManager().getDayQuotaContainsNonRelevantPlaytime());
        player.findViewById(R.id.player_playpause_button).performClick();
        long longSession = (SystemClock.uptimeMillis() - started) / 1000;
        AppHost.await(() -> {
            listen(1);
            return seconds("listening@example.com", true) >= longSession - 1;
        });
        assertEquals(longSession, seconds("listening@example.com", true), 1);
        assertEquals(shortSession, seconds("listening@example.com", false), 1);
        assertEquals(longSession, app.getStatisticsManager().getDayQuotaInSeconds(), 1);
        // the player's statistics pager shows what is left of today's 90 minutes
        int left = 90 - app.getStatisticsManager().getDayQuotaInSeconds() / 60;
        awaitDrawn(() -> texts(player).contains(left + " min"));
        List<String> log = server.requestLog();
        assertTrue(log.contains("POST /mapi/v1/hearing_durations 201"));
        // what went out before the session counted is upgraded
        assertTrue(log.contains("PUT /mapi/v1/hearing_durations/update 200"));
    }

    @Test
    public void musicThatCannotCarryTheTinnitusFrequencyIsMarkedAndItsPlaytimeDoesNotCount() throws Exception {
        // 6300 Hz lies above half of an 8000 Hz sampling rate: the conversion rates the track 0
        frequency = "6300";
        signIn("bad-track@example.com", 0);
        MainActivity main = downloaded("Low Rate", 60, 8000);
        assertEquals(MusicTrack.MusicTrackRating.NEGATIVE, track("Low Rate").getRating());

        AppHost.tapTrack(main, "Low Rate");
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Activity player = host.settle();
        listen(30);
        assertTrue(service.get().isPlaying());
        awaitDrawn(() -> texts(player).contains(app.getString(R.string.DAYQUOTA_VIEW_WARNING_TEXT3)));
        assertEquals(0, app.getStatisticsManager().getDayQuotaInSeconds());
    }

    @Test
    public void mainScreenShowsTodaysQuotaTheWeekAndTheRatingFromTheServer() throws Exception {
        // registered six days ago; 30 min today, 90 min yesterday, 60 min three days ago
        signIn("progress@example.com", 6, 30, 90, 0, 60);
        // the app has fetched the recent days
        AppHost.await(() -> app.getStatisticsManager().getDayQuotaInSeconds() == 30 * 60);
        Activity main = host.launch();
        assertTrue(main instanceof MainActivity);

        // the list header's statistics pager: today's quota on its first page
        View header = shown(main, R.id.player_statistic_pager);
        awaitDrawn(() -> texts(header).contains("60 min"));
        // the week on the second page: no no-data label
        ((ViewPager) header).setCurrentItem(1);
        assertEquals(View.GONE, header.findViewById(R.id.no_data_label).getVisibility());
        // the overview on the third: average 180 / 7 days, which the stand-in's script rates 2
        ((ViewPager) header).setCurrentItem(2);
        awaitDrawn(() -> texts(header).contains("Between 10 and 30 minutes a day: a good start, listen a bit longer."));
        assertTrue(texts(header).contains("26 minutes per day"));
        assertTrue(texts(header).contains("3 of 7 days"));
    }

    @Test
    public void statisticsScreenShowsTheQuartersOrTheNoDataLabelOverDummyData() throws Exception {
        signIn("quarters@example.com", 0);
        Activity main = host.launch();

        // from the menu, with nothing listened yet
        main.findViewById(R.id.headbar_icon).performClick();
        main.findViewById(R.id.menue_statistic).performClick();
        Activity statistics = host.settle();
        assertTrue(statistics instanceof StatisticActivity);
        AppHost.await(() -> statistics.findViewById(R.id.browser_statistic).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, statistics.findViewById(R.id.no_data_label).getVisibility());
        assertTrue(texts(statistics).contains("Q2 2015"));
        // The row of the 14-week quarter, recycled for the 13-week one, holds only 13 bars, infos and axis labels.
        ListView list = statistics.findViewById(R.id.browser_statistic);
        View row = list.getChildAt(list.getHeaderViewsCount());
        ViewGroup graph = (ViewGroup) ((ViewGroup) row.findViewById(R.id.bars_container)).getChildAt(0);
        assertEquals(14, ((ViewGroup) graph.getChildAt(2)).getChildCount());
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list);
        for (View bars : new View[]{graph.getChildAt(0), ((ViewGroup) graph.getChildAt(1)).getChildAt(0), graph.getChildAt(2)}) {
            assertEquals(13, ((ViewGroup) bars).getChildCount());
        }
        statistics.finish();
        assertTrue(host.settle() instanceof MainActivity);

        // 45 min listened today; from the statistics button of the list header
        listened("quarters@example.com", 0, 45);
        main.findViewById(R.id.statistic_button).performClick();
        Activity again = host.settle();
        assertTrue(again instanceof StatisticActivity);
        AppHost.await(() -> again.findViewById(R.id.browser_statistic).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.no_data_label).getVisibility());
        LocalDate today = LocalDate.now(BERLIN);
        String shown = texts(again);
        assertTrue(shown, shown.contains("Q" + ((today.getMonthValue() - 1) / 3 + 1) + " " + today.getYear()));
        assertTrue(shown, shown.contains("45 minutes"));
    }

    @Test
    public void ratingDialogComesWhenItsDateHasComeForAnOnlineWellRatedUserAndLaterPostponesIt() throws Exception {
        // 75 min today on the first day: the stand-in's script rates that 4
        signIn("rating@example.com", 0, 75);
        AppHost.await(() -> app.getStatisticsManager().getRecentRating() != null
                && app.getStatisticsManager().getRecentRating().getRating() == 4);
        // installed today: the dialog waits a week
        assertFalse(app.getRatingManager().shouldShowRatingDialog());

        // a week later
        app.getLocalSettings().setAppRatingDialogAfter(DateTime.now().minusDays(1));
        AppHost.network(null, false);
        assertFalse(app.getRatingManager().shouldShowRatingDialog());
        AppHost.network(ConnectivityManager.TYPE_WIFI, false);

        host.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying the app?", shadowOf(dialog).getTitle().toString());
        AppHost.press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DateTime.now().withTimeAtStartOfDay().plusDays(14), app.getLocalSettings().getAppRatingShowDialogAfter());
        assertFalse(app.getRatingManager().shouldShowRatingDialog());
    }

    @Test
    public void weeklyAlarmPostsTheFeedbackAndTheVideoPlaysAfterTheMobileFeesPrompt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        signIn("feedback@example.com", 0, 20);
        Activity main = host.launch();
        assertTrue(main instanceof MainActivity);
        ShadowAlarmManager alarms = alarms();
        AppHost.await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // at the app's target SDK an implicit broadcast reaches no manifest receiver
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(broadcast, 0).size());
        assertEquals(FeedbackAlarmReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);

        // Sunday 14:00 comes; the phone is on mobile data
        AppHost.network(ConnectivityManager.TYPE_MOBILE, false);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New video", shadowOf(offer).getTitle().toString());
        AppHost.press(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Activity video = host.settle();
        assertTrue(video instanceof VideoActivity);

        // 20 min a day rates 2: its video; the system hands the screen its surface
        String url = "https://127.0.0.1:" + server.port() + "/videos/feedback-2.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        TextureView surface = video.findViewById(R.id.textureView);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_playback).getVisibility());

        // off Wi-Fi the app asks first
        video.findViewById(R.id.btn_playback).performClick();
        AlertDialog fees = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fees.isShowing());
        assertEquals("Mobile data", shadowOf(fees).getTitle().toString());
        AppHost.press(fees, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(View.GONE, video.findViewById(R.id.btn_playback).getVisibility());
    }

    @Test
    public void feedbackAlarmIsNextSundayAt14AndGoneWithVideoNotificationsOff() throws Exception {
        signIn("alarm@example.com", 0, 20);
        AppHost.await(() -> app.getStatisticsManager().getRecentRating() != null);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // from a Wednesday: the coming Sunday, the day summer time starts
        assertEquals(berlin(2024, 3, 31, 14, 0), nextFeedbackAlarm(berlin(2024, 3, 27, 10, 0)));
        // on Sunday before 14:00 that day, from 14:00 on a week later
        assertEquals(berlin(2024, 3, 31, 14, 0), nextFeedbackAlarm(berlin(2024, 3, 31, 13, 59)));
        assertEquals(berlin(2024, 4, 7, 14, 0), nextFeedbackAlarm(berlin(2024, 3, 31, 14, 0)));
        assertEquals(berlin(2024, 4, 7, 14, 0), nextFeedbackAlarm(berlin(2024, 3, 31, 20, 0)));

        app.getLocalSettings().setAllowVideoNotify(false);
        app.getVideoFeedback().scheduleFeedbackAlarm();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(app.getLocalSettings().getNotificationVideoSchedule());
    }

    // ---- arrangement and host's part

    /**
     * Registers an account, lets the server hold its therapy and what it listened to before
     * (minutes per German day, today first), and signs in through RemoteAPI as the app does; the
     * device is on Wi-Fi, past the walkthrough, the advice and the storage notice.
     */
    private void signIn(String email, int registeredDaysAgo, int... minutesByDaysAgo) throws Exception {
        server = BackendServer.ensureStarted();
        RemoteAPI api = app.getRemoteAPI();
        JSONObject user = new JSONObject().put("email", email).put("password", "secret-pass")
                .put("terms_version", "1").put("country_code", "DE");
        AtomicReference<Object> registered = new AtomicReference<>();
        api.requestPostUserRegistration(new JSONObject().put("user", user).put("health_privacy_checked", true),
                (result, error, response) -> registered.set(response)).start();
        AppHost.await(() -> registered.get() != null);
        synchronized (server) {
            BackendServer.User u = server.userByEmail(email);
            u.frequency = frequency;
            u.headphones = "over-ear";
            u.createdAt -= registeredDaysAgo * 24L * 60 * 60 * 1000;
        }
        for (int i = 0; i < minutesByDaysAgo.length; i++) {
            listened(email, i, minutesByDaysAgo[i]);
        }
        AppHost.network(ConnectivityManager.TYPE_WIFI, false);
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        api.loginWithUsername(email, "secret-pass", (success, error, response) -> loggedIn.set(success));
        AppHost.await(() -> loggedIn.get() != null);
        AppHost.pastFirstRun();
        app.getLocalSettings().setHasNotifiedStorageAdvice(true);
    }

    /**
     * A track of that length and sampling rate, converted on the server and downloaded by a tap on
     * Main, which this starts; the player service is bound as the system binds it.
     */
    private MainActivity downloaded(String title, int seconds, int rate) throws Exception {
        AppHost.upload(app.getRemoteAPI(), wav(seconds, rate), new JSONObject().put("extref", "test." + title)
                .put("file_name", title + ".wav").put("snd_tag_title", title).put("snd_tag_artist", "Test"));
        AppHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return track(title) != null;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        // the device has room for downloads
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        MainActivity main = (MainActivity) host.launch();
        AppHost.tapTrack(main, title);
        AppHost.await(() -> track(title).isPlayable());
        service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.get().onBind(null));
        return main;
    }

    /** The server holds relevant therapy listening of that many minutes on that German day. */
    private void listened(String email, int daysAgo, int minutes) {
        if (minutes == 0) {
            return;
        }
        long from = LocalDate.now(BERLIN).minusDays(daysAgo).atStartOfDay(BERLIN).toEpochSecond();
        synchronized (server) {
            BackendServer.User u = server.userByEmail(email);
            BackendServer.Duration d = new BackendServer.Duration();
            d.id = "earlier." + daysAgo;
            d.from = from;
            d.to = from + minutes * 60L;
            d.quality = 1;
            d.relevant = true;
            u.durations.put(d.id, d);
            u.lastRelevantDurationId = d.id;
        }
    }


    /**
     * The track plays for that many seconds while the app's requests answer (each second, some
     * milliseconds of real time pass for them).
     */
    private static void listen(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Seconds of listening the server holds for the account, relevant or not. */
    private int seconds(String email, boolean relevant) {
        synchronized (server) {
            int sum = 0;
            for (BackendServer.Duration d : server.userByEmail(email).durations.values()) {
                sum += d.relevant == relevant ? d.to - d.from : 0;
            }
            return sum;
        }
    }

    private MusicTrack track(String title) {
        List<MusicTrack> titles = app.getDataManager().getMusicLibrary().getModel().getTitles();
        for (MusicTrack t : titles != null ? titles : new ArrayList<MusicTrack>()) {
            if (title.equals(t.getTitleOrFilename())) {
                return t;
            }
        }
        return null;
    }



    /** A mono 8-bit WAV; its header gives the server the length and the sampling rate. */
    private static byte[] wav(int seconds, int rate) {
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 100 * Math.sin(i * 2 * Math.PI / 10)));
        }
        return b.array();
    }

    /** Where the one weekly feedback alarm goes when the app schedules it at that moment. */
    private long nextFeedbackAlarm(long now) {
        DateTimeUtils.setCurrentMillisFixed(now);
        app.getVideoFeedback().scheduleFeedbackAlarm();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(7 * 24 * 60 * 60 * 1000L, scheduled.get(0).getIntervalMs());
        assertEquals(scheduled.get(0).getTriggerAtMs(), app.getLocalSettings().getNotificationVideoSchedule().getMillis());
        return scheduled.get(0).getTriggerAtMs();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static long berlin(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, BERLIN).toInstant().toEpochMilli();
    }


    /** The texts of the visible text views on the screen, one a line. */
    private static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The view in the list the main screen shows. */
    private static View shown(Activity main, int id) {
        return ((ViewFlipper) main.findViewById(R.id.browser_switcher)).getCurrentView().findViewById(id);
    }

    /** Lets frames pass (layout, animations) and background requests answer until the condition holds. */
    private static void awaitDrawn(BooleanSupplier condition) {
        AppHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
