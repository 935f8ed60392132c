/*
 * Owns the app's two media views: songs found on the device through MediaStore, and the remote
 * media listing fetched through RemoteAPI. Both are pushed into MusicLibrary, and each change is
 * announced with an EventUtils event. The constructor restores the remote listing from the file
 * cache, then builds the downloader, converter and library from it. A one-second ScheduledAction
 * then asks a RequestPollingLimiter whether to fetch again, with intervals that depend on whether
 * conversions are unfinished. A generation counter, bumped on clear, makes callbacks from earlier
 * fetches drop their results.
 */
package de.ixvara.tinnitracks.managers;

import android.util.Log;

import com.lorrirel.facades.DeviceMusicFacade;
import com.lorrirel.managers.file.FileCache;
import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.io.request.OperationQueue;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.utils.RequestPollingLimiter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    public static final String TAG = "DataManager";

    /**
     * Reports the outcome of an asynchronous operation; errorCode comes from the RemoteAPI
     * response and is null on the paths that finish locally.
     */
    public interface CompleteListener {
        void onComplete(boolean success, String errorCode);
    }

    /**
     * Fallback poll intervals, used when the remote media gives no positive value; which one
     * applies depends on remoteMediaIsActive().
     */
    public static final double REMOTE_MEDIA_DEFAULT_POLL_INTERVAL_ACTIVE = 4.0;
    public static final double REMOTE_MEDIA_DEFAULT_POLL_INTERVAL_NON_ACTIVE = 60.0;
    /**
     * Tuning handed to the polling limiter for backing off after 5xx errors and for retrying after
     * requests that got no response.
     */
    public static final double REMOTE_MEDIA_POLL_INTERVAL_ERROR_GAIN = 1.3;
    public static final double REMOTE_MEDIA_POLL_INTERVAL_ERROR_MIN = 60.0;
    public static final double REMOTE_MEDIA_POLL_INTERVAL_ERROR_MAX = 300.0;
    public static final double REMOTE_MEDIA_POLL_INTERVAL_TIMEOUT = 30.0;

    public static final String FILE_CACHE_KEY_REMOTE_MEDIA = "remoteMedia";

    /**
     * Period of the timer that calls maybePollRemoteMedia; the limiter, not this timer, decides
     * whether a request is actually sent.
     */
    public static final long REMOTE_MEDIA_CHECK_IF_POLL_INTERVAL = 1 * 1000; // 1 sec in milliseconds

    private final ImageProvider mImageProvider;
    private final RemoteAPI mRemoteAPI;

    private FileCache mMusicLibraryFileCache;
    private MusicLibrary mMusicLibrary;
    private MusicDownloader mMusicDownloader;
    private MusicConverter mMusicConverter;
    private final MyApplication myApplication;

    private APIMedia mRemoteMedia;
    private List<MusicTrack> mLocalMedia;

    private RequestPollingLimiter mRemoteMediaPollingLimiter;
    /**
     * Set by each fetch outcome; while false, maybePollRemoteMedia keeps the limiter's own error
     * or timeout interval instead of overwriting it.
     */
    private boolean mRemoteMediaLastRequestWasSuccessful;
    private ScheduledAction mRemoteMediaAutoUpdateTimer;
    private URLRequest mRemoteMediaAutoUpdateRequest;
    private boolean mAutomaticallyUpdateRemoteMedia;
    /**
     * Captured by each updateRemoteMediaCompletion call and compared in its callbacks;
     * clearRemoteMedia increments it, so responses to requests sent before a clear are ignored.
     */
    private int mRemoteMediaGeneration;

    /**
     * All five dependencies are required. The order below matters: the cached remote media must be
     * loaded before the downloader, converter and library are built from it, and the library must
     * exist before updateLocalMedia hands it songs.
     */
    public DataManager(MyApplication app, final FileCache fileCache, AndroidDataStorage userStorage, ImageProvider artworkImageProvider, RemoteAPI remoteAPI) {
        if (app == null) {
            throw new IllegalArgumentException("Application is null!");
        }
        if (artworkImageProvider == null) {
            throw new IllegalArgumentException("imageProvider is null!");
        }
        if (remoteAPI == null) {
            throw new IllegalArgumentException("RemoteAPI is null!");
        }
        if (fileCache == null) {
            throw new IllegalArgumentException("fileCache is null!");
        }
        if (userStorage == null) {
            throw new IllegalArgumentException("userStorage is null!");
        }
        myApplication = app;
        mImageProvider = artworkImageProvider;
        mRemoteAPI = remoteAPI;
        mMusicLibraryFileCache = fileCache;
        loadCachedData();
        mMusicDownloader = new MusicDownloader(app, userStorage, remoteAPI, artworkImageProvider, mRemoteMedia);
        mMusicConverter = new MusicConverter(app, mRemoteMedia, mMusicDownloader);
        mMusicLibrary = new MusicLibrary(app, mMusicLibraryFileCache, mRemoteMedia, mMusicConverter, mMusicDownloader);
        updateLocalMedia();
        // The flag starts false, so passing true here counts as a change and starts the polling
        // timer.
        setAutomaticallyUpdateRemoteMedia(true);
    }

    public List<MusicTrack> getLocalMedia() {
        return mLocalMedia;
    }

    public MusicLibrary getMusicLibrary() {
        return mMusicLibrary;
    }

    public MusicDownloader getMusicDownloader() {
        return mMusicDownloader;
    }

    public MusicConverter getMusicConverter() {
        return mMusicConverter;
    }

    public APIMedia getRemoteMedia() {
        return mRemoteMedia;
    }

    private void setRemoteMedia(APIMedia remoteMedia) {
        mRemoteMedia = remoteMedia;
    }

    /**
     * Logs out of the remote API first; then clearRemoteMedia drops everything derived from the
     * remote listing.
     */
    public void clearState() {
        mRemoteAPI.logout();

        clearRemoteMedia();
    }

    /**
     * Invalidates in-flight fetches, then deletes the cached JSON so loadCachedData cannot restore
     * it. The converter, downloader and library are reset last, so they all end up seeing no
     * remote media.
     */
    public void clearRemoteMedia() {
        setRemoteMediaAutoUpdateRequest(null);
        mRemoteMediaGeneration++;

        mMusicLibraryFileCache.removeEntryWithKey(FILE_CACHE_KEY_REMOTE_MEDIA);

        setRemoteMedia(null);

        getMusicConverter().resetState();
        getMusicDownloader().clearAll();
        getMusicLibrary().updateWithRemoteMedia(null);
    }

    /**
     * Cancels any request being replaced, so at most one auto-update request is outstanding.
     */
    private void setRemoteMediaAutoUpdateRequest(URLRequest request) {
        if (mRemoteMediaAutoUpdateRequest != null) {
            mRemoteMediaAutoUpdateRequest.cancel();
        }
        mRemoteMediaAutoUpdateRequest = request;
    }

    private void setRemoteMediaAutoUpdateTimer(ScheduledAction timer) {
        if (mRemoteMediaAutoUpdateTimer != null) {
            mRemoteMediaAutoUpdateTimer.cancel();
        }
        mRemoteMediaAutoUpdateTimer = timer;
    }

    /**
     * Acts only on a change of value. Enabling creates a fresh limiter and a periodic timer.
     * Disabling sets the limiter to null and cancels the timer, which makes maybePollRemoteMedia a
     * no-op.
     */
    public void setAutomaticallyUpdateRemoteMedia(boolean automaticallyUpdateRemoteMedia) {
        if (mAutomaticallyUpdateRemoteMedia != automaticallyUpdateRemoteMedia) {
            mAutomaticallyUpdateRemoteMedia = automaticallyUpdateRemoteMedia;
            RequestPollingLimiter pollingLimiter;
            final ScheduledAction timer;

            if (mAutomaticallyUpdateRemoteMedia) {
                pollingLimiter = new RequestPollingLimiter();
                pollingLimiter.setIntervalOnErrorGain(REMOTE_MEDIA_POLL_INTERVAL_ERROR_GAIN);
                pollingLimiter.setIntervalOnErrorMin(REMOTE_MEDIA_POLL_INTERVAL_ERROR_MIN);
                pollingLimiter.setIntervalOnErrorMax(REMOTE_MEDIA_POLL_INTERVAL_ERROR_MAX);
                pollingLimiter.setIntervalOnTimeout(REMOTE_MEDIA_POLL_INTERVAL_TIMEOUT);

                // Treats the start as successful, so the first poll derives the limiter's interval
                // from the current media instead of keeping an error interval.
                mRemoteMediaLastRequestWasSuccessful = true;
                timer = new ScheduledAction(new Runnable() {
                    @Override
                    public void run() {
                        maybePollRemoteMedia();
                    }
                }).runPeriodically(REMOTE_MEDIA_CHECK_IF_POLL_INTERVAL);
            } else {
                pollingLimiter = null;
                timer = null;
            }

            mRemoteMediaPollingLimiter = pollingLimiter;
            setRemoteMediaAutoUpdateTimer(timer);

            // Gives an immediate first check rather than waiting a full timer period; after
            // disabling it returns at once because the limiter is null.
            maybePollRemoteMedia();
        }
    }

    /**
     * Runs only while logged in and while auto-update is on. After a success it recomputes the
     * interval on every tick, so starting or finishing a conversion changes the polling rate
     * without waiting for a new response.
     */
    private void maybePollRemoteMedia() {
        if (mRemoteAPI.isLoggedIn() && mRemoteMediaPollingLimiter != null) {
            if (mRemoteMediaLastRequestWasSuccessful) {
                double remoteMediaPollInterval = remoteMediaPollIntervalFrom(getRemoteMedia());
                DebugUtils.assertTrue(remoteMediaPollInterval > 0, "the interval should be greater then 0");
                mRemoteMediaPollingLimiter.setInterval(remoteMediaPollInterval);
            }
            if (mRemoteMediaPollingLimiter.shouldSendRequest()) {
                updateRemoteMediaCompletion(new CompleteListener() {
                    @Override
                    public void onComplete(boolean success, String errorCode) {
                        // nothing
                    }
                });
            }
        }
    }

    /**
     * Remote media counts as active while any conversion (upload) is still unfinished.
     */
    private boolean remoteMediaIsActive() {
        return getMusicConverter().getUnfinishedConversionInfos().size() > 0;
    }

    /**
     * Chooses the server's active or non-active interval and falls back to the defaults when there
     * is no media or the value is not positive. Example: with media null and no unfinished
     * conversions, 0.0 falls through to 60.0; with one conversion pending and a server active
     * interval of 10, the result is 10.
     */
    private double remoteMediaPollIntervalFrom(APIMedia remoteMedia) {
        boolean isActive = remoteMediaIsActive();
        double remoteMediaPollInterval;

        if (remoteMedia != null) {
            remoteMediaPollInterval = isActive ? remoteMedia.getPollIntervalActive() : remoteMedia.getPollIntervalNonActive();
        } else {
            remoteMediaPollInterval = 0.0D;
        }
        if (remoteMediaPollInterval <= 0.0D) {
            remoteMediaPollInterval = isActive ? REMOTE_MEDIA_DEFAULT_POLL_INTERVAL_ACTIVE : REMOTE_MEDIA_DEFAULT_POLL_INTERVAL_NON_ACTIVE;
        }
        return remoteMediaPollInterval;
    }

    /**
     * Two-step update. The uploads hash is fetched first, and the full listing only when no media
     * is cached or the hash differs. When auto-update is disabled, a standalone limiter takes the
     * results. Returns the queue so callers can cancel it.
     */
    public OperationQueue updateRemoteMediaCompletion(final CompleteListener completion) {
        final OperationQueue process = new OperationQueue();
        // With auto-update off there is no shared limiter, so a throwaway one absorbs the
        // bookkeeping and the results do not affect any schedule.
        final RequestPollingLimiter pollingLimiter = (mRemoteMediaPollingLimiter != null) ? mRemoteMediaPollingLimiter : new RequestPollingLimiter();
        // Captured before the request goes out; compared with the field in both callbacks below.
        final int generation = mRemoteMediaGeneration;
        // Marks the request as sent on the limiter before the network call, so shouldSendRequest
        // does not fire again on the next one-second tick.
        pollingLimiter.didSendRequest();
        process.next(mRemoteAPI.requestGetMediaUploadsHashCompletion(new RemoteAPI.APIResponseListener<APIMedia>() {
            @Override
            public void onResponse(APIMedia response, String errorCode, URLResponse urlResponse) {
                // A cancelled queue, or one from before the remote media was cleared, ignores the
                // hash response.
                if (process.hasBeenCancelled() || generation != mRemoteMediaGeneration) return;
                if (response != null) {
                    String remoteMediaUploadsHash = (mRemoteMedia != null) ? mRemoteMedia.getUploadsHash() : null;
                    String newRemoteMediaUploadsHash = response.getUploadsHash();
                    // Any hash mismatch, or no cached hash at all, triggers the full listing
                    // request; equal hashes skip it.
                    boolean needsUpdate = remoteMediaUploadsHash == null || !remoteMediaUploadsHash.equals(newRemoteMediaUploadsHash);
                    if (needsUpdate) {
                        process.next(mRemoteAPI.requestGetMediaCompletion(new RemoteAPI.APIResponseListener<APIMedia>() {
                            @Override
                            public void onResponse(APIMedia response, String errorCode, URLResponse urlResponse) {
                                if (generation != mRemoteMediaGeneration) return;
                                boolean success = response != null;
                                if (success) {
                                    // The raw body is kept so updateRemoteMediaWith can write the
                                    // server's exact JSON to the file cache.
                                    byte[] rawData = (urlResponse != null) ? urlResponse.getRAWData() : null;
                                    updateRemoteMediaWith(response, rawData);
                                } else {
                                    Log.e(TAG, "invalid remoteMedia response! " + urlResponse);
                                }
                                // Groups the HTTP status by hundreds, with a missing response
                                // treated as 0. Example: 503 / 100 = 5 selects the error backoff;
                                // 404 / 100 = 4 falls to default and counts as a completed
                                // request.
                                int statusGroup = (urlResponse != null) ? urlResponse.getStatus() / 100 : 0;
                                switch (statusGroup) {
                                    case 0:
                                        mRemoteMediaLastRequestWasSuccessful = false;
                                        pollingLimiter.didFailRequestWithTimeout();
                                        break;
                                    case 5:
                                        mRemoteMediaLastRequestWasSuccessful = false;
                                        pollingLimiter.didFailRequestWithError();
                                        break;
                                    default:
                                        mRemoteMediaLastRequestWasSuccessful = true;
                                        // The new interval is taken from the response just
                                        // received, not from the stored media.
                                        pollingLimiter.didEndRequestWithNewInterval(remoteMediaPollIntervalFrom(response));
                                        break;
                                }
                                if (completion != null) {
                                    completion.onComplete(success, errorCode);
                                }
                            }
                        }));
                    } else {
                        // Unchanged hash: the stored media is re-applied with no raw data, so the
                        // library is refreshed and the event posted while the cached file stays
                        // untouched.
                        APIMedia remoteMedia = getRemoteMedia();
                        if (remoteMedia != null) {
                            updateRemoteMediaWith(remoteMedia, null);
                        }
                        mRemoteMediaLastRequestWasSuccessful = true;
                        // The interval comes from the hash response, which may carry newer poll
                        // settings than the stored media.
                        pollingLimiter.didEndRequestWithNewInterval(remoteMediaPollIntervalFrom(response));

                        if (completion != null) {
                            completion.onComplete(true, errorCode);
                        }
                    }
                } else {
                    Log.e(TAG, "invalid remoteMedia response! " + urlResponse);
                    // The same status classification as the full-listing callback, but with no
                    // media to read an interval from; the default therefore passes null and gets a
                    // built-in fallback interval.
                    int statusGroup = (urlResponse == null) ? 0 : urlResponse.getStatus() / 100;
                    switch (statusGroup) {
                        case 0:
                            mRemoteMediaLastRequestWasSuccessful = false;
                            pollingLimiter.didFailRequestWithTimeout();
                            break;
                        case 5:
                            mRemoteMediaLastRequestWasSuccessful = false;
                            pollingLimiter.didFailRequestWithError();
                            break;
                        default:
                            mRemoteMediaLastRequestWasSuccessful = true;
                            pollingLimiter.didEndRequestWithNewInterval(remoteMediaPollIntervalFrom(null));
                            break;
                    }
                    if (completion != null) {
                        completion.onComplete(false, errorCode);
                    }
                }
            }
        }));
        return process;
    }

    public void updateLocalMedia() {
        updateLocalMediaWithCompletion(null);
    }

    /**
     * Scans device songs on the UI thread and wraps each one in a MusicTrack. A null result from
     * DeviceMusicFacade becomes an empty list, and the completion always reports success.
     */
    public void updateLocalMediaWithCompletion(final CompleteListener completion) {
        final MyApplication myApp = myApplication;
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                List<DeviceMusicFacade.DeviceSong> deviceMusic = DeviceMusicFacade.getSongs(myApp, DeviceMusicFacade.Source.MEDIASTORE);
                List<MusicTrack> localMedia = new ArrayList<MusicTrack>();
                if (deviceMusic != null) {
                    for (DeviceMusicFacade.DeviceSong ms : deviceMusic) {
                        MusicTrack t = new MusicTrack(myApp, ms);
                        localMedia.add(t);
                    }
                }
                // Passes the new list to the library, stores it and posts the local-media event.
                updateLocalMediaWith(localMedia);
                if (completion != null) {
                    completion.onComplete(true, null);
                }
            }
        });
    }

    /**
     * Restores the remote media from the JSON cached by updateRemoteMediaWith. The field is
     * cleared first, so a missing entry or unparsable JSON leaves whatever APIMedia.create returns
     * for null input.
     */
    public void loadCachedData() {
        setRemoteMedia(null);

        byte[] data = mMusicLibraryFileCache.readDataFromEntry(FILE_CACHE_KEY_REMOTE_MEDIA);
        JSONObject remoteMediaJson = null;
        if (data != null) {
            try {
                String string = new String(data, Charset.forName("utf-8"));
                JSONObject json = new JSONObject(string);
                remoteMediaJson = json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setRemoteMedia(APIMedia.create(remoteMediaJson));
    }

    /**
     * The library is updated before the field is replaced and the event posted, so listeners that
     * react to the event see both the library and getLocalMedia() in their new state.
     */
    private void updateLocalMediaWith(List<MusicTrack> localMedia) {
        getMusicLibrary().updateWithLocalMedia(localMedia);

        mLocalMedia = localMedia;
        EventUtils.post(new events.DataManagerDidUpdateLocalMedia(this));
    }

    /**
     * Null media is rejected with a log and changes nothing. Otherwise the media is stored, the
     * raw JSON cached when present, the library updated, and the remote-media event posted.
     */
    private void updateRemoteMediaWith(APIMedia remoteMedia, byte[] remoteMediaData) {
        if (remoteMedia == null) {
            Log.e(TAG, "INVALID CALL: removeMedia = nil. should never be nil, won't fire updates for this and won't touch cached stuff.");
            return;
        }

        setRemoteMedia(remoteMedia);

        // Only a non-empty body overwrites the cache; the unchanged-hash path passes null and
        // keeps the previous file.
        if (remoteMediaData != null && remoteMediaData.length > 0) {
            mMusicLibraryFileCache.writeDataToEntry(remoteMediaData, FILE_CACHE_KEY_REMOTE_MEDIA);
        }

        getMusicLibrary().updateWithRemoteMedia(remoteMedia);

        EventUtils.post(new events.DataManagerDidUpdateRemoteMedia(this));
    }

    public void deleteRemoteMediaWithIdentifier(final String identifier, final CompleteListener listener) {
        Set<String> identifiers = new HashSet<String>();
        identifiers.add(identifier);
        deleteRemoteMediaWithIdentifiers(identifiers, listener);
    }

    public void deleteDeadTracks(final Set<String> identifiers, final CompleteListener listener) {
        deleteRemoteMediaWithIdentifiers(identifiers, true, listener);
    }

    public void deleteRemoteMediaWithIdentifiers(final Set<String> identifiers, CompleteListener listener) {
        deleteRemoteMediaWithIdentifiers(identifiers, false, listener);
    }

    /**
     * Shared by the single, plural and dead-track entry points; isDeadTrack is only forwarded to
     * the API.
     */
    private void deleteRemoteMediaWithIdentifiers(final Set<String> identifiers, boolean isDeadTrack, final CompleteListener completion) {
        // An empty set completes successfully at once, with no request sent and no downloads
        // touched.
        if (identifiers.isEmpty()) {
            if (completion != null) {
                completion.onComplete(true, null);
            }
            return;
        }

        // Downloads of the affected tracks are cancelled before the server delete, whether or not
        // that delete succeeds.
        getMusicLibrary().cancelDownload(identifiers);

        mRemoteAPI.requestDeleteMediaCompletion(identifiers, isDeadTrack, new RemoteAPI.APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean response, String errorCode, URLResponse urlResponse) {
                // A null Boolean counts as failure.
                boolean success = response != null && response;
                if (success) {
                    // On success the completion is handed to a remote-media refresh, so the caller
                    // is notified only after the listing reflects the deletion, with that
                    // refresh's outcome.
                    updateRemoteMediaCompletion(completion);
                } else {
                    if (completion != null) {
                        completion.onComplete(success, errorCode);
                    }
                }
            }
        }).start();
    }

    /**
     * Restarts only the transfers that failed with the app-not-active error codes below. Returns
     * false when there are none, true after restarting them. Example: with three failed downloads
     * of which one has "download_error:app_not_active", only that one is downloaded again and the
     * result is true.
     */
    public boolean retryFailedTransfersBecauseAppWasInactive() {
        MusicDownloader downloader = getMusicDownloader();
        MusicConverter converter = getMusicConverter();
        MusicLibrary musicLibrary = getMusicLibrary();

        // current active infos
        List<String> failedIdentifiers = downloader.getFailedIdentifiers();
        List<MusicConversionInfo> unfinishedConversionInfos = converter.getUnfinishedConversionInfos();

        // infos which were failed because app was inactive
        List<MusicDownloadInfo> failedDownloadInfos = new ArrayList<MusicDownloadInfo>();
        if (failedIdentifiers != null) {
            for (String identifier : failedIdentifiers) {
                MusicDownloadInfo downloadInfo = downloader.getDownloadInfoForIdentifier(identifier);
                // Downloads are matched on their download error code; conversions are matched on
                // their upload error code just below.
                if ("download_error:app_not_active".equals(downloadInfo.getErrorCode())) {
                    failedDownloadInfos.add(downloadInfo);
                }
            }
        }

        List<MusicConversionInfo> failedConversionInfos = new ArrayList<MusicConversionInfo>();
        if (unfinishedConversionInfos != null) {
            for (MusicConversionInfo conversionInfo : unfinishedConversionInfos) {
                if ("upload:app_not_active".equals(conversionInfo.getErrorCode())) {
                    failedConversionInfos.add(conversionInfo);
                }
            }
        }

        boolean haveDownloadsToRetry = failedDownloadInfos.size() > 0;
        boolean haveConversionsToRetry = failedConversionInfos.size() > 0;
        if (!haveDownloadsToRetry && !haveConversionsToRetry) {
            return false;
        }

        // Failed downloads are restarted through the library, while conversions go straight to the
        // converter with the stored track.
        for (MusicDownloadInfo downloadInfo : failedDownloadInfos) {
            musicLibrary.download(downloadInfo.getIdentifier());
        }

        if (unfinishedConversionInfos != null) {
            for (MusicConversionInfo conversionInfo : failedConversionInfos) {
                converter.convertMusicTrack(conversionInfo.getMusicTrack());
            }
        }

        return true;
    }

    /**
     * Event types posted through EventUtils; each carries the DataManager that sent it, so
     * subscribers can read the updated media from it.
     */
    public static final class events {
        public static abstract class DataManagerEvent extends EventUtils.SenderEvent<DataManager> {
            public DataManagerEvent(DataManager sender) {
                super(sender);
            }
        }

        public static final class DataManagerDidUpdateLocalMedia extends DataManagerEvent {
            public DataManagerDidUpdateLocalMedia(DataManager sender) {
                super(sender);
            }
        }

        public static final class DataManagerDidUpdateRemoteMedia extends DataManagerEvent {
            public DataManagerDidUpdateRemoteMedia(DataManager sender) {
                super(sender);
            }
        }
    }
}
