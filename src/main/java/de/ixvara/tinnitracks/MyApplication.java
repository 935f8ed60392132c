/*
 * Starts the app process: onCreate builds file caches under private storage, installs the default
 * EventBus, loads a URL broker config, and creates the RemoteAPI, image provider and managers that
 * the rest of the app reaches through getters. The broker comes from bundled assets; in the dev
 * environment it comes from a debug file in the cache dir, which writeURLBroker can write. Music
 * storage is chosen per logged-in user: a public storage dir plus the user's identifier, or else
 * private storage. Two broadcast receivers react to connectivity and media mount changes by
 * cancelling transfers or repointing the music downloader, then post events so subscribers can
 * react.
 */
package de.ixvara.tinnitracks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.lorrirel.managers.file.FileCache;
import com.lorrirel.managers.file.FileDownloader;
import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.receivers.ConnectivityStateReceiver;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.io.request.URLBroker;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.utils.storage.DiskStorageUtils;
import com.lorrirel.views.ImageView;

import de.greenrobot.event.EventBus;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.AppEnvironment;
import de.ixvara.tinnitracks.application.AppParameter;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.PaymentManager;
import de.ixvara.tinnitracks.managers.PlaylistManager;
import de.ixvara.tinnitracks.managers.RatingManager;
import de.ixvara.tinnitracks.managers.RemoteControlRollbackTester;
import de.ixvara.tinnitracks.managers.SessionStorage;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.media.MediaServiceConnector;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserUser;
import de.ixvara.tinnitracks.receivers.MediaChangedReceiver;
import de.ixvara.tinnitracks.services.VideoFeedback;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;
import de.ixvara.tinnitracks.utils.DebugStore;
import de.ixvara.tinnitracks.utils.LocalSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance of each manager for the process, built in dependency order in onCreate. The
 * getters return whatever the fields hold at call time.
 */
public class MyApplication extends MultiDexApplication {

    public static final String TAG = "MyApplication";

    /**
     * Persists the chosen user storage dir and the WLAN-only transfer flag; getUserStorage and the
     * connectivity receiver read it.
     */
    private LocalSettings mLocalSettings;
    private RemoteAPI mRemoteAPI;
    private DataManager mDataManager;
    private SessionStorage mSessionStorage;
    private PlaytimeStatistics mStatisticsManager;
    private VideoFeedback mVideoFeedback;
    private PlaylistManager mPlaylistManager;
    private RatingManager mRatingManager;
    private PaymentManager mPaymentManager;

    private RemoteControlRollbackTester mRemoteControlRollbackTester;

    private MediaServiceConnector mMediaPlayerServiceConnector;
    private ImageProvider mImageProvider;

    private DebugManager mDebugManager;

    /**
     * Set first in onCreate because createURLBroker(String) branches on it before the RemoteAPI is
     * built.
     */
    private AppEnvironment.ENV mEnvironment;

    @Override
    public void onCreate() {
        super.onCreate();

        mEnvironment = AppEnvironment.getServerEnvironment();

        // Two caches share the private data dir. fcache lives in its Cache subfolder and serves
        // session, debug, statistics and RemoteAPI state. dataCache sits at the root and backs
        // LocalSettings and DataManager.
        File dataFile = getPrivateStorage().getDataFile();
        FileCache fcache = new FileCache(new File(dataFile, "Cache"));
        FileCache dataCache = new FileCache(dataFile);

        // Set on the class before any request or downloader exists, so every later URLRequest sees
        // the asset manager.
        URLRequest.setAssetManager(getAssets());

        // --- create event bus so all clases can use it ---
        EventBus
                .builder()
                .throwSubscriberException(true)
                .logNoSubscriberMessages(false)
                .installDefaultEventBus()
        ;
        // ---

        setDefaultArtwork("file:///android_asset/defaults/demo_cover_3.png");

        mLocalSettings = new LocalSettings(dataCache);

        mSessionStorage = new SessionStorage(fcache);
        mDebugManager = new DebugManager(this, new DebugStore(fcache));

        mImageProvider = createImageProvider(this, dataFile, mRemoteAPI = new RemoteAPI(this, createURLBroker(AppEnvironment.getBrokerFile()), fcache, mSessionStorage, mDebugManager));
        mDataManager = new DataManager(this, dataCache, getUserStorage(), mImageProvider, mRemoteAPI);

        mStatisticsManager = new PlaytimeStatistics(this, mRemoteAPI, fcache);
        mVideoFeedback = new VideoFeedback(this, mLocalSettings, mStatisticsManager, mRemoteAPI);
        mPlaylistManager = new PlaylistManager(this);
        mRatingManager = new RatingManager(this, mStatisticsManager, mLocalSettings);
        mPaymentManager = new PaymentManager(this, mEnvironment, AppParameter.PUBLIC_PAYMENT_KEY, mRemoteAPI);

        mRemoteControlRollbackTester = new RemoteControlRollbackTester(this);
        mMediaPlayerServiceConnector = new MediaServiceConnector(this);

        // Receivers are registered only after every manager exists, because their callbacks use
        // mLocalSettings, mDataManager and the downloader.
        registerConnectivityStateReceiver();
        registerMediaChangeReceiver();

        applyDebugManager();

        maybeSendDebugInformation();
    }

    /**
     * Gives the DebugManager to MusicDownloader through a static setter, so it is set on the class
     * rather than on the instance mDataManager returns.
     */
    private void applyDebugManager()
    {
        mDataManager.getMusicDownloader();
        MusicDownloader.setDebugManager(mDebugManager);
    }

    /**
     * Every level except the UI_HIDDEN band (20 up to 39) clears the image runtime cache. For
     * example, level 15 (RUNNING_CRITICAL) clears it through the last branch, level 40 clears it
     * through the BACKGROUND branch, and level 20 matches no branch and keeps the cache.
     */
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);

        if (level >= TRIM_MEMORY_COMPLETE) {
            clearRuntimeCache();
        } else if (level >= TRIM_MEMORY_MODERATE) {
            clearRuntimeCache();
        } else if (level >= TRIM_MEMORY_BACKGROUND) {
            clearRuntimeCache();
        } else if (level < TRIM_MEMORY_UI_HIDDEN) {
            clearRuntimeCache();
        }
    }

    /**
     * The null check covers trim callbacks that arrive before createImageProvider has returned.
     */
    private void clearRuntimeCache() {
        if (mImageProvider != null) {
            mImageProvider.clearRuntimeCache();
        }
    }

    // ====== The Broker ==================================================================


    private URLBroker createURLBroker(InputStream stream) {

        // Stays null when reading or parsing fails. Those IOException and JSONException cases are
        // printed, not thrown, so callers must cope with a null broker.
        URLBroker broker = null;
        try {
            String jsonTxt = CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
            JSONObject jsonBroker = new JSONObject(jsonTxt);
            broker = new URLBroker(jsonBroker);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // The stream is always closed here, whether parsing succeeded or not, so callers hand
            // over ownership and must not reuse it.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DebugUtils.assertTrue(broker != null, "url broker is null!");

        return broker;
    }

    /**
     * Opens the named asset and delegates parsing. A missing asset is caught here and yields null,
     * the same as a parse failure.
     */
    private URLBroker createBrokerFromAssets(AssetManager assets, String filepath) {

        Log.d(TAG, "loading URL broker config from: " + filepath);

        URLBroker broker = null;
        try {
            InputStream jsonStream = assets.open(filepath);
            broker = createURLBroker(jsonStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugUtils.assertTrue(broker != null, "url broker is null!");

        return broker;
    }

    /**
     * Outside dev, the named asset is used. In dev, a debug-broker.json in the cache dir wins;
     * without it, the stage broker asset is loaded instead of the one passed in.
     */
    private URLBroker createURLBroker(String filename) {
        if (mEnvironment != AppEnvironment.ENV.dev)
            return createBrokerFromAssets(getApplicationContext().getAssets(), filename);
        else {
            Log.d(TAG, "loading dev URL broker config");
            URLBroker broker = null;
            File file = getDebugBrokerFile();
            if (!file.exists()) {
                // The fallback asset name comes from AppEnvironment.getBrokerFile("stage"), so a
                // dev build with no debug file talks to stage endpoints.
                String env = "stage";

                String generatedname = AppEnvironment.getBrokerFile(env);
                return createBrokerFromAssets(getApplicationContext().getAssets(), generatedname);
            } else {
                try {
                    // Parse errors are still swallowed inside createURLBroker(InputStream). Only
                    // failures opening the file reach this catch, which rethrows and stops
                    // onCreate.
                    InputStream stream = new FileInputStream(file);
                    broker = createURLBroker(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage());
                }
                return broker;
            }
        }
    }

    /**
     * The same path is written by writeURLBroker and read by createURLBroker(String), so both must
     * keep it in the cache dir.
     */
    private File getDebugBrokerFile() {
        return new File(getApplicationContext().getCacheDir(), "debug-broker.json");
    }

    // ====== Image Provider ===============================================================

    private ImageProvider createImageProvider(MyApplication application, File dataFile, RemoteAPI remoteAPI) {
        // Layout is <data>/Image/Cache for finished images and <data>/Image/Temp for downloads
        // still in progress.
        File imageDir = new File(dataFile, "Image");
        File cacheDir = new File(imageDir, "Cache");
        File tmpDir = new File(imageDir, "Temp");

        FileCache fileCache = new FileCache(cacheDir);
        // Drops index entries whose files have vanished, for example after the system cleared
        // storage, before the downloader starts trusting the cache.
        fileCache.removeEntriesWithMissingFiles();
        FileDownloader fileDownloader = new FileDownloader(application, tmpDir, fileCache);
        fileDownloader.setMaxNumberOfConcurrentDownloads(5);
        // Each image request passes through the RemoteAPI that was passed in, so image downloads
        // get the same request setup as API calls. The delegate keeps that instance, not the
        // field.
        fileDownloader.setDelegate(new FileDownloader.FileDownloaderHandler() {
            @Override
            public void configureRequest(URLRequest request, String path) {
                remoteAPI.configureRequest(request);
            }
        });

        ImageProvider imgProvider = new ImageProvider(fileDownloader);
        // The runtime cache is bounded at 15 images with a tidy-up count of 10; onTrimMemory
        // empties it completely through clearRuntimeCache.
        imgProvider.setMaxImageScale(32);
        imgProvider.setMaximumNumberOfImagesInRuntimeCache(15);
        imgProvider.setTidyUpNumberOfImagesInRuntimeCache(10);
        // These are static setters, so every ImageView without its own provider uses this one and
        // shows the bundled demo cover on error.
        ImageView.setDefaultImageProvider(imgProvider);
        ImageView.setDefaultErrorImage(application, "file:///android_asset/defaults/demo_cover_3.png");

        return imgProvider;
    }

    // ====== Default Artwork ===============================================================

    private void setDefaultArtwork(String url) {
        // One URL object is shared by tracks, albums and artists. A malformed string only prints
        // the exception and leaves all three defaults unchanged.
        try {
            URL defaultURL = new URL(url);

            MusicTrack.setDefaultArtworkURL(defaultURL);
            MusicAlbum.setDefaultArtworkURL(defaultURL);
            MusicArtist.setDefaultArtworkURL(defaultURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    // =====================================================================================

    public boolean hasWIFI() {
        boolean wifiAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiAvailable = activeNetwork.isConnected();
            }
        }
        return wifiAvailable;
    }

    /**
     * Any connected active network counts, Wi-Fi or mobile; no active network gives false.
     */
    public boolean hasInternet() {
        boolean internet = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetwork != null) {
            internet = activeNetwork.isConnected();
        }
        return internet;
    }

    /**
     * Below API 20 (KITKAT_WATCH) isInteractive does not exist, so older devices always report
     * false, meaning never inactive.
     */
    public boolean isInactive() {
        PowerManager pm = null;
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            boolean isInactive = !pm.isInteractive();
            return isInactive;
        }

        return false;
    }

    // ----- storage -------------------------------------------------------
    private File getPrivateDir() {
        return DiskStorageUtils.getPrivateDir(this);
    }

    /**
     * A new wrapper is made on each call; nothing is cached, so callers may hold separate
     * instances for the same dir.
     */
    private AndroidDataStorage getPrivateStorage() {
        return new AndroidDataStorage(this, getPrivateDir());
    }

    /**
     * The player service is stopped first so no track keeps playing from the old location. A null
     * storage stores a null dir, which makes getUserStorage fall back to private storage.
     */
    public void setUserStorage(AndroidDataStorage storage) {
        stopMediaPlayerService();
        mLocalSettings.setUserStorageDir(storage != null ? storage.getDataFile() : null);
        mDataManager.getMusicDownloader().updateStorage(getUserStorage());
        mDebugManager.addStorageSelectedInformation(storage);
        EventUtils.post(new events.MyApplicationMusicLocationChangedEvent(this));
    }

    /**
     * The result is <stored dir>/<user identifier> only when a user is logged in, a dir is stored,
     * and that dir is not private. Otherwise it is the private dir. Example: stored dir D and
     * identifier X give D/X, while with no logged-in user the private dir is returned even if D is
     * set.
     */
    public AndroidDataStorage getUserStorage() {
        File userStorageDir = mLocalSettings.getUserStorageDir();
        APIUser user = getRemoteAPI().getUser();
        APIUserUser userUser = user != null ? user.getUser() : null;

        File dataFile = userUser != null && userStorageDir != null && !new AndroidDataStorage(this, userStorageDir).isPrivate() ?
                new File(userStorageDir, userUser.getIdentifier()) :
                getPrivateDir();

        return new AndroidDataStorage(this, dataFile);
    }

    /**
     * Broadcasts for other volumes are ignored by a prefix test on the absolute path. For example,
     * path P matches a stored dir P/app. A mounted volume restores the real user storage; an
     * unmounted one points the downloader at /dev/null storage until it returns.
     */
    public void updateUserStorage(String path, boolean mounted) {
        File userStorageDir = mLocalSettings.getUserStorageDir();
        if (userStorageDir == null || !userStorageDir.getAbsolutePath().startsWith(path)) {
            return;
        }

        if (mounted) {
            mDataManager.getMusicDownloader().updateStorage(getUserStorage());
        } else {
            mDataManager.getMusicDownloader().updateStorage(new AndroidDataStorage(this, new File("/dev/null")));
        }
    }

    public List<AndroidDataStorage> getStorage() {
        return DiskStorageUtils.getFilesStorage(this);
    }

    /**
     * Keeps the order of getStorage and includes only entries whose selectable() is true; an empty
     * list gives an empty result.
     */
    public List<AndroidDataStorage> getSelectableStorage() {
        List<AndroidDataStorage> result = new ArrayList<>();
        List<AndroidDataStorage> storage = getStorage();
        for (AndroidDataStorage s : storage) {
            if (s.selectable()) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Returns the first selectable non-private storage whose <data>/<identifier>/Music exists,
     * wrapped at the <identifier> level. It returns null when no user is logged in or no storage
     * matches. The loop condition stops at the first hit.
     */
    public AndroidDataStorage getPublicUserStorageWithMusic() {
        AndroidDataStorage userStorage = null;
        List<AndroidDataStorage> files = getSelectableStorage();
        APIUser apiUser = getRemoteAPI().getUser();
        APIUserUser user = apiUser != null ? apiUser.getUser() : null;
        if (user == null) {
            return null;
        }

        for (int i = 0; userStorage == null && i < files.size(); i ++) {
            AndroidDataStorage s = files.get(i);
            File userStorageFile = new File(s.getDataFile(), user.getIdentifier());
            File musicFile = new File(userStorageFile, "Music");
            if (!s.isPrivate() && musicFile.exists()) {
                userStorage = new AndroidDataStorage(this, userStorageFile);
            }
        }

        return userStorage;
    }

    /**
     * Unlike the method above, this ignores the logged-in user. Each direct child of a public
     * storage root that holds a Music entry is returned, so folders of other accounts are
     * included.
     */
    public List<AndroidDataStorage> getPublicStorageWithMusic() {
        List<AndroidDataStorage> result = new ArrayList<>();
        for (AndroidDataStorage file : getSelectableStorage()) {
            if (!file.isPrivate()) {
                File dataFile = file.getDataFile();
                if (dataFile.exists()) {
                    File[] filesInDir = dataFile.listFiles();
                    // listFiles gives null when the path is not a readable directory, and that
                    // case is skipped rather than thrown.
                    if (filesInDir != null) {
                        for (File f : filesInDir) {
                            File musicFile = new File(f, "Music");
                            if (musicFile.exists()) {
                                result.add(new AndroidDataStorage(this, f));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    // ----- logout --------------------------------------------------------
    public void logout() {
        setUserStorage(null);
        mRemoteAPI.logout();
        mDataManager.clearState();
        mLocalSettings.clear();
        mDebugManager.clear();
    }

    public RemoteAPI getRemoteAPI() {
        return mRemoteAPI;
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public PlaytimeStatistics getStatisticsManager() {
        return mStatisticsManager;
    }

    public VideoFeedback getVideoFeedback() {
        return mVideoFeedback;
    }

    public RatingManager getRatingManager() {
        return mRatingManager;
    }

    public PaymentManager getPaymentManager() {
        return mPaymentManager;
    }

    public PlaylistManager getPlaylistManager() { return mPlaylistManager; }

    public SessionStorage getSessionStorage() {
        return mSessionStorage;
    }

    public LocalSettings getLocalSettings() {
        return mLocalSettings;
    }

    public AppEnvironment.ENV getMyEnvironment() {
        return mEnvironment;
    }

    /**
     * Delegates to the connector, so the result depends on whether startMediaPlayerService has
     * connected yet.
     */
    public BaseMediaPlayerService<MusicTrack> getMediaPlayerService() {
        return mMediaPlayerServiceConnector.getService();
    }

    public DebugManager getDebugManager() {
        return mDebugManager;
    }

    public RemoteControlRollbackTester getRemoteControlRollbackTester() {
        return mRemoteControlRollbackTester;
    }

    public ImageProvider getImageProvider() { return mImageProvider; }

    public void startMediaPlayerService(MediaServiceConnector.MediaServiceConnectorListener listener) {
        mMediaPlayerServiceConnector.start(listener);
    }

    public void stopMediaPlayerService() {
        mMediaPlayerServiceConnector.stop();
    }

    private void maybeSendDebugInformation() {
        if (mDebugManager != null) {
            mDebugManager.maybeSendDebugInformation();
        }
    }

    private void registerConnectivityStateReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The callback ignores its NetworkInfo argument and asks ConnectivityStateReceiver for the
        // current connection type instead.
        ConnectivityStateReceiver receiver = new ConnectivityStateReceiver(new ConnectivityStateReceiver.Listener() {
            @Override
            public void onConnectivityChanged(NetworkInfo networkInfo) {
                boolean isWLAN = mLocalSettings.isAllowLargeTransfersOnlyInWLAN();
                boolean isWIFI = ConnectivityStateReceiver.getConnection(MyApplication.this) == ConnectivityStateReceiver.STATE.WIFI;

                // Transfers are cancelled only when the user limited large transfers to WLAN and
                // the connection is not Wi-Fi. Example: the flag is on and the connection is
                // mobile, so uploads and downloads stop.
                if (isWLAN && !isWIFI) {
                    DataManager dataManager = getDataManager();
                    MusicLibrary musicLibrary = dataManager != null ? dataManager.getMusicLibrary() : null;

                    if (musicLibrary != null) {
                        // Both cancels run before the check, so a cancelled upload never stops
                        // downloads from being cancelled too. The event fires only if at least one
                        // transfer was actually cancelled.
                        boolean didCancelUploads = musicLibrary.cancelAllUploads();
                        boolean didCancelDownloads = musicLibrary.cancelAllDownloads();

                        if (didCancelDownloads || didCancelUploads) {
                            EventUtils.post(new events.LargeTransferOnMobileConnectionCancelledEvent(MyApplication.this));
                        }
                    }
                }
            }
        });
        registerReceiver(receiver, filter);
    }

    private void registerMediaChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme would not
        // match intents that have data, so this line is required for any of these actions to
        // arrive.
        filter.addDataScheme("file");

        MediaChangedReceiver receiver = new MediaChangedReceiver(new MediaChangedReceiver.IMediaChangedListener() {
            @Override
            public void onMediaChanged(String path, boolean mounted) {
                // The downloader is repointed before the event is posted, so subscribers see
                // storage that already fits the new mount state.
                MyApplication.this.updateUserStorage(path, mounted);
                EventUtils.post(new events.MyApplicationMediaChangedEvent(MyApplication.this, path, mounted));
            }
        });
        registerReceiver(receiver, filter);
    }

    // ----- DEVELOPER ONLY ---------------------

    public void writeURLBroker(String url, String user, String password) {
        try {
            JSONObject tmpCredentials = new JSONObject();
            tmpCredentials.put("username", user);
            tmpCredentials.put("password", password);

            JSONObject tmpCredential = new JSONObject();
            tmpCredential.put(url, tmpCredentials);

            JSONObject tmpT = new JSONObject();

            JSONObject tmpEndpoint = new JSONObject();
            tmpEndpoint.put("baseURL", url);

            JSONObject tmpEndpoints = new JSONObject();
            tmpEndpoints.put("mapi:1", tmpEndpoint);

            tmpT.put("endpoints", tmpEndpoints);
            tmpT.put("credentials", tmpCredential);

            JSONObject wantedData = new JSONObject();
            wantedData.put("defaults", tmpT);

            File debugBrokerFile = getDebugBrokerFile();
            FileOutputStream os = new FileOutputStream(debugBrokerFile);
            os.write(wantedData.toString(4).getBytes(Charsets.UTF_8));
            os.flush();
            os.close();

            File dataFile = getPrivateStorage().getDataFile();
            FileCache fcache = new FileCache(new File(dataFile, "Cache"));
            // The broker is reloaded through createURLBroker(String), so the file just written is
            // used only when mEnvironment is dev; other environments reload the asset broker.
            mRemoteAPI = new RemoteAPI(this, createURLBroker(AppEnvironment.getBrokerFile()), fcache, mSessionStorage, mDebugManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- EVENTS ----------------------------------------------------------------------------------

    public static final class events {

        // --- AUDIO LOCATION --------------------------------------

        public static final class MyApplicationMusicLocationChangedEvent extends MyApplicationEvent {
            MyApplicationMusicLocationChangedEvent(MyApplication sender) {
                super(sender);
            }
        }

        // --- MEDIA ---------------------------------------------

        public static final class MyApplicationMediaChangedEvent extends MyApplicationEvent {
            /**
             * Package-private and final, so only code in this package can read the mount path and
             * state.
             */
            final String mPath;
            final boolean mMounted;

            MyApplicationMediaChangedEvent(MyApplication sender, String path, boolean state) {
                super(sender);
                mPath = path;
                mMounted = state;
            }
        }

        public static final class LargeTransferOnMobileConnectionCancelledEvent extends MyApplicationEvent {
            public LargeTransferOnMobileConnectionCancelledEvent(MyApplication application) {
                super(application);
            }
        }

        // --- Senders ---------------------------------------------

        static abstract class MyApplicationEvent extends EventUtils.SenderEvent<MyApplication> {
            MyApplicationEvent(MyApplication sender) {
                super(sender);
            }
        }
    }
}
