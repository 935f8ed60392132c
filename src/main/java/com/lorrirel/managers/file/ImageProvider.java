/*
 * Loads bitmaps for resources at an optional size and filter, merges concurrent requests for the
 * same key, and caches results in memory and on disk. loadImage builds a cache key and answers
 * from the in-memory RuntimeCache when the cached version is recent enough. Otherwise it queues
 * the ImageRequest under its key, and only the first request for a key starts work. Unsized
 * requests are fetched through FileProvider, which calls back into getRuntimeObjectForFileBytes to
 * decode the bytes. Sized requests reuse a derived file or else load the original, scale and
 * filter it on a thread pool, and store it as PNG in the FileCache; every path ends in
 * didComplete.
 */
package com.lorrirel.managers.file;

import android.graphics.Bitmap;
import android.util.Log;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.utils.BitmapUtils;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.FileUtils;
import com.lorrirel.utils.ImageUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.math.SizeSpec;
import com.lorrirel.utils.timer.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Acts as the FileProvider's delegate, so file bytes fetched for any key are decoded into Bitmaps
 * by this class.
 */
public class ImageProvider implements FileProvider.FileProviderDelegate {

    /* Constants */
    public static final String TAG = "ImageProvider"; /* Class Name */
    /**
     * Used as both core and maximum pool size, so at most five scaling tasks run at once and the
     * rest wait in the unbounded queue.
     */
    private static final int MAX_NUMBER_OF_CONCURRENT_PROCESSING = 5;
    /**
     * Serves as the pool threads' keep-alive time in milliseconds; because core timeout is
     * allowed, idle threads exit after 10 seconds.
     */
    private static final int TIDY_UP_INTERVAL = 10000;
    private static final int DISMISS_FROM_RUNTIME_CACHE_IF_UNUSED_FOR_MILLIS = 60000;

    /* Public static fields */
    public static final int VERSION_ANY = Integer.MIN_VALUE;

    /**
     * Called with a null ImageInfo when loading, decoding or scaling failed; the ResourceResponse
     * comes from the file layer and is null for runtime-cache hits.
     */
    public interface ImageProviderCompletion {
        public void onComplete(ImageInfo imageInfo, ResourceResponse resourceResponse);
    }

    /**
     * The name becomes part of the cache key, so two filters with the same name share cached
     * results.
     */
    public interface ImageFilter {
        public String getName();
        public Bitmap filterImage(Bitmap originalImage);
    }

    /**
     * Result handed to completions; markUse and getLastUse forward to the backing file cache
     * entry, so a use of the image also counts as a use of its file.
     */
    public static class ImageInfo implements UseMarkable {
        private final FileCache.FileCacheEntry fileCacheEntry;
        private final Resource Resource;
        private final int version;
        private final SizeSpec sizeSpec;
        private final Bitmap image;
        /**
         * The version is copied from the entry once here, so the entry must be non-null, and later
         * changes to its version do not reach this object.
         */
        ImageInfo(FileCache.FileCacheEntry fileCacheEntry, Resource androPathUri, SizeSpec sizeSpec, Bitmap image) {
            this.fileCacheEntry = fileCacheEntry;
            this.Resource = androPathUri;
            this.version = fileCacheEntry.getVersion();
            this.sizeSpec = sizeSpec;
            this.image = image;
        }
        public Resource getResource() {
            return Resource;
        }
        public int getVersion() {
            return version;
        }
        public SizeSpec getSizeSpec() {
            return sizeSpec;
        }
        public FileCache.FileCacheEntry getFileCacheEntry() {
            return fileCacheEntry;
        }
        public Bitmap getImage() { return image; }

        @Override
        public void markUse() {
            if (fileCacheEntry != null) {
                fileCacheEntry.markUse();
            }
        }

        @Override
        public DateTime getLastUse() {
            return (fileCacheEntry != null ? fileCacheEntry.getLastUse() : null);
        }
    }

    /**
     * Handle returned to callers; all requests that share a cache key are completed together by
     * didComplete, and cancel lets one caller drop out.
     */
    public static class ImageRequest {
        /**
         * Held weakly so pending requests do not keep the provider alive; if it is gone, cancel
         * only sets the flag.
         */
        private final WeakReference<ImageProvider> provider;
        private final Resource Resource;
        private final int version;
        private ImageProviderCompletion completion;
        private final ImageSpec spec;
        private final String cacheKey;
        private boolean cancelled;
        private ImageInfo imageInfo;
        ImageRequest(ImageProvider provider, Resource androPathUri, int version, ImageSpec imageSpec, String cacheKey) {
            this.provider = new WeakReference<>(provider);
            this.Resource = androPathUri;
            this.version = version;
            this.spec = imageSpec;
            this.cacheKey = cacheKey;
        }
        public Resource getResource() {
            return Resource;
        }
        public int getVersion() {
            return version;
        }
        public SizeSpec getSizeSpec() {
            return (spec != null ? spec.getSize() : null);
        }

        public ImageFilter getFilter() {
            if (spec != null) {
                return spec.getFilter();
            }
            return null;
        }

        public ImageInfo getImageInfo() {
            return imageInfo;
        }
        public String getCacheKey() {
            return cacheKey;
        }
        public WeakReference<ImageProvider> getProvider() {
            return provider;
        }
        public boolean isCancelled() {
            return cancelled;
        }
        public ImageProviderCompletion getCompletion() {
            return completion;
        }
        /**
         * Acts at most once; the flag is set before the provider removes the request, so an
         * already posted runtime-cache callback that checks isCancelled is suppressed too.
         */
        public void cancel() {
            if (!cancelled) {
                cancelled = true;
                ImageProvider provider = this.provider.get();
                if (provider != null) {
                    provider.cancelRequest(this);
                }
            }
        }
    }

    /**
     * Either part may be null: a null size means the original image is wanted, and the filter is
     * applied only on the scaling path in didReceiveOriginalImage.
     */
    public static class ImageSpec {

        private final SizeSpec size;
        private final ImageFilter filter;

        public ImageSpec(SizeSpec size, ImageFilter filter) {
            this.size = size;
            this.filter = filter;
        }

        public SizeSpec getSize() {
            return size;
        }

        public ImageFilter getFilter() {
            return filter;
        }
    }

    private ScheduledAction mRuntimeTidyUpTimer;

    // TODO: maybe to config -> Global: get maximum available memory. Divide by this factor/bitmaps
    private int mMaxImageScaleFactor = 32;

    /**
     * Scaled images are written here first and then moved into the file cache.
     */
    private final File mTemporaryDirectory;

    private final ExecutorService mProcessingQueue;

    private final FileProvider mFileProvider;
    private final FileCache mFileCache;

    /**
     * All three maps are keyed by cache key: mFileRequests holds the running FileProvider request,
     * mOriginalImageRequests the nested unsized request whose result will be scaled, and
     * mImageRequests every caller request waiting for that key.
     */
    private final Map<String, FileProvider.FileRequest> mFileRequests;
    private final Map<String, ImageRequest> mOriginalImageRequests;
    private final Map<String, List<ImageRequest>> mImageRequests;

    private final RuntimeCache<ImageInfo> mRuntimeCache;

    public ImageProvider(FileDownloader fileDownloader) {
        mTemporaryDirectory = fileDownloader.getTemporaryDirectory();
        mFileProvider = new FileProvider(fileDownloader);
        // Registering as delegate before any request lets FileProvider decode fetched bytes
        // through getRuntimeObjectForFileBytes.
        mFileProvider.setDelegate(this);
        mFileCache = mFileProvider.getFileCache();
        mFileRequests = new HashMap<>();
        mOriginalImageRequests = new HashMap<>();
        mImageRequests = new HashMap<>();
        mRuntimeCache = new RuntimeCache<>();
        ThreadPoolExecutor processingQueue = new ThreadPoolExecutor(MAX_NUMBER_OF_CONCURRENT_PROCESSING,
                MAX_NUMBER_OF_CONCURRENT_PROCESSING, TIDY_UP_INTERVAL, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        processingQueue.allowCoreThreadTimeOut(true);
        mProcessingQueue = processingQueue;
    }

    /**
     * Sets the scale factor limit passed to
     * BitmapUtils.decodeSampledBitmapFromBytesWithMemoryLimit; only decodes started afterwards use
     * the new value.
     */
    public void setMaxImageScale(int maxImageScaleFactor) {
        mMaxImageScaleFactor = maxImageScaleFactor;
    }

    public void setTidyUpNumberOfImagesInRuntimeCache(int count) {
        mRuntimeCache.setTidyUpNumberOfItems(count);
        // The file layer gets half the image count, at least one while the count is positive: 7
        // gives 3, 1 gives 1, and 0 or less gives 0.
        int filesInRuntimeCache = (count > 0 ? Math.max(1, count / 2) : 0);
        mFileProvider.setTidyUpNumberOfFilesInRuntimeCache(filesInRuntimeCache);
    }

    public int getTidyUpNumberOfImagesInRuntimeCache() {
        return mRuntimeCache.getTidyUpNumberOfItems();
    }

    public void setMaximumNumberOfImagesInRuntimeCache(int count) {
        mRuntimeCache.setMaximumNumberOfItems(count);
        // Same halving as for the tidy-up count; for example, 20 images allow 10 files.
        int filesInRuntimeCache = (count > 0 ? Math.max(1, count / 2) : 0);
        mFileProvider.setMaximumNumberOfFilesInRuntimeCache(filesInRuntimeCache);
    }

    public int getMaximumNumberOfImagesInRuntimeCache() {
        return mRuntimeCache.getMaximumNumberOfItems();
    }

    private void tidyUpRuntimeCache() {
        mRuntimeCache.tidyUp();
        mFileProvider.tidyUpRuntimeCache();
    }

    public void clearRuntimeCache() {
        mRuntimeCache.clear();
        mFileProvider.clearRuntimeCache();
    }

    private void clearCache() {
        clearRuntimeCache();
        mFileCache.removeAllEntries();
        mFileProvider.clearCache();
    }

    public ImageRequest loadImage(com.lorrirel.managers.file.io.Resource Resource,
                                  ImageSpec spec,
                                  final ImageProviderCompletion completion) {
        return loadImage(Resource, VERSION_ANY, spec, completion);
    }

    public ImageRequest loadImage(com.lorrirel.managers.file.io.Resource Resource,
                                  int version,
                                  ImageSpec spec,
                                  final ImageProviderCompletion completion) {

        final SizeSpec sizeSpec = (spec != null ? spec.getSize() : null);

        // Values are cast to int before the check, so a fractional size below 1 also fails.
        if (sizeSpec != null) {
            int width = (int)sizeSpec.size.width;
            int height = (int)sizeSpec.size.height;
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid sizeSpec given with width or height <= 0");
            }
        }

        final String cacheKey = buildCacheKey(Resource, spec);
        final ImageRequest request = new ImageRequest(this, Resource, version, spec, cacheKey);
        request.completion = completion;

        ImageInfo imageInfo = null;
        // A lookup also refreshes the entry's usage in the runtime cache, whether or not the
        // version check below accepts it.
        RuntimeCache.RuntimeCacheEntry<ImageInfo> entry = mRuntimeCache.itemForKey(cacheKey);
        if (entry != null) {
            imageInfo = entry.getData();
        }

        // runtime cache available?
        boolean versionMatches = (imageInfo != null && version <= imageInfo.getVersion());
        // Example: a request for version 3 against a cached version 2 misses and goes to the file
        // layer, while VERSION_ANY matches any cached version.
        if (imageInfo != null && versionMatches) {
            Log.d(TAG, "-> found image in runtime cache: version=" + imageInfo.getVersion());
            request.imageInfo = imageInfo;
            if (completion != null) {
                final ImageInfo finalImageInfoRef = imageInfo;
                // Delivered on the UI thread; the isCancelled check lets a caller cancel before it
                // runs.
                ThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.isCancelled()) {
                            completion.onComplete(finalImageInfoRef, null);
                        }

                    }
                });
            }
            imageInfo.getFileCacheEntry().markUse();
            return request;
        }

        // Only the first request for a key starts loading; later ones just join the waiting list
        // and are answered by didComplete.
        boolean doRequestFromFileProvider = addRequest(request);
        if (doRequestFromFileProvider) {
            boolean noSizeRequested = (sizeSpec == null);
            // With no size, the resource itself is fetched under this key, and the resulting
            // Bitmap comes from getRuntimeObjectForFileBytes; the callbacks capture the provider
            // weakly, so a provider that is gone by then is not called.
            if (noSizeRequested) {
                final WeakReference<ImageProvider> weakThis = new WeakReference<>(this);
                // try to get file from file provider
                // file provider will retrieve and maintain entries in filecache!
                FileProvider.FileRequest fileRequest = mFileProvider.fileFrom(Resource, cacheKey, new FileProvider.FileProviderCompletion() {
                    public void onCompletion(FileProvider.FileInfo fileInfo, ResourceResponse resourceResponse) {
                        final ImageProvider imageProvider = weakThis.get();
                        if (imageProvider != null) {
                            imageProvider.fileProviderDidComplete(request, fileInfo, resourceResponse);
                        }
                    }
                });
                mFileRequests.put(cacheKey, fileRequest);
            } else {
                final WeakReference<ImageProvider> weakThis = new WeakReference<>(this);

                // With a size, only a derived file already cached under this key is looked up.
                FileProvider.FileRequest fileRequest = mFileProvider.fileForCacheKey(cacheKey, version, new FileProvider.FileProviderCompletion() {
                    public void onCompletion(FileProvider.FileInfo fileInfo, ResourceResponse resourceResponse) {
                        final ImageProvider imageProvider = weakThis.get();
                        if (imageProvider != null) {
                            imageProvider.fileProviderDidComplete(request, fileInfo, resourceResponse);
                        }
                    }
                });
                // A null return means no derived file is cached; the resource is then loaded with
                // no spec, so the nested request's key is the resource alone and is shared with
                // other unsized requests for it, and its result is scaled in
                // didReceiveOriginalImage.
                if (fileRequest != null) {
                    mFileRequests.put(cacheKey, fileRequest);
                } else {
                    // no derived file cached yet: load the original image and scale it afterwards
                    ImageRequest originalImageRequest = loadImage(Resource, version, null, new ImageProviderCompletion() {
                        public void onComplete(ImageInfo imageInfo, ResourceResponse resourceResponse) {
                            final ImageProvider imageProvider = weakThis.get();
                            if (imageProvider != null) {
                                imageProvider.didReceiveOriginalImage(request, imageInfo, resourceResponse);
                            }
                        }
                    });
                    // Kept so cancelRequest can cancel the nested load once no caller waits for
                    // this key.
                    mOriginalImageRequests.put(cacheKey, originalImageRequest);
                }
            }
        }

        return request;
    }

    /**
     * The file load and the nested original load are cancelled only when the last waiting request
     * for a key leaves; cancelling the nested request removes it from its own key's list in the
     * same way.
     */
    private void cancelRequest(ImageRequest imageRequest) {
        String cacheKey = imageRequest.getCacheKey();
        List<ImageRequest> imageRequests = mImageRequests.get(cacheKey);
        if (imageRequests != null && imageRequests.contains(imageRequest)) {
            Log.d(TAG, "cancelling image request.");
            imageRequests.remove(imageRequest);
            if (imageRequests.isEmpty()) {
                mImageRequests.remove(cacheKey);

                FileProvider.FileRequest fileRequest = mFileRequests.get(cacheKey);
                if (fileRequest != null) {
                    fileRequest.cancel();
                    mFileRequests.remove(cacheKey);
                }

                ImageRequest originalImageRequest = mOriginalImageRequests.get(cacheKey);
                if (originalImageRequest != null) {
                    originalImageRequest.cancel();
                    mOriginalImageRequests.remove(cacheKey);
                }
            }
        }
    }

    private void didComplete(final String cacheKey, final ImageInfo imageInfo, final ResourceResponse resourceResponse) {
        // TODO: handle error appropriate

        if (imageInfo != null) {
            // Cached before the callbacks run, so a request made from inside a completion finds
            // the image in the runtime cache.
            mRuntimeCache.addItem(cacheKey, imageInfo);
        }

        List<ImageRequest> imageRequests = mImageRequests.get(cacheKey);
        if (imageRequests != null) {
            // The list is removed before notifying, so a loadImage for this key started from a
            // completion begins a fresh load instead of joining a list that is about to be
            // discarded.
            mImageRequests.remove(cacheKey);
            for (ImageRequest req : imageRequests) {
                if (!req.isCancelled() && req.completion != null) {
                    req.completion.onComplete(imageInfo, resourceResponse);
                }
            }
        }
    }

    /*
        FileProvider Completion
     */

    private void fileProviderDidComplete(ImageRequest imageRequest, FileProvider.FileInfo fileInfo, ResourceResponse resourceResponse) {
        String cacheKey = imageRequest.getCacheKey();
        // The runtime object is the Bitmap produced by getRuntimeObjectForFileBytes for this
        // provider's file requests.
        Bitmap bitmap = (fileInfo != null ? (Bitmap)fileInfo.getRuntimeObject() : null);
        // A null fileInfo or bitmap makes every waiting request complete with a null ImageInfo and
        // the given response.
        mFileRequests.remove(cacheKey);
        // TODO: handle possible null fileInfo or bitmap... -> this leads to a complete failure... load original?
        didComplete(cacheKey, (bitmap != null ? new ImageInfo(fileInfo.getFileCacheEntry(), imageRequest.Resource, imageRequest.getSizeSpec(), bitmap) : null), resourceResponse);
    }

    /*
        Background queue completion method -> will process and scale, then call completion on UI thread
     */

    private void didReceiveOriginalImage(ImageRequest imageRequest, final ImageInfo originalImageInfo, final ResourceResponse originalImageResponse) {

        final String cacheKey = imageRequest.getCacheKey();
        final FileCache fileCache = mFileCache;
        final File temporaryDirectory = mTemporaryDirectory;
        final ImageFilter filter = imageRequest.getFilter();
        final SizeSpec sizeSpec = imageRequest.getSizeSpec();
        // Only sized requests take the original-image path in loadImage, so sizeSpec is expected
        // to be set here.
        DebugUtils.assertTrue(sizeSpec != null, "should not happen: received original image for non resizing job");
        // Removed before the background work, so a cancel during scaling no longer reaches the
        // finished nested request.
        mOriginalImageRequests.remove(cacheKey);

        final WeakReference<ImageProvider> weakThis = new WeakReference<>(this);

        // Runs on the processing pool; it reads only the final locals captured above, not the
        // provider's maps, and hands its result back on the UI thread.
        Runnable task = new Runnable() {
            public void run() {
                ImageInfo imageInfo = null;

                Bitmap originalImage = (originalImageInfo != null ? originalImageInfo.getImage() : null);

                Bitmap scaledImage = null;
                if (originalImage != null) {
                    scaledImage = ImageUtils.imageByScaling(originalImage, sizeSpec);
                }

                if (scaledImage != null) {
                    // Make sure Temporary directory exists
                    boolean creationSuccess = FileUtils.createDirectory(temporaryDirectory, true);

                    // Every failure here and below only logs and leaves imageInfo null, which
                    // reaches the waiting requests as a failed load.
                    if (!creationSuccess) {
                        String errorMsg = String.format("error while creating temporary download directory at %s.", temporaryDirectory);
                        Log.e(TAG, errorMsg);
                    } else {
                        ImageUtils.Format format = ImageUtils.Format.PNG;
                        String ext = format.extension;
                        File targetFile = fileCache.fileForKey(cacheKey, ext);
                        String uniqueFilename = targetFile.getName();

                        // The filter runs after scaling, so it works on the target-size bitmap.
                        if (filter != null) {
                            scaledImage = filter.filterImage(scaledImage);
                        }

                        // write to a temporary file first, then move it into the file cache
                        File temporaryFile = new File(temporaryDirectory, uniqueFilename);
                        // The file is written outside the cache first, and the cache entry is
                        // added only after the move succeeds; the temporary file reuses the cache
                        // file's name.
                        boolean success = ImageUtils.writeToFile(scaledImage, temporaryFile, format, 1.0);
                        if (!success) {
                            Log.e(TAG, "failed to write derived image to temporary file at "+temporaryFile);

                        // move file
                        } else {
                            boolean moved = FileUtils.move(temporaryFile, targetFile, true);
                            if (!moved) {
                                Log.e(TAG, "error while trying to move derived image from "+temporaryFile+" to " + targetFile);
                            } else {
                                FileCache.FileCacheEntry fileCacheEntry = fileCache.addEntryWithKey(cacheKey, ext);
                                // The derived file takes the original's version, so later version
                                // checks in loadImage treat it like the original.
                                fileCacheEntry.setVersion(originalImageInfo.getVersion());
                                imageInfo = new ImageInfo(fileCacheEntry, imageRequest.getResource(), sizeSpec, scaledImage);
                            }
                        }
                    }
                }

                final ImageInfo info = imageInfo;
                // Reached on every path above, so waiting requests also hear about failures; the
                // provider stays weakly held while the task is queued.
                ThreadUtils.runOnUIThread(new Runnable() {
                    public void run() {
                        final ImageProvider imageProvider = weakThis.get();
                        if (imageProvider != null) {
                            imageProvider.didComplete(cacheKey, info, originalImageResponse);
                        }
                    }
                });
            }
        };

        mProcessingQueue.execute(task);
    }

    /*
        Helper
     */

    private boolean addRequest(ImageRequest imageRequest) {
        // Returns true only when no list existed for the key, meaning this is the first waiting
        // request and a load must be started.
        String cacheKey = imageRequest.getCacheKey();
        List<ImageRequest> imageRequests = mImageRequests.get(cacheKey);
        if (imageRequests != null) {
            imageRequests.add(imageRequest);
            // -> no new request needed
            return false;
        } else {
            imageRequests = new ArrayList<>();
            imageRequests.add(imageRequest);
            mImageRequests.put(cacheKey, imageRequests);
            // -> new request needed
            return true;
        }
    }

    /**
     * Builds <resource>:<width>x<height>:<scaleMode>:<alignment> for sized specs, or just the
     * resource string otherwise, then appends :<filterName> if a filter is set; a filter without a
     * size gives <resource>:<filterName>.
     */
    private static String buildCacheKey(com.lorrirel.managers.file.io.Resource Resource, ImageSpec spec) {
        StringBuilder builder = new StringBuilder();

        SizeSpec sizeSpec = (spec != null ? spec.getSize() : null);
        ImageFilter filter = (spec != null ? spec.getFilter() : null);

        if (sizeSpec == null) {
            builder.append(Resource.toString());
        } else {
            builder.append(Resource.toString()+":"+sizeSpec.size.width+"x"+sizeSpec.size.height+":"+sizeSpec.scaleMode+":"+sizeSpec.alignment);
        }
        if (filter != null) {
            builder.append(":"+filter.getName());
        }
        return builder.toString();
    }

    /**
     * Called by FileProvider, off the UI thread, to turn file bytes into the runtime object that
     * fileProviderDidComplete later reads.
     */
    @Override
    public Object getRuntimeObjectForFileBytes(FileProvider fileProvider, byte []fileBytes) {
        DebugUtils.assertFalse(ThreadUtils.isUIThread(), "this method should not run in mainThread!");

        Runtime runtime = Runtime.getRuntime();
        // Memory left in the heap is the maximum minus what is used: a max of 256 MB with 100 MB
        // allocated and 40 MB free leaves 256 - 60 = 196 MB for decoding.
        long maxMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromBytesWithMemoryLimit(fileBytes, maxMemory, mMaxImageScaleFactor);
        return bitmap;
    }

}
