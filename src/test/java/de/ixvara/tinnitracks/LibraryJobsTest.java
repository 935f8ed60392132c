/*
 * Runs the app under Robolectric against a local BackendServer and checks the library and transfer
 * jobs end to end, acting as a user would. Each test first calls signedUpWithTherapy, which starts
 * the server and resets the network, disk and slowReads gate. It then seeds tracks on the account
 * (accountHolds) or in the device's media store (deviceHolds), and launchMain starts the app
 * through AppHost. The view helpers idle the main looper after each action so posted work runs,
 * and waitFor polls for asynchronous results. Server state is read while holding the server's
 * lock, and request-log slices start at a recorded size so that only later requests count.
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrirel.utils.HashUtils;
import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.MainActivity.PlaylistSource;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.MusicTrack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/**
 * The library and transfer jobs as a user runs them from MainActivity and its fragments: browse,
 * local music, upload for conversion, download, the track context menu, storage and Wi-Fi only.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Test
    public void browsesTheTherapyLibraryPolledFromTheServer() throws Exception {
        signedUpWithTherapy("lib-browse@example.com");
        accountHolds("Morning Song", "Anna", "First Album");
        accountHolds("Evening Song", "Bert", "Second Album");
        // The size is taken after seeding and before launch, so the slice below holds only the
        // requests made by this launch.
        int logged = server.requestLog().size();
        MainActivity main = launchMain();

        ListView titles = list(tab(main, PlaylistSource.TITLE));
        waitFor(() -> row(titles, "Morning Song") != null && row(titles, "Evening Song") != null);
        List<String> log = server.requestLog().subList(logged, server.requestLog().size());
        assertTrue(log.indexOf("GET /mapi/v1/media/uploads_hash 200") >= 0);
        // The upload hash must be fetched before the media list; if the media GET were missing,
        // its indexOf would be -1 and this fails.
        assertTrue(log.indexOf("GET /mapi/v1/media/uploads_hash 200") < log.indexOf("GET /mapi/v1/media 200"));
        // A tap on a list's header row is no track, album or artist.
        titles.setSelection(0);
        // Idling lets the list lay out the scrolled rows before getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idle();
        click(titles, titles.getChildAt(0));
        // A tap on a track row starts its download, so no download info for either track shows
        // that the header tap started none.
        assertNull(main.getDataManager().getMusicDownloader().getDownloadInfoForIdentifier(track(main, "Morning Song").getRemoteIdentifier()));
        assertNull(main.getDataManager().getMusicDownloader().getDownloadInfoForIdentifier(track(main, "Evening Song").getRemoteIdentifier()));

        ListView albums = list(tab(main, PlaylistSource.ALBUM));
        waitFor(() -> row(albums, "Second Album") != null);
        albums.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(albums, albums.getChildAt(0));
        // The header tap must not open an album group either.
        assertNull(main.getFragmentManager().findFragmentByTag("AlbumGroupFragment"));
        // A real album row opens AlbumGroupFragment, whose list holds only that album's titles.
        click(albums, row(albums, "First Album"));
        Fragment group = main.getFragmentManager().findFragmentByTag("AlbumGroupFragment");
        assertNotNull(group);
        ListView albumTitles = group.getView().findViewById(R.id.list);
        waitFor(() -> row(albumTitles, "Morning Song") != null);
        // Evening Song is on Second Album, so it must not be listed under First Album.
        assertNull(row(albumTitles, "Evening Song"));

        ListView artists = list(tab(main, PlaylistSource.INTERPRET));
        waitFor(() -> row(artists, "Anna") != null && row(artists, "Bert") != null);
        artists.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(artists, artists.getChildAt(0));
        assertNull(main.getFragmentManager().findFragmentByTag("InterpretGroupFragment"));
        click(artists, row(artists, "Bert"));
        // The artist group works like the album group: only Bert's titles are listed.
        ListView artistTitles = main.getFragmentManager().findFragmentByTag("InterpretGroupFragment").getView().findViewById(R.id.list);
        waitFor(() -> row(artistTitles, "Evening Song") != null);
        assertNull(row(artistTitles, "Morning Song"));
    }

    @Test
    public void downloadsAConvertedTrackOnTapDecryptedIntoTheStorageCache() throws Exception {
        signedUpWithTherapy("lib-download@example.com");
        byte[] audio = accountHolds("Morning Song", "Anna", "First Album");
        MainActivity main = launchMain();

        // This taps the row and blocks until the track is in the cache.
        MusicTrack track = downloadedTrack(main, "Morning Song");

        assertTrue(track.isPlayable());
        File cached = track.getFile();
        assertTrue(cached.getPath(), cached.getPath().startsWith(
                new File(main.getMyApplication().getUserStorage().getDataFile(), "Music/Cache/__").getPath()));
        // Equal bytes show that the copy in this storage holds the plain audio the account
        // uploaded.
        assertArrayEquals(audio, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void listsTheDeviceSongsForUploadAfterAskingForStoragePermission() throws Exception {
        // The songs go into the media store before the app starts, so the upload screen finds them
        // on its first scan.
        deviceHolds("Morning Song", "Anna", "First Album");
        deviceHolds("Evening Song", "Bert", "Second Album");
        signedUpWithTherapy("lib-local@example.com");
        MainActivity main = launchMain();

        // This also grants the storage permission that the upload screen asks for.
        View upload = uploadScreen(main);

        // Tab 0 lists titles, 1 albums and 2 artists.
        ListView titles = uploadTab(upload, 0);
        assertNotNull(row(titles, "Morning Song"));
        assertNotNull(row(titles, "Evening Song"));
        ListView albums = uploadTab(upload, 1);
        assertNotNull(row(albums, "First Album"));
        assertNotNull(row(albums, "Second Album"));
        ListView artists = uploadTab(upload, 2);
        assertNotNull(row(artists, "Anna"));
        click(artists, row(artists, "Bert"));
        // Tapping an artist shows a group view as the second child of browser_filter_group,
        // listing only that artist's songs.
        ListView artistTitles = list(((ViewGroup) upload.findViewById(R.id.browser_filter_group)).getChildAt(1));
        assertNotNull(row(artistTitles, "Evening Song"));
        assertNull(row(artistTitles, "Morning Song"));
    }

    @Test
    public void uploadsADeviceSongForConversionUntilItIsInTheLibrary() throws Exception {
        File song = deviceHolds("Morning Song", "Anna", "First Album");
        signedUpWithTherapy("lib-upload@example.com");
        MainActivity main = launchMain();

        ListView titles = uploadTab(uploadScreen(main), 0);
        // The row's process control shows a start button, and tap presses it.
        tap(row(titles, "Morning Song").findViewById(R.id.upload_progress));

        // The upload, conversion and download must all finish: the track appears in the library
        // and has been downloaded.
        waitFor(() -> track(main, "Morning Song") != null && track(main, "Morning Song").hasBeenDownloaded());
        assertTrue(texts(row(titles, "Morning Song")).contains(main.getString(R.string.SONG_STATUS_LONG_DOWNLOAD_DONE)));
        byte[] audio = Files.readAllBytes(song.toPath());
        // The server's upload list is read while holding the server's lock, as elsewhere in this
        // class.
        synchronized (server) {
            BackendServer.Upload sent = server.userByEmail("lib-upload@example.com").uploads.get(0);
            // The server got the file's exact bytes, the MD5 the app sent matches them, and the
            // conversion finished.
            assertEquals(HashUtils.hashMD5(audio), sent.md5);
            assertArrayEquals(audio, sent.audio);
            assertEquals("DONE", sent.convStatus);
        }
        assertTrue(track(main, "Morning Song").isPlayable());
    }

    @Test
    public void queueShowsTheUploadInProgressAndCancelAndRetryWork() throws Exception {
        deviceHolds("Morning Song", "Anna", "First Album");
        signedUpWithTherapy("lib-queue@example.com");
        MainActivity main = launchMain();
        View upload = uploadScreen(main);
        ListView titles = uploadTab(upload, 0);

        int logged = server.requestLog().size();
        // With a closed gate each bulk read of the song stream blocks, so the upload stays in
        // progress long enough to be seen and cancelled.
        slowReads = new CountDownLatch(1);
        tap(row(titles, "Morning Song").findViewById(R.id.upload_progress));
        // The head bar's right icon opens the queue, found by its fragment tag.
        upload.findViewById(R.id.headbar_icon_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView queue = main.getFragmentManager().findFragmentByTag("QueueFragment").getView().findViewById(R.id.browser_queue);
        String uploading = main.getString(R.string.SONG_STATUS_LONG_UPLOAD_ACTIVE);
        // The "|" on both sides makes the status match one whole text view, not part of a longer
        // text.
        waitFor(() -> row(queue, "Morning Song") != null && texts(row(queue, "Morning Song")).contains("|" + uploading + "|"));
        TransactionProcessControl progress = row(queue, "Morning Song").findViewById(R.id.upload_progress);
        // While uploading, the control offers cancel.
        assertEquals(TransactionProcessControl.TransactionProcessState.PROGRESS_CANCEL, progress.getState());
        // This tap cancels the running upload.
        tap(row(queue, "Morning Song").findViewById(R.id.upload_progress));
        // Opening the gate lets the blocked read return so that the cancelled work can end.
        slowReads.countDown();
        String ready = main.getString(R.string.SONG_STATUS_LONG_UPLOAD_READY);
        // After the cancel, the row falls back to ready and no conversion is left unfinished.
        waitFor(() -> texts(row(queue, "Morning Song")).contains("|" + ready + "|"));
        assertTrue(main.getDataManager().getMusicConverter().getUnfinishedConversionInfos().isEmpty());

        // A second tap starts a fresh upload, which runs to the end since the gate is open.
        tap(row(queue, "Morning Song").findViewById(R.id.upload_progress));
        waitFor(() -> track(main, "Morning Song") != null);
        synchronized (server) {
            // Only the second upload was stored.
            assertEquals(1, server.userByEmail("lib-queue@example.com").uploads.size());
        }
        // the cancelled upload never reached the server
        assertEquals(1, announcementsSince(logged));
    }

    @Test
    public void aFailedConversionIsRemovedOnlineAndItsNextUploadAsksToTryAgain() throws Exception {
        // The song is listed with a full WAV and then truncated to zero bytes, so its conversion
        // ends with the too-small error.
        Files.write(deviceHolds("Empty Song", "Anna", "First Album").toPath(), new byte[0]);
        signedUpWithTherapy("lib-retry@example.com");
        MainActivity main = launchMain();
        ListView titles = uploadTab(uploadScreen(main), 0);
        int logged = server.requestLog().size();
        // The control may show no button at first, and waiting for one keeps tap from throwing its
        // AssertionError.
        waitFor(() -> tappable(row(titles, "Empty Song").findViewById(R.id.upload_progress)) != null);
        tap(row(titles, "Empty Song").findViewById(R.id.upload_progress));
        String tooSmall = main.getString(R.string.ERROR_CONVERSION_FILE_TOO_SMALL);
        waitFor(() -> texts(row(titles, "Empty Song")).contains(tooSmall));

        // the failed track can only be deleted online; after that its upload asks first
        row(titles, "Empty Song").findViewById(R.id.trash_button).performClick();
        // A failed track can only be removed on the server, which this dialog confirms.
        confirm(main.getString(R.string.ALERT_TRACK_DELETE_REMOTE_TEXT));
        waitFor(() -> tappable(row(titles, "Empty Song").findViewById(R.id.upload_progress)) != null);
        tap(row(titles, "Empty Song").findViewById(R.id.upload_progress));
        // Uploading a track that failed before asks first; confirming lets it go ahead.
        confirm(main.getString(R.string.ALERT_UPLOAD_PERMAERR_TRACK_TEXT));
        // Two announcements arrived: the first upload and the one confirmed after the error.
        waitFor(() -> announcementsSince(logged) == 2);
    }

    @Test
    public void liteUserPastTheFreeUploadsIsLedToPayment() throws Exception {
        deviceHolds("Fourth Song", "Anna", "First Album");
        signedUpWithTherapy("lib-lite@example.com");
        // Three tracks already on the account use up the free uploads of this lite user.
        for (String title : new String[]{"One", "Two", "Three"}) {
            accountHolds(title, "Bert", "Second Album");
        }
        MainActivity main = launchMain();
        ListView titles = uploadTab(uploadScreen(main), 0);

        // The fourth upload is stopped before anything is sent and a dialog explains why.
        tap(row(titles, "Fourth Song").findViewById(R.id.upload_progress));

        assertEquals(main.getString(R.string.LITE_UPLOAD_INFO_EXCEEDED), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads to PaymentActivity.
        assertEquals(PaymentActivity.class, host.settle().getClass());
        synchronized (server) {
            // The server still holds only the three seeded uploads.
            assertEquals(3, server.userByEmail("lib-lite@example.com").uploads.size());
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void contextMenuFavouritesAppearInTheFavouritesTabAndReorderByDragging() throws Exception {
        signedUpWithTherapy("lib-favourites@example.com");
        accountHolds("Morning Song", "Anna", "First Album");
        accountHolds("Evening Song", "Bert", "Second Album");
        MainActivity main = launchMain();
        ListView titles = list(tab(main, PlaylistSource.TITLE));
        waitFor(() -> row(titles, "Evening Song") != null);

        for (String title : new String[]{"Morning Song", "Evening Song"}) {
            // Each title is favourited through the long-press context menu, and back closes the
            // menu before the next title.
            longPress(titles, row(titles, title));
            menuButton(main, main.getString(R.string.CONTEXT_BUTTON_SONG_FAV)).performClick();
            back(main);
        }
        ListView favourites = list(tab(main, PlaylistSource.FAVORITE));
        // Favourites are listed in the order they were added.
        assertTrue(position(favourites, "Morning Song") < position(favourites, "Evening Song"));

        // The screen is set 800dp high so both rows stay laid out at once; row() scrolls the list,
        // and drag needs both rows on screen in list coordinates.
        View morning = row(favourites, "Morning Song");
        // Dragging Evening Song's handle onto Morning Song's row moves it ahead of Morning Song.
        drag(favourites, row(favourites, "Evening Song").findViewById(R.id.drag), morning);

        List<String> order = main.getMusicLibrary().getFavorites();
        // The library keeps favourites as remote identifiers in their shown order.
        assertEquals(track(main, "Evening Song").getRemoteIdentifier(), order.get(0));
        assertTrue(position(favourites, "Evening Song") < position(favourites, "Morning Song"));

        longPress(titles, row(titles, "Evening Song"));
        menuButton(main, main.getString(R.string.CONTEXT_BUTTON_SONG_UNFAV)).performClick();
        back(main);
        // Unfavouriting removes the row from a freshly opened favourites tab.
        assertNull(row(list(tab(main, PlaylistSource.FAVORITE)), "Evening Song"));
    }

    @Test
    public void contextMenuDeletesTheLocalCopyAndOnTheServerAndDeadTracksGoInBulk() throws Exception {
        signedUpWithTherapy("lib-delete@example.com");
        accountHolds("Morning Song", "Anna", "First Album");
        accountHolds("Evening Song", "Bert", "Second Album");
        accountHolds("Lost Song", "Carl", "Third Album");
        MainActivity main = launchMain();
        // A downloaded copy is needed so that the local delete has a file to remove.
        File cached = downloadedTrack(main, "Morning Song").getFile();
        ListView titles = list(tab(main, PlaylistSource.TITLE));

        longPress(titles, row(titles, "Morning Song"));
        menuButton(main, main.getString(R.string.CONTEXT_BUTTON_SONG_DELETE)).performClick();
        confirm(main.getString(R.string.ALERT_TRACK_DELETE_TEXT));
        back(main);
        // A local delete removes the cached file, but the track stays in the library without a
        // download.
        assertFalse(cached.exists());
        assertFalse(track(main, "Morning Song").hasBeenDownloaded());

        longPress(titles, row(titles, "Evening Song"));
        menuButton(main, main.getString(R.string.CONTEXT_BUTTON_SONG_DELETE_REMOTE)).performClick();
        // A lite user gets its own remote-delete warning; once confirmed, the track leaves the
        // library.
        confirm(main.getString(R.string.ALERT_TRACK_DELETE_REMOTE_LITE_TEXT));
        waitFor(() -> track(main, "Evening Song") == null);
        back(main);

        synchronized (server) {
            // the server has lost the files of this track
            server.userByEmail("lib-delete@example.com").uploads.stream()
                    .filter(up -> up.title.equals("Lost Song")).forEach(up -> up.available = false);
        }
        // A later poll of the server marks the track dead.
        waitFor(() -> track(main, "Lost Song").isDead());
        // Tapping a dead track offers to delete the dead tracks, which this confirms.
        click(titles, row(titles, "Lost Song"));
        confirm(main.getString(R.string.ALERT_TRACKS_DEAD_TEXT));
        waitFor(() -> track(main, "Lost Song") == null);
        synchronized (server) {
            List<BackendServer.Upload> left = server.userByEmail("lib-delete@example.com").uploads;
            // Only Morning Song is left on the server; its local delete did not touch it.
            assertEquals(1, left.size());
            assertEquals("Morning Song", left.get(0).title);
        }
        // deleting gave the lite user no free upload back
        waitFor(() -> main.getDataManager().getRemoteMedia().getUploadedTracks().size() == 1);
        // The lite user's free uploads stay at zero after the deletions.
        assertEquals(0, main.getDataManager().getRemoteMedia().getFreeUploadsRemaining());
    }

    @Test
    public void downloadFailingItsChecksumShowsTheDownloadError() throws Exception {
        signedUpWithTherapy("lib-checksum@example.com");
        accountHolds("Morning Song", "Anna", "First Album");
        MainActivity main = launchMain();
        ListView titles = list(tab(main, PlaylistSource.TITLE));
        waitFor(() -> row(titles, "Morning Song") != null);
        synchronized (server) {
            // the file on the server is damaged after the app got its checksum
            server.userByEmail("lib-checksum@example.com").uploads.get(0).audio[100] ^= 1;
        }

        // The download is started from the context menu, not by tapping the row.
        longPress(titles, row(titles, "Morning Song"));
        menuButton(main, main.getString(R.string.CONTEXT_BUTTON_SONG_DOWNLOAD)).performClick();
        back(main);

        String error = main.getString(R.string.ERROR_DOWNLOAD_CORRUPT);
        // The downloaded bytes fail the checksum the app already has, so the row shows the
        // corrupt-download error.
        waitFor(() -> texts(row(titles, "Morning Song")).contains("|" + error + "|"));
        // A download that fails its check is not kept as downloaded.
        assertFalse(track(main, "Morning Song").hasBeenDownloaded());
        assertFalse(track(main, "Morning Song").isPlayable());
    }

    @Test
    public void storageChosenInSettingsTakesLaterDownloadsAndFollowsItsMedia() throws Exception {
        signedUpWithTherapy("lib-storage@example.com");
        byte[] audio = accountHolds("Morning Song", "Anna", "First Album");
        MainActivity main = launchMain();
        // The library has loaded, so the start-up storage dialog is up and can be checked.
        waitFor(() -> main.getDataManager().getRemoteMedia() != null);

        // the app tells of the device's other storage on start; its button leads to Settings
        assertEquals(main.getString(R.string.ALERT_STORAGE_FOUND_TEXT), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity settings = host.settle();
        assertEquals(SettingsActivity.class, settings.getClass());
        settings.findViewById(R.id.storage_button).performClick();
        confirm(settings.getString(R.string.ALERT_STORAGE_BETANOTICE_TEXT));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two storages are offered; item 1, the second, is the device's other storage.
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        confirm(settings.getString(R.string.ALERT_STORAGE_CHANGE_TEXT));
        back(settings);
        // Back from Settings returns MainActivity to the front.
        assertEquals(main, host.settle());

        File external = main.getExternalFilesDir(null);
        // The user's data now lives in the app's external files directory, in a folder named by
        // the user's server id.
        assertEquals(new File(external, server.userByEmail("lib-storage@example.com").id),
                main.getMyApplication().getUserStorage().getDataFile());
        MusicTrack track = downloadedTrack(main, "Morning Song");
        File cached = track.getFile();
        assertTrue(cached.getPath(), cached.getPath().startsWith(external.getPath()));
        // public storage holds the file as the server sent it: encrypted
        assertEquals(audio.length, cached.length());
        assertFalse(Arrays.equals(audio, Files.readAllBytes(cached.toPath())));
        // The encrypted copy still counts as playable.
        assertTrue(track.isPlayable());

        // the volume that holds the chosen storage is unmounted
        File volume = new File(main.getMyApplication().getUserStorage().getPrefix());
        // The unmounted broadcast for the volume's path makes the track unplayable while its file
        // stays in place.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(volume)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(track(main, "Morning Song").isPlayable());
        assertTrue(cached.exists());
        // Mounting the same volume again makes the track playable once more.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(track(main, "Morning Song").isPlayable());
    }

    @Test
    public void wifiOnlyCancelsARunningTransferOnMobileAndAsksBeforeANewOne() throws Exception {
        deviceHolds("Evening Song", "Bert", "Second Album");
        signedUpWithTherapy("lib-wifi@example.com");
        accountHolds("Morning Song", "Anna", "First Album");
        MainActivity main = launchMain();
        // Large transfers over Wi-Fi only is on by default.
        assertTrue(main.getLocalSettings().isAllowLargeTransfersOnlyInWLAN());
        ListView local = uploadTab(uploadScreen(main), 0);
        // The closed gate keeps the upload running until the network switch.
        slowReads = new CountDownLatch(1);
        tap(row(local, "Evening Song").findViewById(R.id.upload_progress));
        // One conversion runs before the switch.
        assertEquals(1, main.getDataManager().getMusicConverter().getUnfinishedConversionInfos().size());

        // Switching to mobile data cancels the running transfer.
        AppHost.network(ConnectivityManager.TYPE_MOBILE, true);

        // The dialog tells that transfers were cancelled, and no conversion is left unfinished.
        assertEquals(main.getString(R.string.ALERT_WIFI_ONLY_CANCELLED_TRANSFERS_TEXT), dialogMessage());
        assertTrue(main.getDataManager().getMusicConverter().getUnfinishedConversionInfos().isEmpty());
        // Opening the gate lets the cancelled upload's blocked read return.
        slowReads.countDown();
        // Back closes the dialog.
        back(main);

        ListView titles = list(tab(main, PlaylistSource.TITLE));
        // On mobile data, tapping a track not yet downloaded asks for Wi-Fi and starts no
        // download.
        click(titles, row(titles, "Morning Song"));
        assertEquals(main.getString(R.string.ALERT_WIFI_REQUIRED_TEXT), dialogMessage());
        assertNull(main.getDataManager().getMusicDownloader().getDownloadInfoForIdentifier(track(main, "Morning Song").getRemoteIdentifier()));
        synchronized (server) {
            // The cancelled upload never stored Evening Song on the server.
            assertTrue(server.userByEmail("lib-wifi@example.com").uploads.stream().noneMatch(up -> up.title.equals("Evening Song")));
        }
    }

    // ---- setup shared by the jobs. Other areas that need a downloaded track can do as the
    // download test does: signedUpWithTherapy, accountHolds, launchMain, downloadedTrack. ----

    private static BackendServer server;
    /**
     * Set by each launchMain; settle reads the activity that ends up in front after a button
     * starts another one.
     */
    private static AppHost host;

    /** A returning user (AppHost.returningUser) on a device on Wi-Fi with free disk space. */
    static RemoteAPI signedUpWithTherapy(String email) throws Exception {
        // The server is shared across tests; per-user data is kept apart by giving each test its
        // own email.
        server = BackendServer.ensureStarted();
        // An open gate (count 0) lets every read pass at once, so a gate closed by an earlier test
        // cannot block this one.
        slowReads = new CountDownLatch(0);
        AppHost.network(ConnectivityManager.TYPE_WIFI, false);
        AppHost.freeDiskSpace();
        return AppHost.returningUser(email);
    }

    /** Starts the app from the launcher; a signed-up user with a therapy lands on MainActivity. */
    static MainActivity launchMain() {
        host = new AppHost();
        // Each launch gets a new AppHost, which the static field keeps for later settle calls.
        return (MainActivity) host.launch();
    }

    /**
     * The account already holds this track, uploaded (e.g. from another device) and converted for
     * its therapy: announced and sent through RemoteAPI. Returns the audio.
     */
    static byte[] accountHolds(String title, String artist, String album) throws Exception {
        // wav writes a fixed tone, so every call yields the same bytes; tracks differ only by file
        // name and tags.
        byte[] audio = Files.readAllBytes(wav(File.createTempFile("upload", ".wav")).toPath());
        // The JSON carries the file name and the title, artist and album tags that the library
        // later lists.
        AppHost.upload(AppHost.app().getRemoteAPI(), audio, new JSONObject().put("file_name", title + ".wav")
                .put("snd_tag_title", title).put("snd_tag_artist", artist).put("snd_tag_album", album));
        return audio;
    }

    /**
     * Taps the track's row in the Titles tab once the library lists it, and waits until the
     * download is in the storage cache. Returns the library's track.
     */
    static MusicTrack downloadedTrack(MainActivity main, String title) throws Exception {
        ListView titles = list(tab(main, PlaylistSource.TITLE));
        // The library polls the server, so the row can show up later than the launch.
        waitFor(() -> row(titles, title) != null);
        click(titles, row(titles, title));
        // Waits until the tap's download has finished.
        waitFor(() -> track(main, title).hasBeenDownloaded());
        return track(main, title);
    }

    static MusicTrack track(MainActivity main, String title) {
        // A linear scan by title that returns the first match; two tracks with one title would
        // hide the second.
        for (MusicTrack t : main.getMusicLibrary().getModel().getTitles()) {
            if (title.equals(t.getTitle())) return t;
        }
        // Null means the library does not hold the title, for example after a remote delete.
        return null;
    }

    /** Taps the tab of that source in MainActivity's tab bar; returns the tab's list view. */
    static ViewGroup tab(MainActivity main, PlaylistSource source) {
        ((ViewGroup) main.findViewById(R.id.filterbar)).getChildAt(source.ordinal()).performClick();
        // Idling lets the tab switch and the list's layout run before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The tab bar's buttons and the switcher's pages follow the order of PlaylistSource, so
        // one ordinal picks both.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.browser_switcher)).getChildAt(source.ordinal());
    }

    static ListView list(View view) {
        // Each tab page and group view keeps its rows in a child with id list.
        return view.findViewById(R.id.list);
    }

    /** The row of the list that shows this text, scrolled to as the user does, or null. */
    static View row(ListView list, String text) {
        // Position -1 first checks the rows already shown without scrolling; then each position is
        // selected in turn. With 3 items this checks the current rows and then scrolls to 0, 1 and
        // 2, returning the first child whose texts hold "|text|". The list stays scrolled where
        // the match was found, and a returned view can be reused for another item after a later
        // scroll.
        for (int position = -1; position < list.getCount(); position++) {
            if (position >= 0) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains("|" + text + "|")) return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The back button. */
    static void back(Activity activity) {
        // Idling runs the fragment or dialog changes that back posts.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int position(ListView list, String text) {
        // Goes through row, so the list is scrolled to the row before its position is read.
        return list.getPositionForView(row(list, text));
    }

    static void click(ListView list, View row) {
        // The item id comes from the adapter at that position, as a real tap would report it.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on a row, as the list reports it to its item long-click listener. */
    static void longPress(ListView list, View row) {
        int position = list.getPositionForView(row);
        // The listener is called directly, so a list with no long-click listener throws here.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the context menu's button with this label (the menu a long press opened). */
    static View menuButton(MainActivity main, String label) {
        // The menu is the fragment a long press opened, found by its tag.
        View menu = main.getFragmentManager().findFragmentByTag("TrackContextFragment").getView();
        ArrayList<View> found = new ArrayList<>();
        menu.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the label; on failure the message lists all the menu's texts.
        assertEquals(texts(menu), 1, found.size());
        return found.get(0);
    }

    /** Drags from the handle to the row: touch down on the handle, move, and up over the row. */
    static void drag(ListView list, View handle, View to) {
        Rect from = new Rect();
        // The handle's bounds are turned into list coordinates so that the touch lands on it.
        handle.getDrawingRect(from);
        list.offsetDescendantRectToMyCoords(handle, from);
        long now = SystemClock.uptimeMillis();
        float x = from.exactCenterX();
        // The target y is the row's middle; a row 100 high with top 300 gives y = 350. The x stays
        // at the handle's middle throughout.
        float y = to.getTop() + to.getHeight() / 2f;
        // Down, move and up are 100 ms apart, all sent through the list as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from.exactCenterY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Upload announcements the server got after the first `logged` requests of its log. */
    static long announcementsSince(int logged) {
        List<String> log = server.requestLog();
        // Only requests after the first logged entries count, and only announcement POSTs among
        // them.
        return log.subList(logged, log.size()).stream().filter(r -> r.startsWith("POST /mapi/v1/upload_announcements")).count();
    }

    /** Taps what a process control shows (its start, cancel or retry button). */
    static void tap(View control) {
        View button = tappable(control);
        // A control that shows no button fails the test at once instead of a silent no-op.
        if (button == null) {
            throw new AssertionError("nothing to tap in " + control);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The button that a process control shows, or null while it shows none. */
    static View tappable(View control) {
        ViewGroup group = (ViewGroup) control;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The first direct child that is visible and has a click listener is the button on
            // show; deeper children are not searched.
            if (child.getVisibility() == View.VISIBLE && child.hasOnClickListeners()) {
                return child;
            }
        }
        return null;
    }

    /** The visible texts of a view, each followed by "|", starting with "|". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder("|");
        // A row with texts "Morning Song" and "Anna" gives "|Morning Song|Anna|".
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Taps the add button above the Titles tab, which opens the upload screen, and answers its
     * storage permission request as the user does: granted. Returns the upload screen.
     */
    static View uploadScreen(MainActivity main) {
        // the user waits until the library has loaded
        waitFor(() -> main.getDataManager().getRemoteMedia() != null);
        // The add button sits on the Titles tab's page and opens the upload screen.
        tab(main, PlaylistSource.TITLE).findViewById(R.id.conversion_queue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the permission request as a started activity, which is read here.
        Intent request = shadowOf(app).getNextStartedActivity();
        // The action and extra names are the platform's permission-request keys.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only read access to external storage is asked for.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        // Granting it first makes later permission checks pass.
        shadowOf(app).grantPermissions(asked);
        // The result goes back to MainActivity as the platform delivers a permission answer: the
        // names with a granted result each.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        shadowOf(Looper.getMainLooper()).idle();
        // The upload screen is the fragment tagged LocalUploadFragment.
        return main.getFragmentManager().findFragmentByTag("LocalUploadFragment").getView();
    }

    /** Taps the upload screen's tab (0 titles, 1 albums, 2 artists); returns its list. */
    static ListView uploadTab(View upload, int index) {
        ((ViewGroup) upload.findViewById(R.id.filterbar)).getChildAt(index).performClick();
        // Idling lets the tab switch lay out the chosen page.
        shadowOf(Looper.getMainLooper()).idle();
        // browser_filter's pages follow the tab order, so the same index picks the page.
        return list(((ViewGroup) upload.findViewById(R.id.browser_filter)).getChildAt(index));
    }

    /** Confirms the dialog on top, which must show this message. */
    static void confirm(String message) {
        // The message is checked first, so confirming a different dialog fails the test.
        assertEquals(message, dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the positive button posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on top, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or a dialog that is no AlertDialog, gives null, so a test can tell
        // no dialog is up.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /** Writes one second of a 16 kHz mono 8-bit WAV tone to the file (it can carry the
     * users' 4000 Hz, so the stand-in rates it suited). */
    static File wav(File file) throws Exception {
        // A standard 44-byte WAV header plus 16000 one-byte samples.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + data; fmt chunk 16 bytes long, PCM format 1, mono, 16000 Hz, byte rate
        // 16000 (rate × 1 channel × 1 byte), block align 1, 8 bits; then the data size.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 16000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(16000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(16000);
        // 8-bit PCM is unsigned with 128 as silence; amplitude 100 keeps samples in 28..228. It is
        // a 440 Hz sine: i = 0 gives 128, and near i = 9, a quarter period (16000 / 440 / 4 ≈
        // 9.1), it reaches about 228.
        for (int i = 0; i < 16000; i++) wav.put((byte) (128 + 100 * Math.sin(i * 2 * Math.PI * 440 / 16000)));
        Files.write(file.toPath(), wav.array());
        return file;
    }

    // ---- the device's media store ----

    /** Reads of song files wait at this gate (slow storage) until it opens. */
    static volatile CountDownLatch slowReads = new CountDownLatch(0);

    /**
     * A song in the device's music folder, listed in its media store (Robolectric's MediaStore
     * provider, which places it under Music/). Returns its file.
     */
    static File deviceHolds(String title, String artist, String album) throws Exception {
        // The application's resolver is used, so the song is in place before or after the app
        // starts.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".wav");
        song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.ALBUM, album);
        // Masking the hash to 16 bits gives a non-negative id from 0 to 65535, the same for every
        // song on one album.
        song.put(MediaStore.Audio.Media.ALBUM_ID, album.hashCode() & 0xffff);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        song.put(MediaStore.Audio.Media.DURATION, 1000);
        song.put(MediaStore.Audio.Media.TRACK, 1);
        // The provider assigns the file path, which is read back from DATA.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        File file;
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            file = new File(c.getString(0));
        }
        // The folder may not exist yet, so it is created before the file is written.
        file.getParentFile().mkdirs();
        wav(file);
        ContentValues size = new ContentValues();
        // The size is recorded only after the file is written, so it matches the WAV's length.
        size.put(MediaStore.Audio.Media.SIZE, file.length());
        resolver.update(uri, size, null, null);
        // the content of the song's uri is its file, handed out by the resolver as a stream
        // (the provider's own file descriptors fail to close under Robolectric on Java 17)
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                // Each open gets a new stream on the file, so a song can be read more than once.
                return new FilterInputStream(new FileInputStream(file)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            // The field is read on every call, so a latch set or opened later also
                            // affects streams already open.
                            slowReads.await();
                        } catch (InterruptedException e) {
                            // An interrupted wait surfaces as an I/O failure of the read.
                            throw new IOException(e);
                        }
                        return super.read(b, off, len);
                    }
                };
            } catch (FileNotFoundException e) {
                // The lambda cannot throw the checked exception, so a missing file is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        // The returned file lets a test read or change the song's bytes.
        return file;
    }
}
