/*
 * Robolectric tests for four playback rules. The first checks how MediaPlayerService orders, skips
 * and wraps tracks under its shuffle and repeat modes. The next two check that a decrypting stream
 * and the media server return plain bytes: at any seek position for the stream, and for whole,
 * range, conditional and refused HTTP requests for the server. The last checks that being offline
 * too long stops playback. Item stubs, an XOR-encrypted temp file and small HTTP helpers serve as
 * fixtures, and all tests share the app's local settings and remote API.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.lorrirel.music.MusicPlayerItem;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.Playlist;
import de.ixvara.tinnitracks.media.server.MediaServer;
import de.ixvara.tinnitracks.media.server.MediaServerFactory;
import de.ixvara.tinnitracks.media.streams.DecryptRandomAccessInputStream;
import de.ixvara.tinnitracks.media.streams.RandomAccessInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    /**
     * One day in milliseconds, 86,400,000. The L suffix keeps products such as 21 * DAY and 22 *
     * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The Robolectric application instance, whose settings, remote API and directories the tests
     * share.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void playlistOrderFollowsShuffleAndRepeatModes() {
        // Only b is unplayable, and the assertions below expect it to be dropped from the
        // playlist.
        Item a = new Item("a", true), b = new Item("b", false), c = new Item("c", true), d = new Item("d", true);
        // Building through Robolectric runs the service's create step before the test calls it.
        MediaPlayerService<Item> service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Settings must be attached before any mode call, because the test expects the modes to
        // persist into a later playlist.
        service.setLocalSettings(app.getLocalSettings());
        // Without a playlist, the mode buttons change nothing.
        service.togglePlaylistMode();
        service.toggleRepeatMode();
        // With the toggles ignored, these asserts also pin the starting modes: shuffle for the
        // playlist and none for repeat.
        assertEquals(Playlist.PLAYLIST_MODE.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.REPEAT_MODE.NONE, service.getRepeatMode());
        service.setPlaylist(Arrays.asList(a, b, c, d), MainActivity.PlaylistSource.TITLE.ordinal(), null, a);

        // In order, without the unplayable track; without repeat, playback stops after the last.
        assertEquals(Arrays.asList(a, c, d), service.getPlaylist().getPlaylist());
        // Starting at a, next skips the removed b, so the walk goes a to c to d.
        service.next();
        assertSame(c, service.getCurrentSong());
        service.next();
        service.next();
        // The third next leaves d with repeat off, so no song is current.
        assertNull(service.getCurrentSong());

        // Repeat one keeps the track; repeat all wraps around at both ends.
        service.setPlaylist(Arrays.asList(a, b, c, d), MainActivity.PlaylistSource.TITLE.ordinal(), null, d);
        // From a track in the middle, the next and previous playable tracks are its neighbours.
        assertSame(d, service.getPlaylist().getNextPlayableTrack(c));
        // b is not in the playlist, so the track before c is a.
        assertSame(a, service.getPlaylist().getPrevPlayableTrack(c));
        service.setRepeatMode(Playlist.REPEAT_MODE.ITEM);
        // With ITEM repeat, next stays on d.
        service.next();
        assertSame(d, service.getCurrentSong());
        service.setRepeatMode(Playlist.REPEAT_MODE.ALL);
        // With ALL repeat, next from the last track d wraps to a, and prev from a wraps back to d.
        service.next();
        assertSame(a, service.getCurrentSong());
        service.prev();
        assertSame(d, service.getCurrentSong());

        // Shuffle puts the current track first and each other playable track once after it.
        service.setPlaylistMode(Playlist.PLAYLIST_MODE.SHUFFLE);
        List<Item> shuffled = service.getPlaylist().getPlaylist();
        assertSame(d, shuffled.get(0));
        // The set equality and the size check together prove that there are no duplicates and that
        // b is excluded.
        assertEquals(new HashSet<>(Arrays.asList(a, c, d)), new HashSet<>(shuffled));
        assertEquals(3, shuffled.size());
        // At the end of a shuffled list, repeat all starts a new order with another track first.
        Item last = shuffled.get(2);
        service.setCurrentSong(last);
        service.next();
        // Repeat all reshuffles, and the new first track must differ from the track that just
        // ended.
        assertNotSame(last, service.getCurrentSong());
        assertSame(service.getCurrentSong(), service.getPlaylist().getPlaylist().get(0));
        assertEquals(3, service.getPlaylist().size());

        // The modes are kept in the settings and apply to the next playlist.
        service.setPlaylist(Arrays.asList(a, c), MainActivity.PlaylistSource.TITLE.ordinal(), null, c);
        assertEquals(Playlist.PLAYLIST_MODE.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.REPEAT_MODE.ALL, service.getRepeatMode());
    }

    @Test
    public void decryptingStreamReadsPlainBytesFromAnySeekPosition() throws Exception {
        // A 32-byte ASCII key, so positions map to key bytes modulo 32.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        // Seeded by its length, so the data is the same on every run.
        byte[] plain = randomBytes(1000);
        File file = encryptedFile(plain, key);

        try (DecryptRandomAccessInputStream in = new DecryptRandomAccessInputStream(new RandomAccessInputStream(file), key)) {
            // 517 equals 16 times 32 plus 5, so decryption must start at key byte 5 rather than 0.
            in.seek(517);
            byte[] read = new byte[100];
            assertEquals(100, in.read(read, 0, 100));
            assertArrayEquals(Arrays.copyOfRange(plain, 517, 617), read);
            // After 100 bytes, the position is 617; single-byte read returns 0 to 255, hence the
            // mask.
            assertEquals(plain[617] & 0xFF, in.read());
            // The position is now 618, leaving 1000 - 618 = 382 bytes.
            assertEquals(1000 - 618, in.available());
            // Seeking backwards must work as well as forwards.
            in.seek(3);
            assertEquals(plain[3] & 0xFF, in.read());
            // Seeking to the exact length gives end of stream, -1.
            in.seek(1000);
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void mediaServerAnswersWholeAndRangeRequestsDecrypted() throws Exception {
        // A 16-byte key, different from the stream test's key length.
        byte[] key = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = randomBytes(2000);
        File file = encryptedFile(plain, key);
        MediaServer server = MediaServerFactory.create();
        server.setDecryptionKey(key);
        // The root is the cache directory that holds the encrypted file.
        server.setRootDirectory(file.getParentFile());
        server.start();
        try {
            String url = "http://localhost:" + server.getPort() + "/?file=" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8");

            HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, whole.getResponseCode());
            // The content type is expected to be FLAC even though the file ends in .dat.
            assertEquals("audio/x-flac", whole.getContentType());
            assertArrayEquals(plain, readAll(whole.getInputStream()));

            // Ranges are inclusive: 1500 to 1599 is 100 bytes.
            HttpURLConnection range = request(url, "bytes=1500-1599");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 1500-1599/2000", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 1500, 1600), readAll(range.getInputStream()));

            // An open end runs to the last byte, 1999.
            HttpURLConnection openEnd = request(url, "bytes=1990-");
            assertEquals(206, openEnd.getResponseCode());
            assertEquals("bytes 1990-1999/2000", openEnd.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 1990, 2000), readAll(openEnd.getInputStream()));

            // A suffix range counts from the end: 2000 - 300 = 1700.
            HttpURLConnection suffix = request(url, "bytes=-300");
            assertEquals(206, suffix.getResponseCode());
            assertEquals("bytes 1700-1999/2000", suffix.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 1700, 2000), readAll(suffix.getInputStream()));

            // A start equal to the length is unsatisfiable, giving 416.
            HttpURLConnection pastEnd = request(url, "bytes=2000-2100");
            assertEquals(416, pastEnd.getResponseCode());
            assertEquals("bytes 0-0/2000", pastEnd.getHeaderField("Content-Range"));

            HttpURLConnection cached = (HttpURLConnection) new URL(url).openConnection();
            // Reusing the ETag of the first full response makes the server answer 304 without a
            // body.
            cached.setRequestProperty("If-None-Match", whole.getHeaderField("ETag"));
            assertEquals(304, cached.getResponseCode());

            String missing = "http://localhost:" + server.getPort() + "/?file=" + URLEncoder.encode(file.getAbsolutePath() + ".gone", "UTF-8");
            // A nonexistent file is answered with 403, not 404.
            assertEquals(403, ((HttpURLConnection) new URL(missing).openConnection()).getResponseCode());
            // A file outside the track's directory is refused.
            File outside = File.createTempFile("private", ".dat", app.getFilesDir());
            String elsewhere = "http://localhost:" + server.getPort() + "/?file=" + URLEncoder.encode(outside.getAbsolutePath(), "UTF-8");
            assertEquals(403, ((HttpURLConnection) new URL(elsewhere).openConnection()).getResponseCode());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void offlineForTwentyOneDaysStopsPlayback() {
        RemoteAPI api = app.getRemoteAPI();
        long limit = 21 * DAY;

        // A Wi-Fi connection counts as online, however old the last authenticated answer is.
        AppHost.network(ConnectivityManager.TYPE_WIFI, false);
        AppHost.lastAuthenticatedAnswerAgo(22 * DAY);
        assertFalse(api.userIsOfflineForAtLeast(limit));
        // With no network type, 22 days exceeds the 21-day limit.
        AppHost.network(null, false);
        assertTrue(api.userIsOfflineForAtLeast(limit));
        // One minute short of the limit is not yet offline long enough.
        AppHost.lastAuthenticatedAnswerAgo(limit - 60000);
        assertFalse(api.userIsOfflineForAtLeast(limit));

        Item a = new Item("a", true);
        MediaPlayerService<Item> service = Robolectric.buildService(MediaPlayerService.class).create().get();
        service.setLocalSettings(app.getLocalSettings());
        service.setPlaylist(Arrays.asList(a), MainActivity.PlaylistSource.TITLE.ordinal(), null, a);
        service.play();
        assertSame(a, service.getCurrentSong());
        // One minute past the limit, play must clear the current song and not start playing.
        AppHost.lastAuthenticatedAnswerAgo(limit + 60000);
        service.play();
        assertNull(service.getCurrentSong());
        assertFalse(service.isPlaying());
    }

    // ---- helpers

    /** A playlist entry; it has no file, so the service never hands it to a player. */
    private static final class Item implements MusicPlayerItem {
        private final String name;
        private final boolean playable;

        Item(String name, boolean playable) {
            this.name = name;
            this.playable = playable;
        }

        @Override public String getTitleOrFilename() { return name; }
        @Override public String getSubtitleDisplayString() { return name; }
        @Override public URL getArtworkURLOrDefault() { return null; }
        /**
         * A fixed length of 1000, the same for every item.
         */
        @Override public long getPlayableLength() { return 1000; }
        @Override public boolean isPlayable() { return playable; }
        @Override public String getIdent() { return name; }
        /**
         * No file, as the class comment describes.
         */
        @Override public File getFile() { return null; }
        @Override public String getKey() { return name; }
        @Override public String toString() { return name; }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Same length, same seed, same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /** The file as a download to public storage keeps it: XORed with the key, cycling from byte 0. */
    private File encryptedFile(byte[] plain, byte[] key) throws Exception {
        byte[] encrypted = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            // For example, with a 16-byte key, byte 1500 is XORed with key[1500 % 16] = key[12].
            encrypted[i] = (byte) (plain[i] ^ key[i % key.length]);
        }
        // Created in the cache directory, whose path becomes the server's root.
        File file = File.createTempFile("track", ".dat", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encrypted);
        }
        return file;
    }

    private static HttpURLConnection request(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only sets the header; the request is sent when the response code or stream is first
        // read.
        connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // Reads to end of stream, and the try block closes the stream afterwards.
            return stream.readAllBytes();
        }
    }
}
