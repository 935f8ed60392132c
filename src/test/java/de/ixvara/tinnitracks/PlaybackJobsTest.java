/*
 * Plays downloaded tracks through MediaPlayerService and checks the player screen, the
 * notification, the media session, headset and audio-focus handling, and the guards that keep
 * playback from starting. setUp records every platform media player the app creates, makes their
 * media last mediaMillis, and reroutes the media session service so controller commands reach the
 * session's callback. Each test uploads WAV tracks for a returning user, downloads them by
 * tapping, and calls providePlayerService before the tap that plays, so the app's bind resolves to
 * a service the test holds. Start commands from notification buttons are delivered by hand through
 * deliverStartCommands.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrirel.utils.storage.AndroidDataStorage;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.Playlist;
import de.ixvara.tinnitracks.models.MusicTrack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Set only by providePlayerService. Until then it is null, and deliverStartCommands cannot
     * deliver anything.
     */
    private ServiceController<MediaPlayerService> service;
    /**
     * In creation order, so the last element is the player in use.
     */
    private final List<ShadowMediaPlayer> createdPlayers = new ArrayList<>();
    /** How long the media player shadow says the next prepared media lasts. */
    private int mediaMillis = 2000;

    @Before
    public void setUp() throws Exception {
        // Every MediaPlayer the app creates is recorded from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> createdPlayers.add(shadow));
        // Read at each prepare, so changing mediaMillis affects only media prepared afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMillis, 0));
        AppHost.freeDiskSpace();
        // Installed before any test creates the service.
        routeMediaSessionCommands();
    }

    @Test
    public void tappingADownloadedTrackPlaysItFromPrivateStorageOnThePlayerScreen() throws Exception {
        // Tone A's audio lasts 3 s and Tone B's 4 s (wav(3 + i)).
        returningUserWithTracks("play-private@example.com", "Tone A", "Tone B");
        AppHost host = new AppHost();
        // false answers the storage advice with "No", so the music stays in private storage.
        Activity main = launchMain(host, false);
        download(main, "Tone A");
        download(main, "Tone B");
        // Must come before the tap, so that the app's bind hands back this test's service.
        providePlayerService();

        AppHost.tapTrack(main, "Tone A");
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE); // the EQ notice: ignore
        Activity player = host.settle();
        assertTrue(player instanceof MediaPlayerActivity);
        MediaPlayerService<MusicTrack> playing = service.get();
        AppHost.await(() -> playerShadow() != null && playerShadow().getState() == ShadowMediaPlayer.State.STARTED);
        assertTrue(playing.isPlaying());
        assertEquals("Tracks: 1 of 2", ((TextView) player.findViewById(R.id.label)).getText().toString());
        assertEquals("Tone A", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        // Waits until the blurred cover holds a loaded bitmap rather than the error image.
        AppHost.await(() -> coverShown(player.findViewById(R.id.blurred_cover)));
        // More shares the control row with the other five and opens the track's context menu.
        View more = player.findViewById(R.id.player_context_menu);
        // Allows one pixel of difference from the width of the previous button.
        assertEquals(player.findViewById(R.id.controll_prev).getWidth(), more.getWidth(), 1);
        more.performClick();
        // Runs the pending fragment transaction before looking up the menu by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(player.getFragmentManager().findFragmentByTag("ContextMenu"));
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.getFragmentManager().findFragmentByTag("ContextMenu"));

        player.findViewById(R.id.player_playpause_button).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerShadow().getState());
        player.findViewById(R.id.player_playpause_button).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, playerShadow().getState());
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // The test calls the listener's stop-tracking itself, as a finished drag would, and then
        // checks that the service moved to 1500 ms.
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, playing.getProgressMillis());
        player.findViewById(R.id.controll_next).performClick();
        TextView label = player.findViewById(R.id.label);
        AppHost.await(() -> "Tracks: 2 of 2".equals(label.getText().toString()) && playerShadow().getState() == ShadowMediaPlayer.State.STARTED);
        player.findViewById(R.id.controll_prev).performClick();
        AppHost.await(() -> "Tone A".equals(playing.getCurrentSong().getTitleOrFilename()) && playerShadow().getState() == ShadowMediaPlayer.State.STARTED);
        player.findViewById(R.id.control_repeat).performClick();
        player.findViewById(R.id.control_shuffle).performClick();
        // One press of each sets repeat to ITEM and the list mode to SHUFFLE, and both are stored
        // in the local settings.
        assertEquals(Playlist.REPEAT_MODE.ITEM.ordinal(), app.getLocalSettings().getMediaPlayerRepeatMode());
        assertEquals(Playlist.PLAYLIST_MODE.SHUFFLE.ordinal(), app.getLocalSettings().getMediaPlayerPlaylistMode());
        // The further presses leave the modes so that the end of the last track stops playback,
        // which the end of this test relies on.
        player.findViewById(R.id.control_repeat).performClick();
        player.findViewById(R.id.control_repeat).performClick();
        player.findViewById(R.id.control_shuffle).performClick();

        // Tone A's media (2 s) ends before its playable 3 s: the player moves on to Tone B.
        mediaMillis = 60000;
        // 2100 ms passes Tone A's 2 s media, so its completion moves playback on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        AppHost.await(() -> playing.getCurrentSong().getTitleOrFilename().equals("Tone B") && playerShadow().getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("Tracks: 2 of 2", ((TextView) player.findViewById(R.id.label)).getText().toString());
        // Tone B's media lasts 60 s but only its 4 playable seconds play; as the last track without
        // repeat, playback then stops.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        // No current song means playback stopped rather than wrapping around, and the player
        // screen closed back to MainActivity.
        assertNull(playing.getCurrentSong());
        assertTrue(host.settle() instanceof MainActivity);
    }

    @Test
    public void tappingADownloadedTrackPlaysItFromPublicStorageThroughTheDecryptingMediaServer() throws Exception {
        returningUserWithTracks("play-public@example.com", "Tone A", "Tone B");
        AppHost host = new AppHost();
        // true answers the storage advice with "Settings", which choosePublicStorage then uses.
        Activity main = launchMain(host, true);
        choosePublicStorage(host);
        assertTrue(host.settle() instanceof MainActivity);
        download(main, "Tone A");
        download(main, "Tone B");
        // Downloads to public storage stay encrypted.
        assertFalse(new String(Files.readAllBytes(track("Tone A").getFile().toPath()), 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF"));
        providePlayerService();

        AppHost.tapTrack(main, "Tone A");
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE); // the EQ notice: ignore
        assertTrue(host.settle() instanceof MediaPlayerActivity);
        MediaPlayerService<MusicTrack> playing = service.get();
        // The bundled sample is checked first; then the track streams from the media server, whose
        // decrypted WAV header gives the duration (3 s at 8000 bytes/s). No platform player is used.
        AppHost.await(() -> playing.getDurationMillis() == 3000);
        // An empty list proves that no platform MediaPlayer was created along this path.
        assertTrue(createdPlayers.isEmpty());
        assertTrue(playing.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(playing.getProgressMillis() >= 1000);

        // 1000 ms + 2100 ms passes Tone A's 3 s, so playback moves to Tone B, which lasts 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        AppHost.await(() -> playing.getCurrentSong().getTitleOrFilename().equals("Tone B") && playing.getDurationMillis() == 4000);
        assertTrue(playing.isPlaying());
    }

    @Test
    public void notificationButtonsMediaSessionHeadsetAndAudioFocusControlThePlayback() throws Exception {
        MediaPlayerService<MusicTrack> playing = playDownloadedTracks("play-remote@example.com", "Tone A", "Tone B");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the same id the service used to go to the foreground.
        Notification notification = shadowOf(notifications).getNotification(815);
        assertEquals("Tone A", shadowOf(notification).getContentTitle().toString());
        assertEquals(815, shadowOf(playing).getLastForegroundNotificationId());

        // Buttons: previous, pause, next.
        notification.actions[1].actionIntent.send();
        deliverStartCommands();
        assertFalse(playing.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerShadow().getState());
        // Read again so the action sent next is the one in the notification posted for the paused
        // state.
        notification = shadowOf(notifications).getNotification(815);
        notification.actions[1].actionIntent.send();
        deliverStartCommands();
        assertTrue(playing.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerShadow().getState());
        notification.actions[2].actionIntent.send();
        deliverStartCommands();
        assertEquals("Tone B", playing.getCurrentSong().getTitleOrFilename());
        AppHost.await(() -> playerShadow().getState() == ShadowMediaPlayer.State.STARTED);

        // The headset button, as the system hands it to the media session: one press toggles.
        MediaControllerCompat controller = new MediaControllerCompat(app, mediaSessionToken(notification));
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Half a second of main-looper time before checking that the single press toggled
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(playing.isPlaying());
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(playing.isPlaying());

        // Losing audio focus for a moment pauses; focus back within 5 s resumes.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service gave with its last audio-focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing.isPlaying());
        // Focus comes back at once, well within the 5 s window.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing.isPlaying());

        // Unplugging the headset pauses.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerShadow().getState());

        // The notification's cancel button: a stop media-button event, through the manifest's
        // receiver to the service.
        MediaButtonReceiver.buildMediaButtonPendingIntent(app, PlaybackStateCompat.ACTION_STOP).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, shadowOf(app).peekNextStartedService().getAction());
        deliverStartCommands();
    }

    @Test
    public void eqNoticeOnceExpiredOfflineUsageAndForcedUpdateGuardThePlayback() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        RemoteAPI api = returningUserWithTracks("play-guards@example.com", "Tone A");
        AppHost host = new AppHost();
        Activity main = launchMain(host, false);
        download(main, "Tone A");
        providePlayerService();
        MediaPlayerService<MusicTrack> player = service.get();

        // The EQ notice comes before the first playback only.
        AppHost.tapTrack(main, "Tone A");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ALERT_EQ_NOTICE_TITLE), shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Leaving the player screen with back keeps playback running.
        host.settle().onBackPressed();
        assertTrue(player.isPlaying());
        player.pausePlayback(false);
        AppHost.tapTrack(main, "Tone A");
        assertTrue(host.settle() instanceof MediaPlayerActivity);
        // The same dialog object is still the latest one, so this second tap showed no new notice.
        assertSame(notice, ShadowDialog.getLatestDialog());
        AppHost.await(() -> player.isPlaying());
        host.top().onBackPressed();
        host.settle();

        // Offline for 22 days: a tap shows the expired-offline dialog and nothing plays.
        AppHost.network(null, false);
        // Together with the network being off, an answer 22 days old makes offline use expired.
        AppHost.lastAuthenticatedAnswerAgo(Duration.ofDays(22).toMillis());
        AppHost.tapTrack(main, "Tone A");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ALERT_EXPIRED_OFFLINE_USAGE_TITLE),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(player.isPlaying());
        assertNull(player.getCurrentSong());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Back online, playing; the server then requires an update: the user check stops playback.
        AppHost.network(ConnectivityManager.TYPE_WIFI, false);
        AppHost.tapTrack(main, "Tone A");
        assertTrue(host.settle() instanceof MediaPlayerActivity);
        AppHost.await(() -> player.isPlaying());
        synchronized (server) {
            // The server now requires at least this app version, and the check below reports that
            // an update is required.
            server.minimumAppVersion = "2.1.0";
        }
        try {
            api.checkUserAction();
            AppHost.await(() -> player.getCurrentSong() == null);
            assertFalse(player.isPlaying());
            assertTrue(host.settle() instanceof MainActivity);
            assertEquals(app.getString(R.string.ALERT_APP_UPDATE_REQUIRED_TITLE),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        } finally {
            synchronized (server) {
                server.minimumAppVersion = null;
            }
        }
    }

    // ---- host's part and arrangement

    /** The platform player the app created last, as the media player shadow sees it. */
    private ShadowMediaPlayer playerShadow() {
        // null until the app has created a player.
        return createdPlayers.isEmpty() ? null : createdPlayers.get(createdPlayers.size() - 1);
    }

    /** The cover view shows a loaded image (not the error image shown when loading fails). */
    private static boolean coverShown(View cover) {
        if (cover instanceof ImageView && ((ImageView) cover).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) cover).getDrawable()).getBitmap();
            // Compared by identity with the default error image, so only a bitmap that actually
            // loaded counts.
            return bitmap != null && bitmap != com.lorrirel.views.ImageView.getDefaultErrorImage();
        }
        if (cover instanceof ViewGroup) {
            // Recurses into containers, so a cover nested in a layout is found.
            for (int i = 0; i < ((ViewGroup) cover).getChildCount(); i++) {
                if (coverShown(((ViewGroup) cover).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Launches the app to its main screen and answers the storage advice: "No" keeps the private
     * storage, "Settings" leads to the settings screen.
     */
    private Activity launchMain(AppHost host, boolean toSettings) {
        Activity main = host.launch();
        assertTrue(main instanceof MainActivity);
        // The storage advice is the dialog that is showing right after launch.
        AlertDialog storageFound = (AlertDialog) ShadowDialog.getLatestDialog();
        storageFound.getButton(toSettings ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
        return main;
    }

    /** On the settings screen the storage advice led to, picks the public storage for the music. */
    private void choosePublicStorage(AppHost host) {
        Activity settings = host.settle();
        assertTrue(settings instanceof SettingsActivity);
        // The first dialog after the storage button is confirmed before the list of storages
        // appears.
        settings.findViewById(R.id.storage_button).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        List<AndroidDataStorage> storages = app.getSelectableStorage();
        // The index in the app's selectable list is used as the dialog item index. get() throws
        // when no public storage exists.
        int publicIndex = storages.indexOf(storages.stream().filter(storage -> !storage.isPrivate()).findFirst().get());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(publicIndex);
        shadowOf(Looper.getMainLooper()).idle();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.getUserStorage().isPrivate());
        settings.onBackPressed();
    }

    private static void clickLatestDialog(int button) {
        // Runs the main looper first, so a dialog posted by the last action exists before it is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.press((AlertDialog) ShadowDialog.getLatestDialog(), button);
    }

    /** Taps a track that is not downloaded yet, which downloads it. */
    private void download(Activity main, String title) {
        AppHost.tapTrack(main, title);
        // Waits until the library's track reports playable, which happens once its download has
        // finished.
        AppHost.await(() -> track(title).isPlayable());
    }

    /**
     * A returning user downloads the tracks and taps the first one on the main screen (the EQ
     * notice of the first playback is ignored); it plays from private storage.
     */
    private MediaPlayerService<MusicTrack> playDownloadedTracks(String email, String... titles) throws Exception {
        returningUserWithTracks(email, titles);
        AppHost host = new AppHost();
        Activity main = launchMain(host, false);
        for (String title : titles) {
            download(main, title);
        }
        providePlayerService();
        AppHost.tapTrack(main, titles[0]);
        // Negative dismisses the EQ notice of the first playback.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.settle() instanceof MediaPlayerActivity);
        AppHost.await(() -> playerShadow() != null && playerShadow().getState() == ShadowMediaPlayer.State.STARTED);
        return service.get();
    }

    /** Services the app or its notification started get their start commands, as the system does. */
    private void deliverStartCommands() {
        Intent started;
        // Drains every started-service intent and delivers each one to this same service, with
        // flags 0 and start id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        // Lets the work posted by those commands run before the caller checks the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's media session service, as far as a session in this process needs it: commands
     * sent through a controller of the session reach the session's callback. (Robolectric's own
     * stand-in for the service drops them.)
     */
    private void routeMediaSessionCommands() throws ClassNotFoundException {
        ClassLoader loader = PlaybackJobsTest.class.getClassLoader();
        // The hidden AIDL interfaces are loaded by name, since they are not public API.
        Class<?> managerType = Class.forName("android.media.session.ISessionManager", true, loader);
        Class<?> sessionType = Class.forName("android.media.session.ISession", true, loader);
        Class<?> controllerType = Class.forName("android.media.session.ISessionController", true, loader);
        Object manager = binderProxy(managerType, (method, args) -> {
            // Only createSession gets an answer. Other calls return defaults, handled by
            // binderProxy.
            if (!method.getName().equals("createSession")) return null;
            // The session's callback passed to createSession. Commands from the controller are
            // invoked on it by reflection.
            Object callback = args[1];
            Object controller = binderProxy(controllerType, (call, callArgs) -> {
                String name = call.getName();
                // The package name given to createSession.
                if (name.equals("getPackageName")) return args[0];
                if (name.equals("sendMediaButton")) {
                    // A media button arrives as an ACTION_MEDIA_BUTTON intent carrying the key
                    // event, the form the session's callback takes. The int arguments are zero and
                    // there is no result receiver.
                    Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) callArgs[1]);
                    callback.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class,
                            ResultReceiver.class).invoke(callback, callArgs[0], 0, 0, button, 0, null);
                    return true;
                }
                if (Arrays.asList("play", "pause", "next", "previous", "stop").contains(name)) {
                    // Maps the command to the callback's method, e.g. "pause" to "onPause", called
                    // with the caller's package and zeros.
                    String on = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    callback.getClass().getMethod(on, String.class, int.class, int.class).invoke(callback, callArgs[0], 0, 0);
                }
                return null;
            });
            // The session answers getController with the controller built above, and returns
            // defaults for everything else.
            return binderProxy(sessionType, (call, callArgs) -> call.getName().equals("getController") ? controller : null);
        });
        // Replaces the media session manager's service, so sessions the app creates afterwards go
        // through these proxies.
        ReflectionHelpers.setField(app.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService", manager);
    }

    private interface Call {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** An AIDL interface answered by the call, with its own binder and defaults for the rest. */
    private static Object binderProxy(Class<?> type, Call call) {
        // Each proxy has its own binder, so asBinder and the Object methods give a consistent
        // identity.
        Binder binder = new Binder();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            if (method.getDeclaringClass() == Object.class) return method.invoke(binder, args);
            Object answer = call.answer(method, args);
            // A null answer to a method with a primitive return type becomes false for boolean.
            // For any other primitive it becomes zero, the default element of a new one-element
            // array of that type.
            if (answer == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                return method.getReturnType() == boolean.class ? false : Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            }
            return answer;
        });
    }

    private static MediaSessionCompat.Token mediaSessionToken(Notification notification) {
        // The notification's media-session extra holds the platform token. It is wrapped into the
        // compat token the controller needs.
        return MediaSessionCompat.Token.fromToken(notification.extras.getParcelable(NotificationCompat.EXTRA_MEDIA_SESSION));
    }

    /** The app binds MediaPlayerService; Robolectric hands out the binder of a service built here. */
    private void providePlayerService() {
        // Builds and creates the service, then registers its binder for bindService to that
        // component. The app's bind then reaches this instance, and service.get() can inspect it.
        service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                service.get().onBind(null));
    }

    private MusicTrack track(String title) {
        // Linear search by title or file name over the library's current titles. A missing title
        // fails the test.
        for (MusicTrack t : app.getDataManager().getMusicLibrary().getModel().getTitles()) {
            if (title.equals(t.getTitleOrFilename())) return t;
        }
        throw new AssertionError("no track " + title);
    }


    /**
     * A returning user (AppHost.returningUser) on Wi-Fi, with the given tracks uploaded and
     * converted; the app has polled them.
     */
    private RemoteAPI returningUserWithTracks(String email, String... titles) throws Exception {
        RemoteAPI api = AppHost.returningUser(email);
        for (int i = 0; i < titles.length; i++) {
            // Track i gets wav(3 + i), so the first lasts 3 s and the second 4 s, each with its
            // own extref and file name.
            AppHost.upload(api, wav(3 + i), new JSONObject().put("extref", "test." + titles[i])
                    .put("file_name", titles[i] + ".wav").put("snd_tag_title", titles[i]).put("snd_tag_artist", "Test"));
        }
        AppHost.network(ConnectivityManager.TYPE_WIFI, false);
        // Waits until the app has polled as many titles as were uploaded.
        AppHost.waitFor(() -> {
            List<MusicTrack> known = app.getDataManager().getMusicLibrary().getModel().getTitles();
            return known != null && known.size() == titles.length;
        });
        return api;
    }

    private static byte[] wav(int seconds) {
        int rate = 4000;
        int samples = rate * seconds;
        // A 44-byte header followed by 16-bit mono samples. For 3 s that is 12,000 samples, or
        // 24,000 data bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data bytes (24,036 for 3 s). The format chunk gives PCM,
        // one channel, 4000 Hz, a byte rate of 8000 (4000 × 2), a block align of 2 and 16 bits.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine with amplitude 8000, inside the 16-bit range.
            b.putShort((short) (Math.sin(i * 2 * Math.PI * 440.0 / rate) * 8000));
        }
        return b.array();
    }
}
