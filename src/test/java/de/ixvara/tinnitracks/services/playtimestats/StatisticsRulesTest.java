/*
 * Tests the playtime statistics rules directly, without screens. It covers how the collector
 * splits playtime into durations and queues upgrades, and the tracker driven by a fixed Joda clock
 * and the main looper. It also covers per-bucket overlap sums, German-day buckets fed by a
 * collector and merged with the server's recent days, ratings from a JavaScript function, and
 * picking a video source by width. Tests that move the Joda clock or the default zones rely on
 * tearDown to put them back, because later tests in the same JVM read them.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.javascript.JavaScriptFunction;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.models.remote.APIStatsRecent;
import de.ixvara.tinnitracks.models.remote.APIStatsVideo;
import de.ixvara.tinnitracks.utils.TimeZoneHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/** Session, bucket, German-day and rating-script rules of the playtime statistics. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsRulesTest {

    /**
     * Used to compute the expected German midnights independently of the code under test.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        TimeZone.setDefault(deviceZone);
        // Joda keeps its own default zone apart from TimeZone's, so both are reset or a later test
        // would still see New York.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(deviceZone));
    }

    @Test
    public void collectorSplitsPlaytimeIntoDurationsAndUpgradesThemWhenTheSessionBecomesRelevant() {
        HearingDurationCollector collector = HearingDurationCollector.collector();
        // With a 60 s chunk length, a working duration shorter than that is held back by
        // peekDurations, as the 10 s one below shows.
        collector.setMinHearingDurationChunkLength(60);

        // The two contiguous 30 s pieces, 1000..1030 and 1030..1060, join into one 60 s working
        // duration.
        collector.addPlaytime(1, 1000, 30);
        collector.addPlaytime(1, 1030, 30);
        // a gap ends the working duration: 1000..1060 is queued, 1070.. is the new working one
        collector.addPlaytime(1, 1070, 10);
        HearingDuration first = collector.getDurationsQueue().get(0);
        assertEquals(1, collector.getDurationsQueue().size());
        assertEquals(1000, first.getFrom());
        assertEquals(60, first.getDuration());
        // Not relevant yet, since the session has played only 70 s.
        assertFalse(first.isRelevant());

        // the 10 s working duration is below the chunk length and stays in the session
        List<HearingDuration> sent = collector.peekDurations(1000);
        // With 1000 as the argument, the whole eligible queue comes back, here only the 60 s
        // duration.
        assertEquals(Arrays.asList(first), sent);
        // Removing the peeked list stands for a successful send.
        collector.removePeekedDurations(sent);
        // sent but still the open session's: remembered in case the session becomes relevant
        assertEquals(Arrays.asList(first), collector.getRememberedDurations());

        // The server already holds the sent duration as non-relevant, so only its id is queued for
        // an upgrade, while the remembered copy and the working duration are flagged in place.
        collector.makeSessionRelevant();
        assertEquals(Arrays.asList(first.getIdentifier()), collector.getUpgradeIdsQueue());
        assertTrue(collector.getRememberedDurations().get(0).isRelevant());
        assertTrue(collector.getSession().getWorkingDuration().isRelevant());
        // upgrade ids go out before any duration
        assertTrue(collector.peekDurations(1000).isEmpty());
        // Clears the upgrade ids as if they had been sent, so later peeks see durations again.
        collector.removePeekedUpgradeIds(collector.peekUpgradeIds(1000));

        // a stored collector keeps the working duration in its queue
        HearingDurationCollector restored = HearingDurationCollector.restoredCollector(collector.store());
        // One session has begun so far, and the counter survives store and restore.
        assertEquals(1, restored.getSessionsCounter());
        // The 1070..1080 working duration appears in the restored queue, so a restart does not
        // lose it.
        assertEquals(1, restored.getDurationsQueue().size());
        assertTrue(restored.getDurationsQueue().get(0).isRelevant());

        // Ending the session moves the working duration into the queue, even though its 10 s is
        // below the chunk length.
        collector.endSession();
        List<HearingDuration> rest = collector.peekDurations(1000);
        assertEquals(1, rest.size());
        assertEquals(1070, rest.get(0).getFrom());
        assertTrue(rest.get(0).isRelevant());
        collector.removePeekedDurations(rest);

        // a session that ends before it is relevant forgets what it sent
        collector.addPlaytime(1, 5000, 120);
        collector.removePeekedDurations(collector.peekDurations(1000));
        // Three are remembered: 1000 and 1070 from the relevant session, and 5000 from the open
        // one.
        assertEquals(3, collector.getRememberedDurations().size());
        collector.endSession();
        // Only the 5000 duration of the session that never became relevant is dropped, so two
        // relevant ones remain.
        assertEquals(2, collector.getRememberedDurations().size());
        for (HearingDuration d : collector.getRememberedDurations()) {
            assertTrue(d.isRelevant());
        }
    }

    @Test
    public void trackerCountsAClockJumpAsOneSecondAndEndsTheSessionTenSecondsAfterTheLastTick() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // A cache directory of its own, so the restored tracker starts without state from other
        // tests.
        FileCache cache = new FileCache(new File(app.getCacheDir(), "tracker-rules"));
        PlaytimeTracker tracker = PlaytimeTracker.restoredTracker(cache, app.getRemoteAPI());
        // A fixed epoch-millisecond start, so every tick sets an exact wall-clock time.
        long t0 = 1700000000000L;
        DateTimeUtils.setCurrentMillisFixed(t0);

        tracker.setPlayingMusicWithQuality(1);
        tracker.beginTracking();
        tick(t0 + 1000);
        // the device clock jumps ahead 30 s, then back 11 s: each counts one second
        tick(t0 + 31000);
        // Ticks to t0+1 s, t0+31 s and t0+20 s each add one second, giving 3 rather than the
        // clock's differences.
        tick(t0 + 20000);
        HearingSession session = tracker.getCollector().getSession();
        assertEquals(3, session.getTotalDuration());
        // Three seconds are far below the ten minutes a session needs to become relevant.
        assertFalse(session.isRelevant());

        tracker.endTracking();
        // At 9.9 s after endTracking the session is still the same object; at 10.1 s it has ended
        // and been cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertSame(session, tracker.getCollector().getSession());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(tracker.getCollector().getSession());

        // ten minutes of playing make the next session relevant
        tracker.beginTracking();
        // Starts from t0+20 s, where the clock was left, and steps one second at a time, so no
        // jump is involved; the loop stops one tick short of the threshold.
        for (int i = 1; i < PlaytimeTracker.SESSION_MAKE_RELEVANT_DURATION_SECONDS; i++) {
            tick(t0 + 20000 + i * 1000L);
        }
        assertFalse(tracker.getCollector().getSession().isRelevant());
        // The last tick reaches the threshold, and the new session turns relevant on exactly that
        // second.
        tick(t0 + 20000 + PlaytimeTracker.SESSION_MAKE_RELEVANT_DURATION_SECONDS * 1000L);
        assertTrue(tracker.getCollector().getSession().isRelevant());
        tracker.teardown();
    }

    @Test
    public void bucketsCountTheOverlapOfEachDurationOnce() {
        // The bucket covers 1000..2000 and is dated 31 March 2024.
        MutablePlaytimeBucket bucket = new MutablePlaytimeBucket(new LocalDate(2024, 3, 31), 1000, 2000);
        // The arguments are id, relevance, quality, start and length: 900..1100 overlaps the
        // bucket by 100 s, which counts as non-relevant.
        HearingDuration d = HearingDuration.create("a", false, 1, 900, 200);
        assertTrue(bucket.maybePutDuration(d));
        assertEquals(100, bucket.getLocalNonRelevantSum());
        // the grown and relevant duration replaces its earlier contribution
        assertTrue(bucket.maybePutDuration(HearingDuration.create("a", true, 1, 900, 300)));
        assertEquals(0, bucket.getLocalNonRelevantSum());
        assertEquals(200, bucket.getLocalRelevantSum());
        // 2000..2050 starts at the bucket's end, so the end is exclusive and nothing is put.
        assertFalse(bucket.maybePutDuration(HearingDuration.create("b", true, 1, 2000, 50)));
        bucket.setRemoteRelevantSum(60);
        // The 60 s from the server plus the 200 s local relevant overlap give 260.
        assertEquals(260, bucket.getTotalSum());
        // Removal goes by identifier: d is the old non-relevant object, yet its relevant
        // replacement's 200 s go, leaving the remote 60.
        assertTrue(bucket.removeDuration(d));
        assertEquals(60, bucket.getTotalSum());
    }

    @Test
    public void accumulatorKeepsGermanDaysAndRollsBackASessionThatNeverBecameRelevant() throws Exception {
        // The device is in New York; the buckets follow German days. 31 March 2024 has 23 hours in
        // Germany (summer time starts).
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Joda's default zone is set as well, so any code that uses Joda without an explicit zone
        // also sees New York.
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        // Parsed as German time, so "now" is noon on 31 March in Germany whatever the device zone.
        DateTime noon = TimeZoneHelper.german().parseDateTime("yyyyMMdd HH:mm", "20240331 12:00");
        long midnight = ZonedDateTime.of(2024, 3, 31, 0, 0, 0, 0, BERLIN).toEpochSecond();
        long dayBefore = ZonedDateTime.of(2024, 3, 30, 0, 0, 0, 0, BERLIN).toEpochSecond();

        HearingDurationCollector collector = HearingDurationCollector.collector();
        // Seven daily buckets ending at the day of noon, fed by the collector's durations.
        PlaytimeAccumulator accumulator = new PlaytimeAccumulator(noon, 7, collector, null);
        Set<Integer> updated = new TreeSet<>();
        // Records which bucket indexes each update touches.
        accumulator.setDelegate(new Delegate(updated));

        List<? extends PlaytimeBucket> buckets = accumulator.getBuckets();
        // Index 0 is today and higher indexes go back in time, as bucket 1 below shows.
        assertEquals(new LocalDate(2024, 3, 31), buckets.get(0).getDate());
        assertEquals(midnight, buckets.get(0).getFrom());
        // The summer-time change makes this German day 23 hours long.
        assertEquals(23 * 3600, buckets.get(0).getTo() - buckets.get(0).getFrom());
        assertEquals(dayBefore, buckets.get(1).getFrom());
        // Adjacent buckets share their boundary, so no second falls between them.
        assertEquals(midnight, buckets.get(1).getTo());

        // 23:55 to 00:05 German time (still 30 March in New York) is split across two days
        collector.addPlaytime(1, midnight - 300, 600);
        assertEquals(300, buckets.get(0).getLocalNonRelevantSum());
        assertEquals(300, buckets.get(1).getLocalNonRelevantSum());
        assertEquals(new TreeSet<>(Arrays.asList(0, 1)), updated);
        // bad-quality playtime counts nowhere
        collector.addPlaytime(0, midnight + 300, 60);
        assertEquals(300, buckets.get(0).getTotalSum());

        collector.makeSessionRelevant();
        collector.endSession();
        // Making the session relevant moves today's 300 s from the non-relevant sum to the
        // relevant one.
        assertEquals(300, buckets.get(0).getLocalRelevantSum());

        // a short session counts while it lasts and is rolled back when it ends
        collector.addPlaytime(1, midnight + 3600, 120);
        assertEquals(120, buckets.get(0).getLocalNonRelevantSum());
        collector.endSession();
        // Ending it without becoming relevant takes its 120 s out again, and only the first
        // session's 300 relevant seconds stay.
        assertEquals(0, buckets.get(0).getLocalNonRelevantSum());
        assertEquals(300, buckets.get(0).getTotalSum());

        // the server's recent days (minutes, newest first, its today one day on) replace what it
        // has received: the first session's durations
        String lastId = collector.getDurationsQueue().get(1).getIdentifier();
        // The server's today, 1 April, is one day past local today, so 0 belongs to 1 April, 10.5
        // min to 31 March (630 s) and 2 min to 30 March (120 s).
        JSONObject recent = new JSONObject().put("today", "20240401").put("recent", new JSONArray(Arrays.asList(0, 10.5, 2)))
                .put("last_duration_id", lastId);
        accumulator.updateWithRemoteRecentStats(APIStatsRecent.create(recent));
        assertEquals(630, buckets.get(0).getRemoteRelevantSum());
        assertEquals(120, buckets.get(1).getRemoteRelevantSum());
        // The 630 remote seconds replace the 300 local ones, because the received durations no
        // longer count locally.
        assertEquals(630, buckets.get(0).getTotalSum());
        assertEquals(1, collector.getDurationsQueue().size());
    }

    @Test
    public void ratingScriptRunsInRhinoAndNeedsEveryKeyAndAText() throws Exception {
        // The script rates 4 when the average is at least 60, otherwise 2; it adds a video rating
        // of 5 only for seven days and drops day_count for a single day.
        String script = "function analyze_recent_usage(recent) {\n"
                + "  var sum = 0, significant = 0;\n"
                + "  for (var i = 0; i < recent.length; i++) { sum += recent[i]; if (recent[i] >= 30) significant++; }\n"
                + "  var avg = sum / recent.length;\n"
                + "  var r = {rating: avg >= 60 ? 4 : 2, duration_avg: avg, day_count: recent.length, day_count_significant: significant};\n"
                + "  if (recent.length == 7) r.video_rating = 5;\n"
                + "  if (recent.length == 1) delete r.day_count;\n"
                + "  return r;\n"
                + "}\n";
        JavaScriptFunction function = new JavaScriptFunction("analyze_recent_usage", script);
        // Only rating 2 has a text, so any result rated 4 has none.
        Map<String, String> texts = new HashMap<>();
        texts.put("2", "a good start");
        Map<String, APIStatsVideo> videos = new HashMap<>();
        videos.put("2", video("two"));
        videos.put("5", video("five"));

        // 90, 30, 0 and 0 sum to 120: the average is 30, the rating 2, and two days reach 30 and
        // count as significant.
        PlaytimeStatisticsRecentRating rating = PlaytimeStatisticsRecentRating.createWithFunction(function, texts, videos,
                Arrays.asList(90.0, 30.0, 0.0, 0.0));
        assertEquals(2, rating.getRating());
        assertEquals("a good start", rating.getRatingText());
        assertEquals(30.0, rating.getDailyDurationAverageMinutes(), 1e-9);
        assertEquals(4, rating.getDaysTotal());
        assertEquals(2, rating.getDaysSignificant());
        // without a video rating, the video goes by the rating
        assertEquals(2, rating.getVideoRating());
        assertSame(videos.get("2"), rating.getRatedVideo());

        // Seven days of 1 minute still rate 2, but their video rating of 5 selects the "five"
        // video.
        PlaytimeStatisticsRecentRating week = PlaytimeStatisticsRecentRating.createWithFunction(function, texts, videos,
                Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0));
        assertEquals(5, week.getVideoRating());
        assertSame(videos.get("5"), week.getRatedVideo());

        // a rating without a text, a result without day_count, a script without the function
        assertNull(PlaytimeStatisticsRecentRating.createWithFunction(function, texts, videos, Arrays.asList(60.0, 60.0)));
        // A single day makes the script delete day_count, so null.
        assertNull(PlaytimeStatisticsRecentRating.createWithFunction(function, texts, videos, Arrays.asList(5.0)));
        // The script defines no analyze_recent_usage, so null.
        assertNull(PlaytimeStatisticsRecentRating.createWithFunction(new JavaScriptFunction("analyze_recent_usage", "var x = 1;"),
                texts, videos, Arrays.asList(5.0, 5.0)));
    }

    @Test
    public void feedbackVideoPlaysTheWidestSourceThatFits() throws Exception {
        JSONArray sources = new JSONArray()
                .put(new JSONObject().put("url", "https://videos.example/720.mp4").put("width", 720).put("format", "mp4"))
                .put(new JSONObject().put("url", "https://videos.example/480.mp4").put("width", 480).put("format", "mp4"));
        APIStatsVideo video = APIStatsVideo.create(new JSONObject().put("sources", sources));
        // Both sources fit a width of 1000, and the wider 720 one wins.
        assertEquals("https://videos.example/720.mp4", video.getURLFor(1000));
        // 720 exceeds 600, so the 480 source is the widest that fits.
        assertEquals("https://videos.example/480.mp4", video.getURLFor(600));
    }

    /** The wall clock moves to the given time while the main looper runs one second. */
    private static void tick(long millis) {
        // The clock is set before the looper runs, so callbacks during that second read the new
        // time.
        DateTimeUtils.setCurrentMillisFixed(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static APIStatsVideo video(String name) throws Exception {
        // A single 640-wide source, enough for the rating to pick a video by identity.
        JSONObject source = new JSONObject().put("url", "https://videos.example/" + name + ".mp4").put("width", 640).put("format", "mp4");
        return APIStatsVideo.create(new JSONObject().put("sources", new JSONArray().put(source)));
    }

    /** PlaytimeStatistics' rule: only therapy quality (> 0) counts; records the updated days. */
    private static final class Delegate implements PlaytimeAccumulatorDelegate {
        /**
         * Shared with the test, which compares it to the expected bucket indexes.
         */
        private final Set<Integer> updated;

        Delegate(Set<Integer> updated) {
            this.updated = updated;
        }

        @Override
        public boolean shouldUseDurationWithQuality(PlaytimeAccumulator accumulator, int quality) {
            // Quality 0 is refused, so such playtime reaches no bucket.
            return quality > 0;
        }

        @Override
        public void didUpdateBuckets(PlaytimeAccumulator accumulator, Set<Integer> bucketIndexes) {
            // Accumulates across calls, so the test sees every index touched since it started.
            updated.addAll(bucketIndexes);
        }

        @Override
        public void didStartSession(HearingDurationCollector collector, HearingSession session) {
        }

        @Override
        public void didEndSession(HearingDurationCollector collector, HearingSession session) {
        }
    }
}
