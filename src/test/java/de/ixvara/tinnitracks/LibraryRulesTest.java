/*
 * Checks rules the music library and its transfer jobs depend on, each in a separate test: the
 * default artwork loading through the app's image provider, the media poll limiter's intervals and
 * error back-off, when a track counts as playable, how the decrypt key is built and undoes the XOR
 * of a downloaded file, natural ordering of titles, and a file cache surviving a new instance. The
 * limiter test fixes the Joda clock and moves it by hand through secondsUntilNextSend, so
 * releaseClock puts it back after every test. The playable test builds each variant of one server
 * track through the track helper and the Change callback.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;
import com.lorrirel.utils.math.SizeSpec;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.media.MediaUtils;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.utils.NaturalOrderComparator;
import de.ixvara.tinnitracks.utils.RequestPollingLimiter;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/** The rules the library and transfer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @After
    public void releaseClock() {
        // Without this the fixed clock set by the limiter test would stay frozen for every later
        // test in the same runner.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void theDefaultArtworkLoadsFromTheAppsAssetsThroughItsImageProvider() {
        // as the notification loads a track's artwork, for a track that has none
        AtomicReference<Object> loaded = new AtomicReference<>();
        // Asks for a 64×64 image fitted by aspect ratio and centred. The second argument is passed
        // as null.
        ImageProvider.ImageSpec spec = new ImageProvider.ImageSpec(new SizeSpec(new Size(64, 64), ScaleMode.ASPECT_FIT, Alignment.CENTER), null);
        // The callback stores the image when info is present, and the raw response otherwise, so
        // the reference becomes non-null on failure too and the wait below always ends.
        AppHost.app().getImageProvider().loadImage(new Resource(MusicTrack.getDefaultArtworkURL()), spec,
                (info, response) -> loaded.set(info == null ? response : info.getImage()));
        AppHost.await(() -> loaded.get() != null);
        // On failure the message shows whatever came back instead of a bitmap.
        assertTrue(String.valueOf(loaded.get()), loaded.get() instanceof Bitmap);
    }

    @Test
    public void pollingLimiterWaitsItsIntervalAfterEachSendAndBacksOffOnErrors() {
        // configured as DataManager configures the media poll
        RequestPollingLimiter limiter = new RequestPollingLimiter();
        limiter.setIntervalOnErrorGain(DataManager.REMOTE_MEDIA_POLL_INTERVAL_ERROR_GAIN);
        limiter.setIntervalOnErrorMin(DataManager.REMOTE_MEDIA_POLL_INTERVAL_ERROR_MIN);
        limiter.setIntervalOnErrorMax(DataManager.REMOTE_MEDIA_POLL_INTERVAL_ERROR_MAX);
        limiter.setIntervalOnTimeout(DataManager.REMOTE_MEDIA_POLL_INTERVAL_TIMEOUT);
        // Fixes the Joda clock at 1,000,000 ms so the limiter sees only the time that
        // secondsUntilNextSend sets.
        DateTimeUtils.setCurrentMillisFixed(1_000_000L);
        assertTrue(limiter.shouldSendRequest());

        limiter.didSendRequest();
        // Right after a send, at the same instant, the limiter holds the next request back.
        assertFalse(limiter.shouldSendRequest());
        limiter.didEndRequestWithNewInterval(DataManager.REMOTE_MEDIA_DEFAULT_POLL_INTERVAL_ACTIVE);
        // After a normal end with the active poll interval, the next send is allowed 5 whole
        // seconds later.
        assertEquals(5, secondsUntilNextSend(limiter));

        // errors multiply the interval by 1.3, kept within 60..300 s
        limiter.didSendRequest();
        // secondsUntilNextSend leaves the clock where the wait ended, so every later send is
        // measured from that moment.
        limiter.didFailRequestWithError();
        assertEquals(61, secondsUntilNextSend(limiter));
        limiter.didSendRequest();
        limiter.didFailRequestWithError();
        // 61 × 1.3 ≈ 79, so the second error grows the wait by the gain.
        assertEquals(79, secondsUntilNextSend(limiter));
        // Six more errors would give about 79 × 1.3⁶ ≈ 381 s, so the cap applies and the count
        // stops one second past it.
        for (int i = 0; i < 6; i++) {
            limiter.didSendRequest();
            limiter.didFailRequestWithError();
        }
        assertEquals(301, secondsUntilNextSend(limiter));

        limiter.didSendRequest();
        // A timeout uses its own interval rather than the error gain, so the wait falls back from
        // the capped value.
        limiter.didFailRequestWithTimeout();
        assertEquals(31, secondsUntilNextSend(limiter));
    }

    @Test
    public void trackIsPlayableOnlyForTheUsersFrequencyAndHeadphonesWithPlayableSeconds() throws Exception {
        // Signs up a user with a therapy, gives the account one track and downloads it through the
        // main screen, using the helpers of LibraryJobsTest.
        LibraryJobsTest.signedUpWithTherapy("rules-playable@example.com");
        LibraryJobsTest.accountHolds("Morning Song", "Anna", "First Album");
        MainActivity main = LibraryJobsTest.launchMain();
        LibraryJobsTest.downloadedTrack(main, "Morning Song");
        RemoteAPI api = main.getRemoteAPI();
        AtomicReference<JSONObject> media = new AtomicReference<>();
        // Reads the media list straight from the API to get the server's JSON for the uploaded
        // track.
        api.requestGetMediaCompletion((result, error, response) -> media.set(response.getJSONObjectData())).start();
        AppHost.await(() -> media.get() != null);
        // Kept as a string so that each variant below parses a fresh copy and the changes never
        // add up.
        String json = media.get().getJSONArray("uploads").getJSONObject(0).toString();

        // the user's therapy: 4000 Hz, over-ear; the server's track was converted for it
        assertTrue(track(main, json, t -> t).isPlayable());
        assertFalse(track(main, json, t -> params(t).put("freq", 5000)).isPlayable());
        assertFalse(track(main, json, t -> params(t).put("headphones", "in-ear")).isPlayable());
        assertFalse(track(main, json, t -> t.put("playable_seconds", 0)).isPlayable());
        assertFalse(track(main, json, t -> t.put("playable", false)).isPlayable());
    }

    @Test
    public void decryptKeyIsTenMd5sOfTrackConversionAndUserAndRestoresTheChecksummedAudio() throws Exception {
        BackendServer.ensureStarted();
        RemoteAPI api = AppHost.signUp("rules-key@example.com", "secret-pass");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String userId = api.getUser().getUser().getIdentifier();

        // The track and conversion identifiers are joined with no separator before the key is
        // built.
        byte[] key = MediaUtils.buildDecryptKey(app, "track1" + "conv1");

        StringBuilder expected = new StringBuilder();
        // Builds ten MD5 strings of the track, conversion, user id and counter i, for i from 0 to
        // 9, joined in order.
        for (int i = 0; i < 10; i++) {
            expected.append(HashUtils.hashMD5(("track1conv1" + userId + i).getBytes(StandardCharsets.UTF_8)));
        }
        assertEquals(expected.toString(), new String(key, StandardCharsets.UTF_8));
        // 10 hashes × 32 characters give 320 bytes.
        assertEquals(320, key.length);

        byte[] audio = Files.readAllBytes(LibraryJobsTest.wav(File.createTempFile("plain", ".wav")).toPath());
        byte[] sent = new byte[audio.length];
        // Encrypts with the key repeated over the data. For example, byte 325 is XORed with
        // key[325 % 320] = key[5].
        for (int i = 0; i < audio.length; i++) sent[i] = (byte) (audio[i] ^ key[i % key.length]);
        File encrypted = File.createTempFile("sent", ".dat");
        Files.write(encrypted.toPath(), sent);
        File decrypted = File.createTempFile("played", ".wav");
        // copy with the key must undo the XOR and report success.
        assertTrue(MediaUtils.copy(encrypted, decrypted, key));
        assertArrayEquals(audio, Files.readAllBytes(decrypted.toPath()));
        // Compares the MD5 of the byte array with the MD5 of the file, so both overloads have to
        // agree.
        assertEquals(HashUtils.hashMD5(audio), HashUtils.hashMD5(decrypted));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void naturalOrderSortsDigitRunsByValue() {
        List<String> titles = new ArrayList<>(Arrays.asList("track10", "track2", "track003", "Track 3", "track1", "a9"));
        titles.sort(new NaturalOrderComparator());
        // "Track 3" sorts first because 'T' comes before 'a' and 't'. The digit runs are compared
        // by value, so "003" (3) falls between 2 and 10.
        assertEquals(Arrays.asList("Track 3", "a9", "track1", "track2", "track003", "track10"), titles);
    }

    @Test
    public void fileCacheKeepsEntriesForTheNextInstanceOnceItsTimerHasWritten() throws Exception {
        // The directory is under the app's files directory, so both cache instances below open the
        // same place.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rules-cache");
        FileCache cache = new FileCache(dir);
        cache.writeStringToEntry("[\"a\",\"b\"]", "MusicLibrary.favorites");
        cache.writeDataToEntry(new byte[]{1, 2, 3}, "track1");
        // The tag is stored with the entry and must come back from the reopened cache.
        cache.entryWithKey("track1").setTag("conv1");
        cache.writeDataToEntry(new byte[]{4}, "gone");
        // The file is captured before removal so the test can check afterwards that it was deleted
        // from disk.
        File goneFile = cache.entryWithKey("gone").getFile();
        cache.removeEntryWithKey("gone");
        // the index is written by the cache's timer a moment after the last change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A new instance over the same directory sees only what the earlier instance's index
        // recorded.
        FileCache reopened = new FileCache(dir);
        assertEquals("[\"a\",\"b\"]", reopened.readStringFromEntry("MusicLibrary.favorites"));
        assertArrayEquals(new byte[]{1, 2, 3}, reopened.readDataFromEntry("track1"));
        assertEquals("conv1", reopened.entryWithKey("track1").getTag());
        assertNull(reopened.entryWithKey("gone"));
        assertFalse(goneFile.exists());
        // The entry's file name on disk begins with its key wrapped in double underscores.
        assertTrue(reopened.entryWithKey("track1").getFile().getName().startsWith("__track1__"));
    }

    /** Seconds from the last send until the limiter lets the next request go. */
    private static int secondsUntilNextSend(RequestPollingLimiter limiter) {
        // Takes the current fixed clock as the moment of the send.
        long sentAt = DateTimeUtils.currentTimeMillis();
        int seconds = 0;
        // Moves the clock one whole second at a time and returns the first second at which a
        // request is allowed. At 0 that is the current moment itself.
        while (!limiter.shouldSendRequest()) {
            seconds++;
            DateTimeUtils.setCurrentMillisFixed(sentAt + seconds * 1000L);
        }
        return seconds;
    }

    private static JSONObject params(JSONObject track) throws Exception {
        // Reaches the conversion parameters that hold freq and headphones. A missing object makes
        // it throw.
        return track.getJSONObject("conversion").getJSONObject("conversion_params");
    }

    private interface Change {
        /**
         * The return value is ignored by track, so a lambda may return the nested object it
         * changed.
         */
        JSONObject apply(JSONObject track) throws Exception;
    }

    /** The server's track with one change, as the library builds it (with its downloader). */
    private static MusicTrack track(MainActivity main, String json, Change change) throws Exception {
        // Parses a fresh copy for every call, so one variant never leaks into another.
        JSONObject track = new JSONObject(json);
        change.apply(track);
        // Built as the library builds it, with the main activity and the data manager's music
        // downloader.
        return new MusicTrack(main, APIUploadedTrack.create(track), main.getDataManager().getMusicDownloader());
    }
}
