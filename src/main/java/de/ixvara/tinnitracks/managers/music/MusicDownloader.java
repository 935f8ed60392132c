/*
 * Downloads the converted audio of uploaded tracks into a local file cache and tracks a
 * per-identifier download state, posting an event for each change. A remote media snapshot decides
 * which identifiers may be downloaded or converted. updateWithRemoteMedia and updateStorage
 * reconcile the cache, pending, active and deferred downloads against that snapshot. Transfers run
 * through a FileDownloader whose delegate sets up each request (progress, xor decoding with MD5
 * hashing of the received bytes, timeout), can veto a download for lack of disk space, and reports
 * start, finish and cancel back into the info map and didFinish. Tracks that are only convertible,
 * or need reconversion, wait in a deferred queue until the remote media reports them downloadable.
 */
package de.ixvara.tinnitracks.managers.music;

import android.util.Log;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.lorrirel.managers.file.FileCache;
import com.lorrirel.managers.file.FileDownloader;
import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.CryptoUtils;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLRequestFilter;
import com.lorrirel.utils.storage.AndroidDataStorage;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.AppNotificationUtil;
import de.ixvara.tinnitracks.application.AppParameter;
import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.media.MediaUtils;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one storage root at a time. initStorage resets the info map and the deferred
 * queue and rebuilds the cache and downloader, but leaves the remote media snapshot untouched.
 */
public class MusicDownloader {

    private static final String TAG = "MusicDownloader";

    private final MyApplication mMyApplication;
    private final RemoteAPI mRemoteAPI;

    private final ImageProvider mImageProvider;

    /**
     * The "Music" subdirectory of the storage given to the constructor or to updateStorage. It is
     * not final because updateStorage swaps it.
     */
    private AndroidDataStorage mMusicStorage;
    /**
     * Assigned in the constructor before initStorage runs, because the cache crypt callbacks
     * created there read it.
     */
    private final String mCryptKey;

    /**
     * Keyed by remote identifier. Holds pending, active and failed downloads, plus CACHE infos
     * that getDownloadInfoForIdentifier creates on demand for cached entries.
     */
    private final Map<String, MusicDownloadInfo> mDownloadInfos = new HashMap<>();

    /**
     * A download that cannot be handed to the downloader yet. It keeps the converted track seen at
     * deferral time, so updateCacheAndDownloads can tell whether a later errored conversion is the
     * same one.
     */
    private static class MusicDeferredDownloadInfo {

        final String identifier;

        final APIConvertedTrack convertedTrack;

        MusicDeferredDownloadInfo(String identifier, APIConvertedTrack convertedTrack) {
            this.identifier = identifier;
            this.convertedTrack = convertedTrack;
        }
    }

    /**
     * The map and the list are always changed together. The map gives lookup and the list keeps
     * queue order without duplicates.
     */
    private final Map<String, MusicDeferredDownloadInfo> mDeferredDownloadInfos = new HashMap<>();
    private final List<String> mDeferredDownloadIdentifiers = new ArrayList<>();


    /**
     * The cache and the downloader are both recreated by each initStorage, and the downloader
     * writes finished files into this cache.
     */
    private FileCache mFileCache;
    private FileDownloader mFileDownloader;

    /**
     * May be null. downloadWithIdentifier, enqueueDownload and didFinish dereference it without a
     * check, so they require it to be set.
     */
    private APIMedia mRemoteMedia;

    public MusicDownloader(
            MyApplication application,
            AndroidDataStorage storage,
            RemoteAPI remoteAPI,
            ImageProvider imageProvider,
            APIMedia remoteMedia) {

        mMyApplication = application;
        mRemoteAPI = remoteAPI;
        mImageProvider = imageProvider;

        mRemoteMedia = remoteMedia;

        // Must come before initStorage, whose cache callbacks use the key.
        mCryptKey = buildCryptKey();

        initStorage(storage);
    }

    /**
     * Static, so it is shared by all instances. While it is null, maybeSendDebugInformation does
     * nothing.
     */
    private static DebugManager mDebugManager;

    /**
     * Static setter for the shared debug manager used by every instance when reporting finished
     * and cancelled downloads.
     */
    public static void setDebugManager(DebugManager aManager) {
        mDebugManager = aManager;
    }


    /**
     * Concatenates ten hashes of a fixed string with the suffixes 0 to 9. The result is the same
     * on every run, so entries written by one run can be decrypted by the next.
     */
    private String buildCryptKey() {
        int repeatCount = 10;
        StringBuilder cryptKey = new StringBuilder();

        for (int i = 0; i < repeatCount; ++i) {
            cryptKey.append(HashUtils.hashSHA1WithEncoding(
                    "tt-obscurityPower!!-" + "music-downloader".toUpperCase(Locale.ENGLISH) + i,
                    Charset.forName("utf-8")));
        }

        return cryptKey.toString();
    }


    /**
     * Points every storage-dependent part at the given root. Nothing from the previous cache or
     * downloader is kept in memory.
     */
    private void initStorage(AndroidDataStorage dataStorage) {
        mMusicStorage = new AndroidDataStorage(mMyApplication, new File(dataStorage.getDataFile(), "Music"));
        mMusicStorage.mkdirs(); // TODO: check if this can go away
        try {
            // createNewFile returns false without throwing when the marker already exists. An
            // IOException is only printed and setup continues.
            new File(mMusicStorage.getDataFile(), ".nomedia").createNewFile(); // exclude data from android media scanner
        } catch (IOException e) {
            e.printStackTrace();
        }
        File tempDirectory = new File(mMusicStorage.getDataFile(), "Temp");
        File cacheDirectory = new File(mMusicStorage.getDataFile(), "Cache");

        // The old infos and deferred entries belong to the cache and downloader being replaced
        // here.
        mDownloadInfos.clear();
        mDeferredDownloadInfos.clear();
        mDeferredDownloadIdentifiers.clear();

        // Only non-private storage gets the checksum plus xor layout. Private storage uses a plain
        // cache.
        if (!mMusicStorage.isPrivate()) {
            mFileCache = new FileCache(cacheDirectory, new FileCache.FileCacheEntry.CryptBookingInterface() {

                // Equals the byte length of an MD5 digest, which is what calculateChecksum yields
                // after converting the hex hash string back to bytes.
                private static final int CHECKSUM_LEN = 16;

                private byte[] calculateChecksum(byte[] data) {
                    return HashUtils.hexStringToByteArray(HashUtils.hashMD5(data));
                }

                private boolean checkChecksum(byte[] data, byte[] checkSum) {
                    return Arrays.equals(calculateChecksum(data), checkSum);
                }

                @Override
                public byte[] decryptData(byte[] data) {
                    if (data.length >= CHECKSUM_LEN) {
                        byte[] checksum = Arrays.copyOfRange(data, 0, CHECKSUM_LEN);
                        byte[] decrypted = CryptoUtils.xorWithKey(Arrays.copyOfRange(data, CHECKSUM_LEN, data.length), mCryptKey.getBytes());
                        if (checkChecksum(decrypted, checksum))
                            return decrypted;
                    }
                    return new byte[0];
                }

                // on-disk layout: MD5 checksum of the plain data, followed by the xor-encrypted data
                @Override
                public byte[] encryptData(byte[] data) {
                    byte[] checksum = calculateChecksum(data);
                    byte[] encrypted = CryptoUtils.xorWithKey(data, mCryptKey.getBytes());
                    // For a 100-byte input the result is 116 bytes: bytes 0 to 15 are the checksum
                    // and bytes 16 to 115 are the xored data. The second loop indexes with
                    // CHECKSUM_LEN because the checksum length is always 16.
                    byte[] onDiskData = new byte[checksum.length + encrypted.length];
                    for (int i = 0; i < checksum.length; ++i)
                        onDiskData[i] = checksum[i];
                    for (int i = 0; i < encrypted.length; ++i)
                        onDiskData[i + CHECKSUM_LEN] = encrypted[i];
                    return onDiskData;
                }
            });
        } else {
            mFileCache = new FileCache(cacheDirectory);
        }

        // Runs before a downloader is attached, so no download is writing into the cache directory
        // meanwhile.
        mFileCache.deleteNonIndexedFiles();

        mFileDownloader = new FileDownloader(mMyApplication, tempDirectory, mFileCache);
        // The delegate must be in place before any download starts. Its hooks attach decoding,
        // hashing and the disk space check to each request.
        mFileDownloader.setDelegate(mFileDownloadDelegate);

        // Drops partial files left in the temp directory by any earlier downloader.
        mFileDownloader.clearTemporaryDirectory();
    }


    /**
     * The identifiers are copied into sets first, which also removes duplicates. Each set is
     * passed as its own keep-cached set, so existing cache entries survive.
     */
    public void cancelPendingAndActiveDownloads() {
        Set<String> pendingIdentifiers = new HashSet<>(getPendingIdentifiers());
        Set<String> activeIdentifiers = new HashSet<>(getActiveIdentifiers());
        cancelDownloadsForIdentifiersInSet(pendingIdentifiers);
        cancelDownloadsForIdentifiersInSet(activeIdentifiers);
    }

    /**
     * Order matters. Downloads are cancelled against the old downloader before initStorage
     * replaces it. The new cache is then reconciled with the remote media, and finally every
     * identifier cached in the new storage is announced.
     */
    public void updateStorage(AndroidDataStorage dataStorage) {

        cancelPendingAndActiveDownloads();
        this.initStorage(dataStorage);

        this.updateCacheAndDownloads();
        final Set<String> cachedIdentifiers = this.getFileCache().getAllKeys();
        if (!cachedIdentifiers.isEmpty()) {
            for (String identifier : cachedIdentifiers) {
                // The info map was just cleared, so this creates a fresh CACHE info for each
                // cached entry before its state event is posted.
                final MusicDownloadInfo musicDownloadInfo = this.getDownloadInfoForIdentifier(identifier);
                EventUtils.post(new MusicDownloader.events.MusicDownloaderDidUpdateState(MusicDownloader.this, musicDownloadInfo));
            }

            // A single DidCache event covers all identifiers, after their individual state events.
            final MusicDownloader.events.MusicDownloaderDidCache didCacheEvent = new MusicDownloader.events.MusicDownloaderDidCache(MusicDownloader.this, cachedIdentifiers);
            EventUtils.post(didCacheEvent);
        }


    }


    public boolean isValid() {
        return mMusicStorage != null && mMusicStorage.writeable();
    }


    /**
     * Returns null unless a cache entry exists and its conversion tag is still accepted by the
     * upload.
     */
    public File getCacheFileForUploadedTrack(APIUploadedTrack upload) {
        FileCache.FileCacheEntry cacheEntry = getCacheEntry(upload);
        return cacheEntry != null ? cacheEntry.getFile() : null;
    }

    /**
     * An entry is returned only if its tag, the conversion identifier written by didFinish,
     * appears in the upload's cachable conversion ids. A null remote identifier, a missing entry
     * or a tag mismatch all give null, and a mismatch is also logged.
     */
    private FileCache.FileCacheEntry getCacheEntry(APIUploadedTrack upload) {
        String track = upload.getRemoteIdentifier();
        APIConvertedTrack apiConvertedTrack = upload.getConvertedTrack();
        if (track == null) {
            return null;
        }

        FileCache.FileCacheEntry cacheEntry = this.getFileCache().entryWithKey(track);
        if (cacheEntry == null) {
            return null;
        }
        String tag = cacheEntry.getTag();
        if (tag != null && upload.getCachableConversionIds().contains(tag)) {
            return cacheEntry;
        }

        Log.e(TAG, "The conversion identifier (" + tag + ") from cached track (" + track + ") does not match any valid cachable conversion identifiers: " + upload.getCachableConversionIds());
        return null;
    }

    /**
     * Returns null when there is no valid cache entry, not just when the attribute is missing.
     */
    public String getCacheAttributeForUploadedTrack(APIUploadedTrack upload, String attribute) {
        FileCache.FileCacheEntry cacheEntry = getCacheEntry(upload);
        return cacheEntry != null ? cacheEntry.getAttribute(attribute) : null;
    }

    /**
     * Cache attribute key. hasSeektableAttribute checks only whether the attribute is present,
     * never its value.
     */
    private static final String ADDED_SEEKTABLE_BATCH = "batch:addSeektable";

    public boolean hasSeektableAttribute(APIUploadedTrack upload) {
        FileCache.FileCacheEntry cacheEntry = getCacheEntry(upload);
        return cacheEntry != null && cacheEntry.getAttribute(ADDED_SEEKTABLE_BATCH) != null;
    }

    private void putDownloadInfo(MusicDownloadInfo info) {
        mDownloadInfos.put(info.getIdentifier(), info);
    }

    /**
     * Also drops any deferred entry, so an identifier never stays queued after its info is gone.
     */
    private void removeDownloadInfoForIdentifier(String identifier) {
        mDownloadInfos.remove(identifier);
        removeDeferredDownload(identifier);
    }

    /**
     * Re-deferring an identifier moves it to the end of the queue and replaces its stored
     * converted track. For example, the list [a, b] becomes [b, a] after enqueueing a.
     */
    private void enqueueDeferredDownload(String identifier, APIConvertedTrack convertedTrack) {
        mDeferredDownloadInfos.put(identifier, new MusicDeferredDownloadInfo(identifier, convertedTrack));
        mDeferredDownloadIdentifiers.remove(identifier);
        mDeferredDownloadIdentifiers.add(identifier);
    }

    private void removeDeferredDownload(String identifier) {
        mDeferredDownloadInfos.remove(identifier);
        mDeferredDownloadIdentifiers.remove(identifier);
    }

    /**
     * Returns null only when the identifier has neither an info nor a cache entry. A cached entry
     * gets a CACHE info with progress 1.0, stored in the map, so later calls return the same
     * object.
     */
    public MusicDownloadInfo getDownloadInfoForIdentifier(String identifier) {
        MusicDownloadInfo info = mDownloadInfos.get(identifier);
        if (info == null) {
            FileCache.FileCacheEntry cacheEntry = this.getFileCache().entryWithKey(identifier);
            if (cacheEntry != null) {
                info = new MusicDownloadInfo(identifier);
                info.setConversionIdentifier(cacheEntry.getTag()); // FIXME: should not be here
                info.setState(State.CACHE);
                info.setProgress(1.0);
                putDownloadInfo(info);
            }
        }
        return info;
    }

    public void markUseOfMusicTrackWithIdentifier(String identifier) {
        FileCache.FileCacheEntry cacheEntry = this.getFileCache().entryWithKey(identifier);
        if(cacheEntry != null) {
            cacheEntry.markUse();
        }
    }

    /**
     * Requires the remote media to hold a converted track with a file URL for this identifier. The
     * asserts state that requirement, and the lines below dereference the track directly.
     */
    private void enqueueDownload(String identifier) {
        APIUploadedTrack uploadedTrack = getRemoteMedia().getUploadedTrackForIdentifier(identifier);
        APIConvertedTrack convertedTrack = uploadedTrack != null ? uploadedTrack.getConvertedTrack() : null;

        DebugUtils.assertTrue(convertedTrack != null, "cannot download non existing convertedTrack");
        DebugUtils.assertTrue((convertedTrack != null ? convertedTrack.getFileURL() : null) != null, "cannot download non existing convertedTrack fileURL");

        // Callers put an info in the map before reaching here, so the lookup returns non-null. The
        // conversion id recorded here becomes the cache tag in didFinish.
        getDownloadInfoForIdentifier(identifier).setConversionIdentifier(convertedTrack.getIdentifier());
        URL fileUrl = convertedTrack.getFileURL();
        getFileDownloader().download(new Resource(fileUrl), identifier, "dat");
    }

    /**
     * Iterates over a copy because entries are removed inside the loop. Only isDownloadable is
     * checked here, so a track deferred for reconversion is enqueued as soon as its upload reports
     * downloadable.
     */
    private void updateDeferredDownloads() {
        List<String> deferredDownloads = new ArrayList<>(mDeferredDownloadIdentifiers);

        for (String identifier : deferredDownloads) {
            APIUploadedTrack uploadedTrack = getRemoteMedia() != null ? getRemoteMedia().getUploadedTrackForIdentifier(identifier) : null;
            if (uploadedTrack != null && uploadedTrack.isDownloadable()) {
                Log.d(TAG, "enqueue previously deferred download, since it is downloadable now!");
                mDeferredDownloadInfos.remove(identifier);
                mDeferredDownloadIdentifiers.remove(identifier);
                this.enqueueDownload(identifier);
            }
        }
    }

    /**
     * Returns null when the upload is missing or neither downloadable nor convertible. A new
     * identifier starts as PENDING and posts DidAdd. An ERROR info is retried. A CACHE, PENDING or
     * ACTIVE info is returned unchanged, with no event.
     */
    public MusicDownloadInfo downloadWithIdentifier(String identifier) {
        APIUploadedTrack uploadedTrack = getRemoteMedia().getUploadedTrackForIdentifier(identifier);

        boolean canDownload = uploadedTrack != null && uploadedTrack.isDownloadable();
        boolean canConvert = uploadedTrack != null && uploadedTrack.isConvertable();
        boolean canReconvert = uploadedTrack != null && uploadedTrack.shouldReconvert();

        if (!canDownload && !canConvert) {
            return null;
        }

        MusicDownloadInfo info = this.getDownloadInfoForIdentifier(identifier);
        boolean added = false;
        boolean stateChanged = false;
        boolean addPending = false;
        if (info == null) {
            info = new MusicDownloadInfo(identifier);
            info.setState(State.PENDING);
            addPending = true;
            added = true;
            putDownloadInfo(info);
        } else {
            switch (info.getState()) {
                case NONE:
                    DebugUtils.assertTrue(false, "download state should never be NONE here!");
                    break;
                case ERROR:
                    addPending = true;
                    break;
                case CACHE:
                case PENDING:
                case ACTIVE:
                default:
                    break;
            }
        }

        if (addPending) {
            info.setState(State.PENDING);
            info.setErrorCode(null);
            // The download starts directly only when the track is downloadable and no reconversion
            // is needed. A track that is convertible but not yet downloadable, or downloadable but
            // due for reconversion, is deferred.
            if (canDownload && !canReconvert) {
                this.enqueueDownload(identifier);
            } else {
                // uploadedTrack is non-null here, because this point is reached only when
                // canDownload or canConvert is true.
                this.enqueueDeferredDownload(identifier, uploadedTrack.getConvertedTrack());
            }
            stateChanged = true;
        }

        // DidAdd is always posted before DidUpdateState for a newly added identifier.
        if (added) {
            MusicDownloader.events.MusicDownloaderDidAdd didAddEvent = new MusicDownloader.events.MusicDownloaderDidAdd(MusicDownloader.this, info);
            EventUtils.post(didAddEvent);
        }
        if (stateChanged) {
            MusicDownloader.events.MusicDownloaderDidUpdateState didUpdateStateEvent = new MusicDownloader.events.MusicDownloaderDidUpdateState(MusicDownloader.this, info);
            EventUtils.post(didUpdateStateEvent);
        }
        return info;
    }

    /**
     * Returns a new list: the downloader's pending keys followed by the deferred identifiers in
     * queue order.
     */
    public List<String> getPendingIdentifiers() {
        List<String> pendingKeys = getFileDownloader().getPendingDownloadKeys();
        List<String> deferredKeys = mDeferredDownloadIdentifiers;

        List<String> identifiers = new ArrayList<>(pendingKeys);
        identifiers.addAll(deferredKeys);

        return identifiers;
    }

    public List<String> getActiveIdentifiers() {
        List<String> activeDownloads = getFileDownloader().getActiveDownloadKeys();
        return new ArrayList<String>(activeDownloads);
    }

    /**
     * Selects the keys whose info carries a non-null error code. downloadWithIdentifier resets the
     * code to null on retry, so a retried download drops out of this result.
     */
    public List<String> getFailedIdentifiers() {
        return CollectionUtils.replace(mDownloadInfos.keySet(), new CollectionUtils.MapFunc<String, String>() {
            @Override
            public String map(String key) {
                MusicDownloadInfo info = mDownloadInfos.get(key);
                return info.getErrorCode() != null ? key : null;
            }
        });
    }

    /**
     * Concatenates the active, pending and failed identifiers in that order, with no
     * deduplication.
     */
    public List<String> getUnfinishedIdentifiers() {
        List<String> unfinished = new ArrayList<>();
        unfinished.addAll(getActiveIdentifiers());
        unfinished.addAll(getPendingIdentifiers());
        unfinished.addAll(getFailedIdentifiers());
        return unfinished;
    }

    public Set<String> getCachedIdentifiers() {
        return getFileCache().getAllKeys();
    }

    /**
     * Downloads are cancelled before the cache is emptied. The maps are then cleared to also drop
     * cached and failed infos, which cancellation leaves in place.
     */
    public void clearAll() {
        cancelAllDownloads();
        removeAllFromCache();

        mDownloadInfos.clear();
        mDeferredDownloadIdentifiers.clear();
        mDeferredDownloadInfos.clear();
    }

    /**
     * Cancels the tracked identifiers first, keeping their cache entries, then tells the
     * downloader to cancel anything else. Returns true if at least one identifier was pending or
     * active.
     */
    public boolean cancelAllDownloads() {
        Set<String> cancelIdentifiers = new HashSet<>();

        cancelIdentifiers.addAll(getPendingIdentifiers());
        cancelIdentifiers.addAll(getActiveIdentifiers());

        this.cancelDownloadsForIdentifiersInSet(cancelIdentifiers);

        getFileDownloader().cancelAllDownloads();

        return cancelIdentifiers.size() > 0;
    }


    /**
     * Unlike the set-based variant, this also deletes an existing cached file and posts
     * DidUnCache. DidRemove is posted only if an info existed. Whichever cancel path removes the
     * info first posts the only DidRemove.
     */
    public void cancelDownloadForIdentifier(String identifier) {
        getFileDownloader().cancelDownloadWithKey(identifier);

        if (getFileCache().entryWithKey(identifier) != null) {
            removeOneFromCache(identifier);
        }

        MusicDownloadInfo info = mDownloadInfos.get(identifier);
        if (info != null) {
            // cancel local pending download
            removeDownloadInfoForIdentifier(identifier);

            // post removal event
            MusicDownloader.events.MusicDownloaderDidRemove cancelEvent = new MusicDownloader.events.MusicDownloaderDidRemove(MusicDownloader.this, info);
            EventUtils.post(cancelEvent);
        }
    }


    private void cancelDownloadsForIdentifiersInSet(Set<String> identifiers) {
        this.cancelDownloadsForIdentifiersInSet(identifiers, identifiers);
    }

    /**
     * An identifier is uncached only if it has a cache entry and is not in keepCached. For
     * example, cancelling {a, b} with keepCached {a}, both cached, removes only b. Cache removals
     * are batched into one DidUnCache, and the DidRemove events follow after the loop.
     */
    private void cancelDownloadsForIdentifiersInSet(Set<String> identifiersToCancel, Set<String> keepCached) {

        List<String> uncacheIdentifiers = new ArrayList<>(identifiersToCancel.size());
        List<MusicDownloadInfo> infosToBeRemoved = new ArrayList<>(identifiersToCancel.size());

        for (String identifier : identifiersToCancel) {
            getFileDownloader().cancelDownloadWithKey(identifier);

            MusicDownloadInfo info = mDownloadInfos.get(identifier);
            if (info != null) {
                // cancel local pending download
                removeDownloadInfoForIdentifier(identifier);
                infosToBeRemoved.add(info);
            }

            // Covers deferred entries that no longer have an info, which
            // removeDownloadInfoForIdentifier would not reach.
            this.removeDeferredDownload(identifier);

            if (getFileCache().entryWithKey(identifier) != null && !keepCached.contains(identifier)) {
                uncacheIdentifiers.add(identifier);
            }
        }

        removeMultipleFromCache(uncacheIdentifiers);

        for (MusicDownloadInfo info : infosToBeRemoved) {
            // post removal event
            MusicDownloader.events.MusicDownloaderDidRemove cancelEvent = new MusicDownloader.events.MusicDownloaderDidRemove(MusicDownloader.this, info);
            EventUtils.post(cancelEvent);
        }
    }

    // true if a cache entry exists whose conversion tag no longer matches a cachable conversion of the remote track
    private boolean updateCacheAndDownloads_hasInvalidCacheEntry(String remoteIdentifier) {
        // A missing entry counts as valid. A cached track that is absent from the remote media, or
        // null remote media, or a null tag all count as invalid.
        FileCache.FileCacheEntry cacheEntry = mFileCache.entryWithKey(remoteIdentifier);
        if (cacheEntry != null) {
            APIUploadedTrack uploadedTrack = mRemoteMedia != null ? mRemoteMedia.getUploadedTrackForIdentifier(remoteIdentifier) : null;
            APIConvertedTrack convertedTrack = uploadedTrack != null ? uploadedTrack.getConvertedTrack() : null;
            String cacheConvertedIdentifier = cacheEntry.getTag();
            if (uploadedTrack == null ||
                    cacheConvertedIdentifier == null ||
                    !uploadedTrack.getCachableConversionIds().contains(cacheConvertedIdentifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds three keep sets: valid cached, downloadable, and queuable (downloadable plus
     * convertible). Identifiers with an invalid cache entry are left out of all of them. A track
     * cached with tag c1 while only c2 is cachable is therefore cancelled and, since it is not in
     * cachedIdentifiers, removed from the cache. Nothing new is started here apart from deferred
     * downloads.
     */
    private void updateCacheAndDownloads() {

        APIMedia remoteMedia = getRemoteMedia();

        Set<String> cacheEntryKeys = getFileCache().getAllKeys();

        // first get all currently cached identifiers ..
        Set<String> cachedIdentifiers = new HashSet<>();
        for (String remoteIdentifier : cacheEntryKeys) {
            if (updateCacheAndDownloads_hasInvalidCacheEntry(remoteIdentifier))
                continue;
            cachedIdentifiers.add(remoteIdentifier);
        }

        // get all downloadable remote identifiers ..
        Set<String> downloadableIdentifiers = new HashSet<>();
        if (remoteMedia != null)
            for (String remoteIdentifier : remoteMedia.getDownloadableIdentifiers()) {
                if (updateCacheAndDownloads_hasInvalidCacheEntry(remoteIdentifier))
                    continue;
                downloadableIdentifiers.add(remoteIdentifier);
            }

        Set<String> queuableIdentifiers = new HashSet<>();
        queuableIdentifiers.addAll(downloadableIdentifiers);
        if (remoteMedia != null)
            for (String remoteIdentifier : remoteMedia.getConvertableIdentifiers()) {
                if (updateCacheAndDownloads_hasInvalidCacheEntry(remoteIdentifier))
                    continue;
                queuableIdentifiers.add(remoteIdentifier);
            }

        // A deferred entry whose current conversion has errored is dropped from the queuable set,
        // unless that conversion is the very one recorded at deferral time. convertedTrack is
        // non-null here because processStatus is non-null.
        for (MusicDownloader.MusicDeferredDownloadInfo info : mDeferredDownloadInfos.values()) {
            APIUploadedTrack uploadedTrack = (remoteMedia != null) ? remoteMedia.getUploadedTrackForIdentifier(info.identifier) : null;
            APIConvertedTrack convertedTrack = (uploadedTrack != null) ? uploadedTrack.getConvertedTrack() : null;
            APIConvertedTrack.APIConvertedTrackStatus processStatus = (convertedTrack != null) ? convertedTrack.getStatusValidated() : null;

            if (processStatus != null && processStatus == APIConvertedTrack.APIConvertedTrackStatus.ERROR) {
                if (info.convertedTrack == null || !convertedTrack.getIdentifier().equals(info.convertedTrack.getIdentifier())) {
                    Log.d(TAG, "errored conversion.. remove from deferred downloads! (remote identifier: " + info.identifier + ")");
                    queuableIdentifiers.remove(info.identifier);
                }
            }
        }

        // The first pass cancels cached, pending and active identifiers that are not downloadable,
        // but spares deferred ones. The second pass cancels anything neither downloadable nor
        // convertible, deferred included. Valid cache entries are kept in both passes, though
        // their infos are removed.
        cancelDownloadsForIdentifiersNotInSet(downloadableIdentifiers, true, cachedIdentifiers); // remove pending downloads
        cancelDownloadsForIdentifiersNotInSet(queuableIdentifiers, false, cachedIdentifiers); // remove pending conversions

        // Runs after the cancellations, so deferred entries dropped above are not enqueued.
        updateDeferredDownloads();
    }

    /**
     * When justPending is true, deferred identifiers are never cancelled by this call.
     */
    private void cancelDownloadsForIdentifiersNotInSet(Set<String> set, boolean justPending, Set<String> originalCachedIds) {

        Set<String> identifiersToCancel = new HashSet<>(getCachedIdentifiers());

        identifiersToCancel.addAll(getPendingIdentifiers());
        identifiersToCancel.addAll(getActiveIdentifiers());

        if (justPending) {
            identifiersToCancel.removeAll(mDeferredDownloadIdentifiers);
        }

        identifiersToCancel.removeAll(set);

        cancelDownloadsForIdentifiersInSet(identifiersToCancel, originalCachedIds);
    }


    private void removeAllFromCache() {
        // Keys are captured before the cache is emptied so the event can name them. No event is
        // posted when the cache was already empty.
        Set<String> identifiers = new HashSet<>(getCachedIdentifiers());
        getFileCache().removeAllEntries();
        if (identifiers.size() > 0) {
            EventUtils.post(new MusicDownloader.events.MusicDownloaderDidUnCache(this, identifiers));
        }
    }

    /**
     * Posts DidUnCache without checking that the entry existed. Callers check first.
     */
    private void removeOneFromCache(String identifier) {
        getFileCache().removeEntryWithKey(identifier);
        Set<String> identifiers = new HashSet<>();
        identifiers.add(identifier);
        EventUtils.post(new MusicDownloader.events.MusicDownloaderDidUnCache(this, identifiers));
    }

    /**
     * The event gets its own set copy, so later changes to the caller's collection do not reach
     * listeners.
     */
    private void removeMultipleFromCache(Collection<String> identifiers) {
        getFileCache().removeEntriesWithKeys(identifiers);
        if (identifiers.size() > 0) {
            Collection<String> removedIdentifiers = new HashSet<>(identifiers);
            EventUtils.post(new MusicDownloader.events.MusicDownloaderDidUnCache(this, new HashSet<>(removedIdentifiers)));
        }
    }

    private APIMedia getRemoteMedia() {
        return mRemoteMedia;
    }

    /**
     * Reconciles only when the uploads hash changes or the current hash is null. For example,
     * current h1 and new h1 does nothing, while a null current hash always updates, even to null
     * media.
     */
    public void updateWithRemoteMedia(APIMedia remoteMedia) {

        String currentUploadsHash = mRemoteMedia != null ? mRemoteMedia.getUploadsHash() : null;
        String updatedUploadsHash = remoteMedia != null ? remoteMedia.getUploadsHash() : null;
        boolean shouldUpdate = currentUploadsHash == null || !currentUploadsHash.equals(updatedUploadsHash);

        if (shouldUpdate) {
            mRemoteMedia = remoteMedia;
            updateCacheAndDownloads();
        }
    }

    /**
     * Success requires a 2xx status and a cache entry. A null response counts as status 0, 206
     * gives 2 and passes, 304 gives 3 and fails. The remote MD5, lowercased, is then compared with
     * the checksum that the request post-process stored in the info, which must exist here.
     */
    private void didFinish(String identifier, FileCache.FileCacheEntry cacheEntry, ResourceResponse response) {
        MusicDownloadInfo info = mDownloadInfos.get(identifier);

        boolean succeeded = true;
        if ((response != null ? response.getStatus() : 0) / 100 == 2 && cacheEntry != null) {

            Log.d(TAG, "download successful. checking file md5...");
            // check file md5
            String remoteMD5 = getRemoteMedia().getUploadedTrackForIdentifier(identifier).getConvertedTrack().getFileMD5().toLowerCase(Locale.US);
            String localMD5 = info.getChecksum();
            succeeded = remoteMD5.equals(localMD5);
            if (DebugUtils.isDebugMode()) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("expected", remoteMD5);
                    result.put("actual", localMD5);
                    result.put("result", succeeded ? "ok" : "failed");
                    Log.d(TAG, "downloaded file checksum test: " + result.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!succeeded) {
                info.setErrorCode(ERROR_CODE_CORRUPT);
            }

        } else {

            // For failures without a 2xx response the code is chosen in order: app inactive, then
            // no internet. Any other failure gets ERROR_CODE_SSL.
            if (mMyApplication.isInactive()) {
                info.setErrorCode(ERROR_APP_NOT_ACTIVE);
            } else if (!mMyApplication.hasInternet()) {
                info.setErrorCode(ERROR_CODE_NO_CONNECTION);
            } else {
                info.setErrorCode(ERROR_CODE_SSL);
            }

            succeeded = false;
        }

        // The tag is the conversion id set in enqueueDownload, which getCacheEntry and the
        // validity check later compare against the cachable ids. On failure the entry is removed,
        // so a file with a mismatched checksum is not kept.
        if (succeeded) {
            info.setState(State.CACHE);
            cacheEntry.setTag(info.getConversionIdentifier());
        } else {
            info.setState(State.ERROR);
            if (cacheEntry != null) {
                cacheEntry.removeFromFileCache();
            }
        }

        EventUtils.post(new MusicDownloader.events.MusicDownloaderDidUpdateState(MusicDownloader.this, info));

        if (succeeded) {
            // The cache is flushed so the new tag is written before listeners learn of the cached
            // track.
            getFileCache().flush();
            Set<String> cacheSet = new HashSet<>();
            cacheSet.add(identifier);
            EventUtils.post(new MusicDownloader.events.MusicDownloaderDidCache(MusicDownloader.this, cacheSet));
        }
    }


    private FileCache getFileCache() {
        return mFileCache;
    }

    private FileDownloader getFileDownloader() {
        return mFileDownloader;
    }

    public RemoteAPI getRemoteAPI() {
        return mRemoteAPI;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }

    /**
     * Values stored as an info's error code. Any non-null code makes getFailedIdentifiers list the
     * identifier.
     */
    public final static String ERROR_APP_NOT_ACTIVE = "download_error:app_not_active";
    public final static String ERROR_CODE_NO_CONNECTION = "download_error:no_connection";
    public final static String ERROR_CODE_SSL = "download_error:error_ssl_cert";
    public final static String ERROR_CODE_CORRUPT = "download_error:checksum";
    public final static String ERROR_CODE_UNKNOWN = "download_error:unkown";

    /**
     * Receives FileDownloader callbacks. Each key is the remote identifier passed to download in
     * enqueueDownload.
     */
    private final FileDownloader.FileDownloaderDelegate mFileDownloadDelegate = new FileDownloader.FileDownloaderDelegate() {

        @Override
        public void configureRequest(URLRequest request, final String key) {

            // The info is looked up once and captured by the progress listener below.
            final MusicDownloadInfo info = getDownloadInfoForIdentifier(key);
            request.setDownloadProgressListener(new URLRequest.ProgressListener() {

                // Starts at -1 so the first callback always posts. Events are posted only when the
                // rounded percent changes, for example 512 of 1024 bytes gives 50. If both values
                // are zero, the ratio is NaN, which Math.round turns into 0.
                int previousProgress = -1;

                @Override
                public void onProgress(long progress, long total) {

                    double bytesDone = progress;
                    double bytesTotal = total;
                    double percent = bytesDone / bytesTotal;

                    int intPercent = (int) Math.round(percent * 100);
                    if (this.previousProgress != intPercent) {
                        this.previousProgress = intPercent;
                        info.setProgress(percent);
                        Log.d(TAG, key + ": " + intPercent + " (" + progress + " / " + total + ")");

                        MusicDownloader.events.MusicDownloaderDidDownloadProgress progressEvent = new MusicDownloader.events.MusicDownloaderDidDownloadProgress(MusicDownloader.this, info);
                        EventUtils.post(progressEvent);
                    }
                }
            });

            // The filter xors each received chunk with a per-info key, passing the chunk offset
            // along. It feeds the decoded bytes to the hasher, so the MD5 compared in didFinish is
            // taken over the decoded data.
            final byte[] dataDecryptKey = MediaUtils.buildDecryptKey(mMyApplication, info);
            final Hasher hasher = Hashing.md5().newHasher();
            // The post-process reads the info through a weak reference. If the info is gone, no
            // checksum is stored.
            final WeakReference<MusicDownloadInfo> weakInfo = new WeakReference<MusicDownloadInfo>(info);
            // Passed along with the filter and true when MediaUtils reports the media as not
            // encrypted.
            boolean disableCryptAndCheckSum = !MediaUtils.isEncrypted(mMyApplication);
            request.setReceivingDataFilter(new URLRequestFilter(new URLRequestFilter.Filter() {

                @Override
                public int filter(byte[] src, byte[] dst, int length, long offset) {
                    DebugUtils.assertTrue(dst.length == src.length, "error while decrypting!!!");
                    CryptoUtils.xorWithKey(src, dst, 0, 0, length, dataDecryptKey, offset);
                    hasher.putBytes(dst, 0, length);
                    return length;
                }
            }), disableCryptAndCheckSum);

            request.setPostProcess(new Runnable() {

                @Override
                public void run() {
                    MusicDownloadInfo info = weakInfo.get();
                    if (info != null) {
                        info.setChecksum(hasher.hash().toString());
                    }
                }
            });

            // 120000 ms is two minutes.
            request.setTimout(120000);

            // Runs last, after the download-specific settings above.
            getRemoteAPI().configureRequest(request);
        }

        @Override
        public boolean shouldStartDownloadWithKey(String key) {
            return true;
        }

        // Returning true cancels the download. Storage that is not writeable cancels everything.
        // Otherwise the free space minus the system reserve is compared with the track size. With
        // 300 MB free and a 100 MB reserve, a 250 MB track cancels all downloads, shows a warning
        // and posts DiskSpaceExceeded with free 200 MB and needed 250 MB.
        @Override
        public boolean shouldCancelDownloadWithKey(String key) {
            if (getFileCache().entryWithKey(key) != null) {
                DebugUtils.assertTrue(false, "we tried to download a track that is already in the cache?!!");
            }

            APIUploadedTrack upload = getRemoteMedia().getUploadedTrackForIdentifier(key);
            APIConvertedTrack convertedTrack = upload != null ? upload.getConvertedTrack() : null;
            DebugUtils.assertTrue(convertedTrack != null && convertedTrack.getFileURL() != null, "can't download non existing convertedTrack (missing URL)");

            // cancel download when we filled up the available storage space with music data
            if (!mMusicStorage.writeable()) {
                // Cancels every download, not just this key, since no track can be written to
                // unwritable storage.
                cancelAllDownloads();
                return true;
            } else {
                long fileSize = convertedTrack.getFileSize().intValue();
                long freeMemory = mMusicStorage.getFreeMemory() - AppParameter.RESERVE_BYTES_FOR_SYSTEM;


                Log.d(TAG, "i'm about to download track " + key + " which has a size of " + fileSize + " bytes.");
                Log.d(TAG, "current memory stats: " + freeMemory + " bytes free");

                if (freeMemory < fileSize) {
                    Log.d(TAG, "-> not enough free space available, requiring at least " + (AppParameter.RESERVE_BYTES_FOR_SYSTEM + fileSize) + " bytes");
                    cancelAllDownloads();
                    AppNotificationUtil.showDiskSpaceWarning(mMyApplication);
                    EventUtils.post(new events.MusicDownloaderDiskSpaceExceeded(MusicDownloader.this, freeMemory, fileSize));
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public void didStartDownloadWithKey(String key) {
            // Moves the info from PENDING to ACTIVE. The info exists because enqueueDownload
            // required it.
            MusicDownloadInfo info = getDownloadInfoForIdentifier(key);
            info.setState(State.ACTIVE);
            EventUtils.post(new MusicDownloader.events.MusicDownloaderDidUpdateState(MusicDownloader.this, info));
        }

        @Override
        public void didFinishDownloadWithKey(String key, FileCache.FileCacheEntry cacheEntry, ResourceResponse response) {

            // send debug manager information
            maybeSendDebugInformation(key, "finish");

            didFinish(key, cacheEntry, response);
        }

        @Override
        public void didCancelDownloadWithKey(String key) {

            // send debug manager information
            maybeSendDebugInformation(key, "cancel");

            // info may be still available if the download was canceled by user
            MusicDownloadInfo info = mDownloadInfos.get(key);
            if (info != null) {

                // remove remaining info object
                removeDownloadInfoForIdentifier(key);

                // post removal event
                MusicDownloader.events.MusicDownloaderDidRemove cancelEvent = new MusicDownloader.events.MusicDownloaderDidRemove(MusicDownloader.this, info);
                EventUtils.post(cancelEvent);
            }
        }

        // Does nothing without a debug manager, a key, an info or remote media. Looking up the
        // info may create a CACHE info as a side effect.
        private void maybeSendDebugInformation(String aKey, String aState) {
            if (aKey == null || mDebugManager == null) {
                return;
            }
            MusicDownloadInfo musicDownloadInfo = getDownloadInfoForIdentifier(aKey);
            if (musicDownloadInfo == null || getRemoteMedia() == null) {
                return;
            }
            APIUploadedTrack upload = getRemoteMedia().getUploadedTrackForIdentifier(aKey);
            DateTime downloadStarted = musicDownloadInfo.getStartedAt();
            DateTime downloadFinished = DateTime.now();
            mDebugManager.maybeSendManagerMusicDownloadInformation(aKey, musicDownloadInfo, upload, mMusicStorage, downloadStarted, downloadFinished, aState);
        }
    };


    /**
     * Events posted through EventUtils. Each carries the sending downloader.
     */
    public static final class events {

        public static abstract class MusicDownloaderEvent extends EventUtils.SenderEvent<MusicDownloader> {

            public MusicDownloaderEvent(MusicDownloader sender) {
                super(sender);
            }
        }

        public static final class MusicDownloaderDidAdd extends MusicDownloaderEvent {

            public final MusicDownloadInfo info;

            public MusicDownloaderDidAdd(MusicDownloader sender, MusicDownloadInfo info) {
                super(sender);
                this.info = info;
            }
        }

        public static final class MusicDownloaderDidUpdateState extends MusicDownloaderEvent {

            public final MusicDownloadInfo info;

            public MusicDownloaderDidUpdateState(MusicDownloader sender, MusicDownloadInfo info) {
                super(sender);
                this.info = info;
            }
        }

        public static final class MusicDownloaderDidDownloadProgress extends MusicDownloaderEvent {

            public final MusicDownloadInfo info;

            public MusicDownloaderDidDownloadProgress(MusicDownloader sender, MusicDownloadInfo info) {
                super(sender);
                this.info = info;
            }
        }

        public static final class MusicDownloaderDidRemove extends MusicDownloaderEvent {

            public final MusicDownloadInfo info;

            public MusicDownloaderDidRemove(MusicDownloader sender, MusicDownloadInfo info) {
                super(sender);
                this.info = info;
            }
        }

        public static final class MusicDownloaderDidCache extends MusicDownloaderEvent {

            public final Set<String> identifiers;

            /**
             * Wraps the given set in a read-only view without copying it, so later changes to the
             * passed set still show through.
             */
            public MusicDownloaderDidCache(MusicDownloader sender, Set<String> identifiers) {
                super(sender);
                this.identifiers = Collections.unmodifiableSet(identifiers);
            }

        }

        public static final class MusicDownloaderDidUnCache extends MusicDownloaderEvent {

            public final Set<String> identifiers;

            public MusicDownloaderDidUnCache(MusicDownloader sender, Set<String> identifiers) {
                super(sender);
                this.identifiers = Collections.unmodifiableSet(identifiers);
            }
        }

        public static final class MusicDownloaderDiskSpaceExceeded extends MusicDownloaderEvent {

            /**
             * free is the free space left after the system reserve, and needed is the track's file
             * size, both in bytes.
             */
            public final long free;
            public final long needed;

            public MusicDownloaderDiskSpaceExceeded(MusicDownloader sender, long free, long needed) {
                super(sender);

                this.free = free;
                this.needed = needed;
            }
        }

    }

    /**
     * downloadWithIdentifier sets PENDING, didStartDownloadWithKey sets ACTIVE, and didFinish sets
     * CACHE or ERROR. An ERROR info goes back to PENDING on retry. NONE is treated as unexpected
     * by downloadWithIdentifier.
     */
    public enum State {
        NONE,
        PENDING,
        ACTIVE,
        ERROR,
        CACHE
    }
}
