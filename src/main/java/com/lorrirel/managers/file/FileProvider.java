/*
 * Serves files by cache key from three places in turn: an in-memory cache of loaded objects, an
 * on-disk file cache, and finally a network download through the FileDownloader. Requests that
 * share a cache key are grouped in mFileRequests, so only the first of a group starts a disk load
 * or a download and later ones just join it. Disk loads run on a fixed pool of worker threads, and
 * their results are handed back on the UI thread through ThreadUtils. The results are added to the
 * runtime cache and passed to every live completion in the group. Download results and
 * cancellations arrive as events from EventUtils, which feed finished files back into the same
 * disk-load path.
 */
package com.lorrirel.managers.file;

import android.util.Log;

import com.lorrirel.managers.file.FileCache.FileCacheEntry;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.FileUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.timer.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class FileProvider
{
    public static final String TAG = "FileProvider";

    /**
     * Used as both core and maximum pool size, so at most five files are read from disk at once
     * and further loads wait in the executor's unbounded queue.
     */
    private static final int MAX_NUMBER_OF_CONCURRENT_FILELOADING = 5;
    private static final int DISMISS_FROM_RUNTIME_CACHE_IF_UNUSED_FOR_MILLIS = 1000 * 30;

    /**
     * Completions run from UI-thread callbacks; a null fileInfo comes from a cancelled or failed
     * download, and response is null for hits from the runtime cache or the file cache.
     */
    public static interface FileProviderCompletion {
        /**
         * 
         * @param fileInfo "null" = error loading file
         */
        public void onCompletion(FileInfo fileInfo, ResourceResponse response);
    }
    
    /**
     * Called on a loader pool thread with the whole file content; whatever it returns becomes
     * FileInfo's runtime object, and if no delegate is set the raw byte array is used instead.
     */
    public static interface FileProviderDelegate {
        public Object getRuntimeObjectForFileBytes(FileProvider provider, byte[] fileBytes);
    }
    
    /**
     * Handle returned to callers. It belongs to the group in mFileRequests for its cache key until
     * that group's load or download finishes, and it can be cancelled before then.
     */
    public static class FileRequest {
        /**
         * Held weakly, so cancel() only sets the flag and skips unregistering once the provider
         * has been garbage collected.
         */
        private final WeakReference<FileProvider> mProvider;
        private final String mCacheKey;
        private final Resource mResource;
        private final int mVersion;
        /**
         * Checked before each completion call in the cache-hit and disk-load paths, so a cancelled
         * request receives no callback from them.
         */
        private boolean mCancelled;
        private FileProviderCompletion mCompletion;
        private FileInfo mFileInfo;
        
        public FileRequest(FileProvider provider, Resource resource, int version, String cacheKey) {
            mProvider = new WeakReference<FileProvider>(provider);
            mResource = resource;
            mVersion = version;
            mCacheKey = cacheKey;
        }
        
        /**
         * Calling this a second time does nothing because the flag is set on the first call.
         */
        void cancel() {
            if (!mCancelled) {
                mCancelled = true;
                FileProvider provider = mProvider.get();
                if (provider != null) {
                    provider.cancelRequest(this);
                }
            }
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void setCompletion(FileProviderCompletion completion) {
            mCompletion = completion;
        }

        public String getCacheKey() {
            return mCacheKey;
        }

        public Resource getResource() {
            return mResource;
        }

        public int getVersion() {
            return mVersion;
        }

        /**
         * Available after completion (may be null if completion callback has not been executed yet.)
         */
        public FileInfo getFileInfo() {
            return mFileInfo;
        }
    }
    
    /**
     * Result of one disk load: the loaded object (or the throwable that stopped the load) together
     * with the cache entry it came from.
     */
    public static class FileInfo implements UseMarkable {
        private final Object mRuntimeObject;
        private final long mVersion;
        private final Resource mResource;
        private final FileCacheEntry mFileCacheEntry;
        private final Throwable mRuntimeLoadThrowable;
        
        /**
         * Version and resource are copied from the entry when this is built, so later changes to
         * the entry are not reflected here; the resource is null when the entry's extra JSON has
         * no readable URL.
         */
        public FileInfo(FileCacheEntry fileCacheEntry, Object runtimeObject, Throwable runtimeLoadThrowable) {
            mFileCacheEntry = fileCacheEntry;
            mRuntimeObject = runtimeObject;
            mRuntimeLoadThrowable = runtimeLoadThrowable;
            mVersion = fileCacheEntry.getVersion();
            mResource = getFileCacheEntryExtraResource(mFileCacheEntry);
        }

        /**
         * May return an instance of "OutOfMemoryError"
         */
        public Throwable getRuntimeLoadThrowable() {
            return mRuntimeLoadThrowable;
        }

        public Resource getResource() {
            return mResource;
        }

        public long getVersion() {
            return mVersion;
        }
        
        public FileCacheEntry getFileCacheEntry() {
            return mFileCacheEntry;
        }

        public Object getRuntimeObject() {
            return mRuntimeObject;
        }

        @Override
        public void markUse() {
            // Forwards to the cache entry, so a use recorded through the runtime cache also
            // updates the entry's last-use time.
            mFileCacheEntry.markUse();
        }

        @Override
        public DateTime getLastUse() {
            return mFileCacheEntry.getLastUse();
        }
        
    }
    
    private final FileDownloader mFileDownloader;
    private final FileCache mFileCache;
    private final ExecutorService mFileLoadingQueue;
    /**
     * One list per cache key with an active disk load or download; a key's presence here means
     * work is already running, which addRequest relies on to avoid starting it twice.
     */
    private final Map<String /*cacheKey*/, List<FileRequest>> mFileRequests;
    /**
     * The smallest int, so the check "version <= cachedVersion" passes for every cached version
     * and any cached copy is accepted.
     */
    private final static int VERSION_ANY = Integer.MIN_VALUE;
    private final RuntimeCache<FileInfo> mRuntimeCache;
    private ScheduledAction mRuntimeTidyUpTimer;
    private final static int TIDY_UP_INTERVAL = 10000;  // in msecs.
    private FileProviderDelegate mDelegate;

    public FileProvider(FileDownloader fileDownloader) {
        mFileDownloader = fileDownloader;
        mFileCache = fileDownloader.getFileCache();
        // Idle threads, core ones included, end after TIDY_UP_INTERVAL (10 s) without work,
        // because core-thread timeout is enabled.
        ThreadPoolExecutor fileLoadingQueue = new ThreadPoolExecutor(MAX_NUMBER_OF_CONCURRENT_FILELOADING,
                MAX_NUMBER_OF_CONCURRENT_FILELOADING, TIDY_UP_INTERVAL, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        fileLoadingQueue.allowCoreThreadTimeOut(true);
        mFileLoadingQueue = fileLoadingQueue;
        
        mFileRequests = new HashMap<String, List<FileRequest>>();
        mRuntimeCache = new RuntimeCache<FileInfo>();
        
        // Must run for the onEvent handlers below to receive the downloader's finish and cancel
        // events.
        registerEventHandlers();
    }
    
    public void setDelegate(FileProviderDelegate delegate) {
        mDelegate = delegate;
    }
    
    public void setTidyUpNumberOfFilesInRuntimeCache(int numberOfItems) {
        mRuntimeCache.setTidyUpNumberOfItems(numberOfItems);
    }
    
    public int getTidyUpNumberOfFilesInRuntimeCache() {
        return mRuntimeCache.getTidyUpNumberOfItems();
    }

    public void setMaximumNumberOfFilesInRuntimeCache(int maximumNumberOfItems) {
        mRuntimeCache.setMaximumNumberOfItems(maximumNumberOfItems);
    }

    public int getMaximumNumberOfFilesInRuntimeCache() {
        return mRuntimeCache.getMaximumNumberOfItems();
    }

    public void tidyUpRuntimeCache() {
        mRuntimeCache.tidyUp();
    }
    
    public void clearRuntimeCache() {
        mRuntimeCache.clear();
    }
    
    /**
     * Empties the memory cache first and then deletes every entry in the file cache.
     */
    public void clearCache() {
        clearRuntimeCache();
        mFileCache.removeAllEntries();
    }
    
    public FileRequest fileFrom(Resource resource, String cacheKey, FileProviderCompletion completion) {
        return fileFrom(resource, cacheKey, VERSION_ANY, completion);
    }
    
    /**
     * Tries both caches through fileForCacheKey first and downloads only when neither holds a copy
     * at least as new as version.
     */
    public FileRequest fileFrom(Resource resource, String cacheKey, final int version, final FileProviderCompletion completion) {
        Log.d(TAG, "requesting file from resource with version: v="+version+", resource="+resource);
        
        // try to get the file from the memory-cache or the file-cache
        final FileRequest alreadyFoundRequest = fileForCacheKey(cacheKey, version, completion);
        if (alreadyFoundRequest != null) {
            return alreadyFoundRequest;
        }

        // otherwise start a download request (no newer or same version file found in the caches)
        final FileRequest fileRequest = new FileRequest(this, resource, version, cacheKey);
        fileRequest.mCompletion = completion;
        // If another request for this key is already downloading or loading, this one only joins
        // its group and no second download starts.
        boolean needToActuallyLoadFileFromNetwork = addRequest(fileRequest);
        if (needToActuallyLoadFileFromNetwork) {
            Log.d(TAG, "-> downloading file from resource (starting downloader)");
            mFileDownloader.download(resource, version, cacheKey);
        } else {
            Log.d(TAG, "-> downloading file from resource (downloader already running)");
        }
        return fileRequest;
    }
    
    public FileRequest fileForCacheKey(String cacheKey, final FileProviderCompletion completion) {
        return fileForCacheKey(cacheKey, VERSION_ANY, completion);
    }
    
    /**
     * Returns null when neither cache holds a matching copy. A non-null result has either a
     * completion already queued (runtime hit) or a pending disk load that will call it.
     */
    public FileRequest fileForCacheKey(String cacheKey, final int version, final FileProviderCompletion completion) {
        Log.d(TAG, "requesting file in caches with version: v="+version+", key="+cacheKey);
        
        // try to get a file in the memory-cache
        RuntimeCache.RuntimeCacheEntry<FileInfo> runtimeCacheEntry = mRuntimeCache.itemForKey(cacheKey);
        final FileInfo fileInfoFromRuntimeCache = (runtimeCacheEntry != null) ? runtimeCacheEntry.getData() : null;
        // Example: asking for version 3 when the memory cache holds version 2 skips this branch.
        // An entry whose load failed with anything other than OutOfMemoryError is also skipped, so
        // it gets reloaded from the file cache.
        if (fileInfoFromRuntimeCache != null && version <= fileInfoFromRuntimeCache.getVersion() && 
        		(fileInfoFromRuntimeCache.getRuntimeLoadThrowable()==null || 
        			fileInfoFromRuntimeCache.getRuntimeLoadThrowable() instanceof OutOfMemoryError)) {
            // ... yep, found file data in memory-cache
            Log.d(TAG, "-> found file in runtime cache: version="+fileInfoFromRuntimeCache.mVersion);
            final FileRequest resultingRequest = new FileRequest(this, fileInfoFromRuntimeCache.getResource(), version, cacheKey);
            resultingRequest.mCompletion = completion;
            resultingRequest.mFileInfo = fileInfoFromRuntimeCache;
            
            if (resultingRequest.mCompletion != null) {
                // The completion is posted to the UI thread even on a hit, so the caller gets the
                // request back first and can cancel it before the callback runs.
                ThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!resultingRequest.mCancelled) {
                            resultingRequest.mCompletion.onCompletion(fileInfoFromRuntimeCache, null);
                        }
                    }
                });
            }
            // Updates the shared last-use time of the cache entry.
            fileInfoFromRuntimeCache.markUse();
            return resultingRequest;
        }
        
        // try to get a file in the file-cache
        FileCacheEntry fileCacheEntry = mFileCache.entryWithKey(cacheKey);
        if (fileCacheEntry != null && version <= fileCacheEntry.getVersion()) {
            final FileCacheEntry fileCacheEntry2 = fileCacheEntry;
            final Resource fileResource = getFileCacheEntryExtraResource(fileCacheEntry2);
            // The request takes the entry's version rather than the requested one, so when the
            // load finishes it is never treated as needing a newer download.
            final FileRequest resultingRequest = new FileRequest(this, fileResource, fileCacheEntry2.getVersion(), cacheKey);
            resultingRequest.setCompletion(completion);
            if (addRequest(resultingRequest)) {
                // ... yep, first time we have to load the data from file-cache into memory-cache
                Log.d(TAG, "-> found file in file cache: version="+fileCacheEntry.getVersion()+" (loading into memory cache asynchronously)");
                // Passing a null response tells completions that the data came from disk, not from
                // a download.
                loadIntoRuntimeCache(fileCacheEntry, null);
            } else {
                // ... actually, we are still loading the data from file-cache into memory-cache. so let's hijack and return a request for that
                Log.d(TAG, "-> found file in file cache: version="+fileCacheEntry.getVersion()+" (already loading into memory)");
            }
            
            fileCacheEntry.markUse();
            return resultingRequest;
        }
        
        // neither in memory-cache nor in file-cache ...
        return null;
    }
    
    /**
     * Only removes the request from its group; the download or disk load for the key keeps running
     * while any other request still waits on it.
     */
    private void cancelRequest(FileRequest request) {
        // cancel download ...
        String cacheKey = request.getCacheKey();
        List<FileRequest> requestsWithSameCacheKey = mFileRequests.get(cacheKey);
        if (requestsWithSameCacheKey != null && requestsWithSameCacheKey.contains(request)) {
            // cancel the download, but only if the last request for "cacheKey" was cancelled.
            Log.d(TAG, "cancelling file request.");
            requestsWithSameCacheKey.remove(request);
            // When the last request for a key goes away, the key is dropped and the downloader is
            // told to cancel. A disk load that is still running then finds no group when it
            // finishes and skips the runtime cache.
            if (requestsWithSameCacheKey.isEmpty()) {
                mFileRequests.remove(cacheKey);
                mFileDownloader.cancelDownloadWithKey(cacheKey);
            }
        }
    }

    /**
     * @return true if the request was the first of the same cache-key, meaning: that the download associated with
     *         the request needs to start. false if another request (with the same cache-key) is already downloading.
     */
    private boolean addRequest(FileRequest request) {
        // The same request object can be added twice, since the list does not check for
        // duplicates.
        String cacheKey = request.mCacheKey;
        List<FileRequest> requestsWithSameCacheKey = mFileRequests.get(cacheKey);
        if (requestsWithSameCacheKey != null) {
            // the request is redundant with request(s) currently running
            requestsWithSameCacheKey.add(request);
            return false;
        } else {
            // this is the first (and seems to be the only) request with this cacheKey
            requestsWithSameCacheKey = new ArrayList<FileRequest>();
            requestsWithSameCacheKey.add(request);
            mFileRequests.put(cacheKey, requestsWithSameCacheKey);
            return true;
        }
    }

    /**
     * Reads the entry's file on the pool and then, on the UI thread, takes the whole group for the
     * key out of mFileRequests and calls its completions once.
     */
    private void loadIntoRuntimeCache(final FileCacheEntry fileCacheEntry, final ResourceResponse response)
    {
        final String cacheKey = fileCacheEntry.getKey();
        final File file = fileCacheEntry.getFile();

        mFileLoadingQueue.execute(new Runnable() {
            // Written inside tryToLoad and read right after it on the same pool thread, so no
            // synchronization is needed.
            private Throwable loadThrowable = null;

            private Object tryToLoad() {
                try
    			{
                    long fileSize = file.length();	// in bytes

    				long runtimeMaxMemory = Runtime.getRuntime().maxMemory();
    				long runtimeAllocatedMemory = Runtime.getRuntime().totalMemory();
    				long runtimeFreeMemory = Runtime.getRuntime().freeMemory();

    				// Free headroom is max heap minus what is in use. Example: max 64 MB, total 40
    				// MB, free 10 MB gives 30 MB in use and 34 MB headroom, of which 90% is about
    				// 30.6 MB; a file of that size or larger is not read.
    				int runtimeMaxFileSizeInUseMemoryToTryLoading = (int) ((float)(runtimeMaxMemory-(runtimeAllocatedMemory-runtimeFreeMemory)) * .9f);	// per default we try to load files with 90% of available runtime memory
    				// The thrown error is caught just below and stored in loadThrowable, so a file
    				// that is too big ends as a FileInfo with a null object, not a crash.
    				if (fileSize >= runtimeMaxFileSizeInUseMemoryToTryLoading) {
    					throw new OutOfMemoryError("Insufficient memory space to load file.");
    				}

                    // load the data from file-system
                    byte[] data = FileUtils.simple.readBytes(file);

                    // OutOfMemoryError is an Error, not an Exception, which is why it needs its
                    // own catch below.
                    Object runtimeObject;
                    // use preprocessor (if registered)
                    if (mDelegate != null) {
                        runtimeObject = mDelegate.getRuntimeObjectForFileBytes(FileProvider.this, data);
                    } else {
                        runtimeObject = data;
                    }
                    return runtimeObject;
                }
                catch (OutOfMemoryError e)
                {
                    loadThrowable = e;
                }
                catch (Exception e)
                {
                    loadThrowable = e;
                }
                return null;
            }

            @Override
            public void run() {
                Log.d(TAG, "-> loading file data from file cache into memory ... (cacheKey="+cacheKey+")");
                // 1. load in thread
                final Object runtimeObject = tryToLoad();
                // Copied into a final local so the UI-thread runnable can use it.
                final Throwable loadException = loadThrowable;

                // 2. execute completion blocks in main-thread
                ThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        List<FileRequest> requestsWithSameCacheKey = mFileRequests.get(cacheKey);
                        // Removing the key here lets any later request for it start fresh work,
                        // including the re-requests made in the loop below.
                        mFileRequests.remove(cacheKey);

                        // False when every request was cancelled after the load began, in which
                        // case the loaded object is dropped and not added to the runtime cache.
                        boolean stillRequested = requestsWithSameCacheKey != null && !requestsWithSameCacheKey.isEmpty();
                        Log.d(TAG, "-> done loading file data into memory. (stillRequested="+stillRequested+", cacheKey="+cacheKey);
                        if (stillRequested) {
                            // Built even when the load failed, so completions see the throwable
                            // through getRuntimeLoadThrowable and the runtime cache stores the
                            // failed result.
                            FileInfo fileInfo = new FileInfo(fileCacheEntry, runtimeObject, loadException);
                            // add to runtime cache
                            mRuntimeCache.addItem(cacheKey, fileInfo);
                            // query completions
                            for (FileRequest request : requestsWithSameCacheKey) {
                                // A request that joined this group but needs a newer version than
                                // the loaded one is registered again and waits for a download.
                                if (!request.isCancelled() && request.mVersion > fileInfo.getVersion()) {
                                    // The loop walks the old list while addRequest builds a new
                                    // one under the key, so the first such request starts a single
                                    // download and any later ones join it.
                                    if (addRequest(request)) {
                                        mFileDownloader.download(request.getResource(), request.getVersion(), cacheKey);
                                    }
                                    continue;
                                }
                                // The same FileInfo instance goes to every remaining request in
                                // the group.
                                if (!request.isCancelled() && request.mCompletion!=null) {
                                    request.mCompletion.onCompletion(fileInfo, response);
                                }
                            }
                        }
                    }
                });
            }
        });
    }
    
    private void registerEventHandlers() {
        EventUtils.register(this);
    }

    private void unregisterEventHandlers() {
        EventUtils.unregister(this);
    }
    
    /**
     * Every request for the key gets onCompletion(null, null), which per the interface means the
     * file could not be loaded; the group is removed first so new requests start over.
     */
    public void onEvent(final FileDownloader.events.FileDownloaderDidCancelDownload event) {
        if (event.isSender(mFileDownloader)) {
            String key = event.key;
            Log.d(TAG, "file downloader did cancel file-job with key: "+key);
            // query requests for this cacheKey
            List<FileRequest> requestsWithSameCacheKey = mFileRequests.get(key);
            mFileRequests.remove(key);
            if (requestsWithSameCacheKey != null) {
                for (FileRequest request : requestsWithSameCacheKey) {
                    if (request.mCompletion!=null) {
                        request.mCompletion.onCompletion(null, null);
                    }
                }
            }
        }
    }

    /**
     * A non-null cache entry means the file was stored and is then loaded into memory for the
     * waiting group; a null entry means failure, and every request is told so with a null
     * FileInfo.
     */
    public void onEvent(final FileDownloader.events.FileDownloaderDidFinishDownload event) {
        if (event.isSender(mFileDownloader)) {
            String key = event.key;
            FileCacheEntry fileCacheEntry = event.fileCacheEntry;
            ResourceResponse response = event.response;
            
            Log.d(TAG, "file downloader did finish file-job with key: "+key);
            // query requests for this cacheKey
            List<FileRequest> requestsWithSameCacheKey = mFileRequests.get(key);
            if (requestsWithSameCacheKey != null) {
                if (fileCacheEntry != null) {
                    // Example: requests with versions VERSION_ANY, 4 and 7 give 7. If all requests
                    // use VERSION_ANY the entry gets Integer.MIN_VALUE, which later satisfies only
                    // requests that also use VERSION_ANY.
                    int maxVersionInRequests = Integer.MIN_VALUE;
                    for (FileRequest request : requestsWithSameCacheKey) {
                        maxVersionInRequests = Math.max(maxVersionInRequests, request.mVersion);
                    }
                    // set version on cache-entry
                    fileCacheEntry.setVersion(maxVersionInRequests);
                    // set resource on cache-entry
                    setFileCacheEntryExtraResource(fileCacheEntry, response.getFileRequest().getResource());
                    
                    Log.d(TAG, "-> downloaded file stored in cache with version="+maxVersionInRequests);
                    // The group stays in mFileRequests until the disk load's UI-thread step, so
                    // requests made in the meantime join it and do not start a second download.
                    loadIntoRuntimeCache(fileCacheEntry, response);
                } else {
                    Log.d(TAG, "-> download/cache update failed... :-(");
                    // Removed before the callbacks so that a completion which requests the same
                    // key again starts a new download and does not join the failed group.
                    mFileRequests.remove(key);
                    for (FileRequest request : requestsWithSameCacheKey) {
                        if (request.mCompletion!=null) {
                            request.mCompletion.onCompletion(null, response);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The resource is kept as a URL string under the "FILEresource" key of the entry's extra JSON.
     * A missing extra, a missing key (getString throws) or a malformed URL all end in null.
     */
    private static Resource getFileCacheEntryExtraResource(FileCacheEntry cacheEntry) {
        JSONObject extra = cacheEntry.getExtra();
        try {
            String resourceStr = (extra != null) ? extra.getString("FILEresource") : null;
            if (resourceStr != null) {
                return new Resource(new URL(resourceStr));
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reuses the existing extra JSON if there is one, so other keys stored there are kept, and
     * writes it back to the entry afterwards.
     */
    private static void setFileCacheEntryExtraResource(FileCacheEntry cacheEntry, Resource resource) {
        JSONObject extra = cacheEntry.getExtra();
        extra = (extra != null) ? extra : new JSONObject();
        try {
            extra.put("FILEresource", resource.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cacheEntry.setExtra(extra);
    }

    public FileCache getFileCache() {
        return mFileCache;
    }

}
