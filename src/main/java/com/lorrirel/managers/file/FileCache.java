/*
 * Keeps files in one directory under string keys and records them in a JSON index file named
 * cache.json inside that directory, optionally passing the index bytes through the
 * CryptBookingInterface on read and write. Entries live both in a key map and in a multiset sorted
 * by last use. Each entry points back to its cache and locks the cache's mutex when it changes
 * state, which keeps the shared total file size in step. Changes mark the cache dirty; a scheduled
 * timer callback then writes the index after a quiet tick or once enough changes pile up, and
 * flush writes at once.
 */
package com.lorrirel.managers.file;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.collect.TreeMultiset;
import com.lorrirel.utils.FileUtils;
import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.timer.ScheduledAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCache
{

    // --------------------------------------------------------------------------------------------------------------------------
    // region:      // M:  CONSTANTS

    public static final String TAG = "FileCache";

    /**
     * Period passed to runPeriodically for the timer whose runnable calls onWriteToCacheFileTimer.
     */
    private static final long WRITE_CACHE_FILE_INTERVAL_MILLIS = 600;
    /**
     * Once this many setDirty(true) calls pile up since the last write, the next timer tick writes
     * even while changes keep arriving.
     */
    private static final int WRITE_CACHE_FILE_DIRTY_COUNT_THRESHOLD = 50;
    /**
     * Ticks to wait after the latest change: with 1, the first tick after a change counts down to
     * 0 and the second tick writes, unless another change resets the count first.
     */
    private static final int WRITE_CACHE_FILE_DIRTY_TICK_INITIAL = 1;

    // endregion endof:     // M: CONSTANTS
    // --------------------------------------------------------------------------------------------------------------------------


    // --------------------------------------------------------------------------------------------------------------------------
    // region:      // M:  FIELDS

    private final FileCacheEntry.CryptBookingInterface mOnCryptBooking;

    /**
     * Directory that holds every entry file and the index; created in the constructor.
     */
    private File mCacheDirectory;
    /**
     * Index file; deleteNonIndexedFiles always keeps it.
     */
    private File mCacheFile;
    /**
     * Lookup by key; keys are unique here, which the comparator relies on to keep sorted elements
     * distinct.
     */
    private Map<String, FileCacheEntry> mEntries;
    /**
     * Same entries as mEntries, ordered oldest lastUse first; an entry must be removed before its
     * lastUse changes and re-added after, or the multiset cannot find it again.
     */
    private TreeMultiset<FileCacheEntry> mSortedEntries;
    /**
     * Sum of fileSize over connected entries; changed only under mMutex by setFileSize and
     * disconnectFromFileCache, and by the constructor's load loop.
     */
    private long mTotalFileSize;

    /**
     * Timer ticks left before a dirty index is written; reset to
     * WRITE_CACHE_FILE_DIRTY_TICK_INITIAL on each change and counted down in
     * onWriteToCacheFileTimer.
     */
    private int mDirtyTicks;
    /**
     * Changes since the last write, compared with WRITE_CACHE_FILE_DIRTY_COUNT_THRESHOLD.
     */
    private int mDirtyCount;
    /**
     * True while the in-memory entries differ from the last index write; cleared at the end of
     * writeToCacheFile.
     */
    private boolean mDirty;

    /**
     * Current write timer; replaced only through setWriteToCacheFileTimer so the old one is
     * cancelled.
     */
    private ScheduledAction mWriteToCacheFileTimer;

    /**
     * Lock shared by the cache and all its entries, guarding the map, the multiset, the total size
     * and the dirty counters.
     */
    private final Object mMutex;

    // endregion endof:     // M: FIELDS
    // --------------------------------------------------------------------------------------------------------------------------


    // --------------------------------------------------------------------------------------------------------------------------
    // region:      // M:  SUBCLASS FileCacheEntry

    public static class FileCacheEntry implements UseMarkable
    {
        /**
         * Hook that transforms the raw bytes of the index file: decryptData when the constructor
         * reads it, encryptData when writeToCacheFile writes it. Entry data files are not passed
         * through it.
         */
        public interface CryptBookingInterface
        {
            byte[] encryptData(byte[] data);
            byte[] decryptData(byte[] encryptedData);
        }

        /**
         * Identity in the cache's map and the sort tie-breaker; fixed for the entry's life.
         */
        private final String key;
        private final File file;
        private Map<String, String> attributes;
        private long fileSize;

        /**
         * Back-reference used for locking and size bookkeeping; set to null once the entry is
         * removed.
         */
        private FileCache mFileCache;

        private int version = Integer.MIN_VALUE;
        private String tag = null;
        /**
         * Boxed flag; removeNonPersistentEntries deletes the entries where it is false.
         */
        private Boolean persistent = false;

        /**
         * Sort key in mSortedEntries; stored in the index as epoch milliseconds.
         */
        private DateTime lastUse;
        private int useCount;

        private JSONObject extra = null;

        /**
         * Serializes the entry under the same JSON keys that the JSON constructor reads back, so
         * the two must change together. tag and extra are written only when set. If a put fails,
         * the stack trace is printed and the partly filled object is still returned.
         */
        public JSONObject asDictionary()
        {
            JSONObject props = new JSONObject();
            try
            {
                props.put("key", key);
                props.put("version", version);

                if (tag != null)
                {
                    props.put("tag", tag);
                }
                if (extra != null)
                {
                    props.put("extra", extra);
                }

                // Only the bare file name is stored; the JSON constructor rebuilds the path
                // against the cache directory.
                props.put("filename", getFilename());
                props.put("size", fileSize);
                props.put("persistent", persistent);

                props.put("lastuse", lastUse.getMillis());
                props.put("usecount", useCount);

                props.put("attributes", new JSONObject(attributes));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return props;
        }

        public String getFilename()
        {
            return file.getName();
        }



        // M: PACKAGE-PRIVATE CONSTRUCTORS

        FileCacheEntry(FileCache parent, String key, String extensionWithoutDot)
        {
            // Assigned first because fileForKey and updateFileSize below both go through the
            // parent.
            mFileCache = parent;
            this.key = key;
            this.file = parent.fileForKey(key, extensionWithoutDot);
            lastUse = DateTime.now();
            // A new entry counts its creation as its first use.
            useCount = 1;
            attributes = new HashMap<String, String>();
            // Reads the length of whatever is already at the file path, 0 if absent, and adds it
            // to the parent's total, even before the caller puts the entry in the map.
            updateFileSize();
        }

        /**
         * Rebuilds an entry from one element of the index's files array; a missing required key
         * throws JSONException. The size is taken from the index as stored, not from the file on
         * disk, and the caller adds it to the total itself.
         */
        FileCacheEntry(FileCache parent, final JSONObject params) throws JSONException
        {
            super();

            if (params == null)
            {
                throw new IllegalArgumentException("params must not be null");
            }

            mFileCache = parent;

            key = params.getString("key");
            version = params.getInt("version");

            tag = JSONUtils.optString(params, "tag");

            extra = params.optJSONObject("extra");

            String filename = params.getString("filename");
            // The path comes from the stored file name, not from fileForKey, so whatever name was
            // saved is used as is.
            file = new File(mFileCache.mCacheDirectory, filename);
            fileSize = params.getLong("size");
            persistent = params.getBoolean("persistent");

            lastUse = JSONUtils.getDateTimeFromMillis(params, "lastuse");

            useCount = params.getInt("usecount");

            attributes = JSONUtils.unpackMapOfStrings(
                params.optJSONObject("attributes"),
                JSONUtils.STRING_IDENTITY // do not cast returned objects
            );

        }

        /**
         * Takes the entry's size out of the parent's total and detaches it. Afterwards the setters
         * and markUse dereference the null mFileCache, so a removed entry must not be changed.
         */
        private void disconnectFromFileCache()
        {
            // M:UPDATE PARENT
            synchronized (mFileCache.mMutex)
            {

                mFileCache.mTotalFileSize -= fileSize;
                mFileCache = null;
            }

        }

        // M: private SETTERS (NOT NOTIFYING DIRTY)

        private void setFileSize(long fs)
        {
            // M:UPDATE PARENT
            synchronized (mFileCache.mMutex)
            {
                // Subtracting the old size before adding the new one keeps the total right on
                // resize; a total of 1000 with this entry at 200 growing to 350 goes to 800, then
                // 1150.
                mFileCache.mTotalFileSize -= fileSize;
                fileSize = fs;
                mFileCache.mTotalFileSize += fileSize;
            }
        }



        // M: public SETTERS

        public void setTag(String tag)
        {
            synchronized (mFileCache.mMutex)
            {
                // The reference check covers both being null or the same object; otherwise a null
                // old tag or unequal text counts as a change, so dirty is set only when the value
                // really differs.
                if (this.tag != tag && (this.tag == null || !this.tag.equals(tag)))
                {
                    this.tag = tag == null ? null : new String(tag);

                    mFileCache.setDirty(true);
                }
            }
        }

        public void setAttribute(String key, String value)
        {
            synchronized (mFileCache.mMutex)
            {
                // Marks dirty on every call, even when the stored value is unchanged.
                attributes.put(key, value);
                mFileCache.setDirty(true);
            }
        }

        public void removeAttribute(String key)
        {
            synchronized (mFileCache.mMutex)
            {
                attributes.remove(key);
                mFileCache.setDirty(true);
            }
        }

        public void setPersistent(Boolean persistent)
        {
            synchronized (mFileCache.mMutex)
            {
                if (this.persistent != persistent)
                {
                    this.persistent = persistent;
                    mFileCache.setDirty(true);
                }
            }
        }

        public void setExtra(JSONObject extra)
        {
            synchronized (mFileCache.mMutex)
            {
                this.extra = extra;
                mFileCache.setDirty(true);
            }
        }



        // M: public SIZE / USE TRACKING

        public void updateFileSize()
        {
            // Re-reads the length from disk; setFileSize does not mark dirty, so the new size
            // reaches the index with the next write caused by another change or by flush.
            setFileSize(file.length());
        }

        @Override
        public void markUse()
        {
            // Updates the use count and time, re-sorts the entry and schedules an index write. The
            // entry leaves the sorted multiset before lastUse changes, since the comparator reads
            // it, and goes back only if it was there.
            synchronized (mFileCache.mMutex)
            {
                boolean sorted = mFileCache.mSortedEntries.remove(this);
                ++useCount;
                lastUse = DateTime.now();
                if (sorted)
                {
                    mFileCache.mSortedEntries.add(this);
                }
                mFileCache.setDirty(true);
            }
        }



        // M: public GETTERS

        public void removeFromFileCache()
        {
            // Goes through the parent so the entry leaves both collections, its file is deleted
            // and the index is marked dirty.
            mFileCache.removeEntryWithKey(key);
        }

        public String getKey()
        {
            return key;
        }

        public boolean isPersistent()
        {
            return persistent;
        }

        public long getFileSize()
        {
            return fileSize;
        }

        public File getFile()
        {
            return file;
        }

        public String getTag()
        {
            return tag;
        }

        public String getAttribute(String key)
        {
            return attributes.get(key);
        }

        public Map<String, String> getAttributes()
        {
            // Read-only view; changes must go through setAttribute or removeAttribute so the index
            // is marked dirty.
            return Collections.unmodifiableMap(attributes);
        }

        public int getVersion() { return version; }

        /**
         * Changes the version without locking or calling setDirty; it is saved with the next index
         * write.
         */
        public void setVersion(int v) { version = v; }

        public JSONObject getExtra() { return  extra; }

        @Override
        public DateTime getLastUse() { return lastUse; }

    }

    // endregion endof:     // M: SUBCLASS FileCacheEntry
    // --------------------------------------------------------------------------------------------------------------------------


    // --------------------------------------------------------------------------------------------------------------------------
    // region:      // M:  CONSTRUCTORS / OBJECT LIFECYCLE

    public FileCache(File directoryURL)
    {
        this(directoryURL, null);
    }

    public FileCache(File directoryURL, FileCacheEntry.CryptBookingInterface onCryptBooking)
    {
        super();

        if (directoryURL == null)
        {
            throw new IllegalArgumentException("directoryPath is null!");
        }

        mOnCryptBooking = onCryptBooking;

        mCacheDirectory = directoryURL;
        mCacheFile = new File(mCacheDirectory, "cache.json");
        mMutex = new Object();

        mCacheDirectory.mkdirs();

        mEntries = new HashMap<>();

        // M:INIT SORTING ARRAY

        mSortedEntries = TreeMultiset.create(new Comparator<FileCacheEntry>()
        {

            // Orders by lastUse, oldest first. Entries sharing the same timestamp are ordered by
            // key, so each entry stays a distinct element.
            public int compare(FileCacheEntry a, FileCacheEntry b)
            {
                if (a.lastUse.isAfter(b.lastUse))
                    return 1;
                if (a.lastUse.isBefore(b.lastUse))
                    return -1;
                return a.key.compareTo(b.key);
            }

        });

        // M:INIT FILE SIZE COUNTER

        mTotalFileSize = 0;

        // M:READ Cache File

        JSONObject rootDict = FileUtils.simple.readJSONObject(mCacheFile, new FileUtils.IFileUtilsReadFilter()
        {
            // Decrypts the index bytes before JSON parsing when a crypt hook was given; with none
            // the bytes pass unchanged.
            public byte[] onRead(byte[] data)
            {
                return mOnCryptBooking != null ? mOnCryptBooking.decryptData(data) : data;
            }

        });

        // M:CREATE INDEX

        if (rootDict != null)
        {
            try
            {
                // getJSONArray throws if the files key is missing, which lands in the catch below.
                JSONArray entries = rootDict.getJSONArray("files");
                int count = entries.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject props = entries.getJSONObject(i);
                    // Entries are built one by one, so if the element at index 3 is malformed,
                    // entries 0 to 2 stay loaded and the rest are skipped.
                    FileCacheEntry entry = new FileCacheEntry(this, props);
                    mEntries.put(entry.getKey(), entry);
                    mSortedEntries.add(entry);
                    // The JSON constructor does not touch the total, so the stored size is added
                    // here.
                    mTotalFileSize += entry.getFileSize();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Log.e(TAG, "unable to read the file cache file!!!");
            }
        }
        else
        {
            // When no index was read, an index with an empty files array is written right away, so
            // the file exists for later runs.
            writeToCacheFile();
        }

        // M:INIT WRITE TIMER

        final WeakReference<FileCache> fs = new WeakReference<FileCache>(this);

        // The runnable holds the cache only through a weak reference, so the scheduled task does
        // not keep the cache reachable and finalize can still run; once the reference is cleared a
        // tick does nothing.
        setWriteToCacheFileTimer(
            new ScheduledAction(
                new Runnable()
                {
                    public void run()
                    {
                        FileCache self = fs.get();
                        if (self != null)
                        {
                            self.onWriteToCacheFileTimer();
                        }

                    }

                }
            ).runPeriodically(WRITE_CACHE_FILE_INTERVAL_MILLIS)
        );

        // M:CHECK INDEX FILE INTEGRITY
        checkIndexedFilesExisting();
    }

    /**
     * Cancels the previous timer before storing the new one, so two timers never both drive writes
     * through this field; passing null just stops timed writes.
     */
    public void setWriteToCacheFileTimer(ScheduledAction timer)
    {
        ScheduledAction old = mWriteToCacheFileTimer;
        if (old != null)
        {
            old.cancel();
        }
        mWriteToCacheFileTimer = timer;
    }

    /**
     * On collection, stops the timer and writes any pending changes, since no timed write will
     * follow.
     */
    protected void finalize() throws Throwable
    {
        setWriteToCacheFileTimer(null);

        if (mDirty)
        {
            writeToCacheFile();
        }

        super.finalize();
    }

    // endregion endof:     // M: CONSTRUCTORS / OBJECT LIFECYCLE
    // --------------------------------------------------------------------------------------------------------------------------



    // --------------------------------------------------------------------------------------------------------------------------
    // region:      // M:  FILE CACHE LOGIC

    public File fileForKey(String key, String extensionWithoutDot)
    {
        // A null or empty extension falls back to dat.
        if (extensionWithoutDot == null || extensionWithoutDot.length() == 0)
        {
            extensionWithoutDot = "dat";
        }

        // The name is two underscores, up to the first 32 characters of the key, two more
        // underscores, the key's SHA-256 hash and the extension, then sanitized. For key avatar
        // and no extension that is __avatar__ followed by the hash and .dat; the hash keeps keys
        // that share their first 32 characters apart. The key must not be null.
        String name = FileUtils.sanitizeFilename(
                "__" +
                key.substring(0, Math.min(32, key.length())) +
                "__" +
                HashUtils.hashSHA256(key) + "." + extensionWithoutDot
        );

        return new File(mCacheDirectory, name);
    }

    public void deleteNonIndexedFiles()
    {
        // The index file plus every entry file; anything else in the directory is deleted.
        // File.equals compares paths, which match because all of them are built from
        // mCacheDirectory.
        ArrayList<File> expectedFiles = new ArrayList<File>();

        expectedFiles.add(mCacheFile);

        for (FileCacheEntry entry : mEntries.values())
        {
            expectedFiles.add(entry.getFile());
        }

        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        File[] items = mCacheDirectory.listFiles();

        if (items != null)
        {
            for (File item : items)
            {
                if (!expectedFiles.contains(item))
                {
                    Log.d(TAG, "deleting non-indexed file from cache: " + item.getAbsolutePath());
                    item.delete();
                }
            }
        }
    }

    /**
     * Checks each indexed file for existence and logs each missing one; the cache itself is not
     * changed.
     */
    public List<FileCacheEntry> getEntriesWithMissingFiles()
    {
        List<FileCacheEntry> result = new ArrayList<>();

        for (FileCacheEntry entry : mEntries.values())
        {
            File file = entry.getFile();
            if (!file.exists())
            {
                Log.d(TAG, "missing indexed file for file cache key " + entry.getKey() + " -> " + file);
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * True only when no indexed file is missing; the constructor calls it for the log output.
     */
    public boolean checkIndexedFilesExisting()
    {
        List<FileCacheEntry> entriesWithMissingFiles = getEntriesWithMissingFiles();
        return entriesWithMissingFiles.size() == 0;
    }

    /**
     * Removes the stale entries, then writes the index at once instead of waiting for the timer.
     */
    public void removeEntriesWithMissingFiles()
    {
        List<FileCacheEntry> entriesWithMissingFiles = getEntriesWithMissingFiles();
        for (FileCacheEntry entry : entriesWithMissingFiles)
        {
            entry.removeFromFileCache();
        }

        flush();
    }

    public Set<String> getAllKeys()
    {
        return Collections.unmodifiableSet(mEntries.keySet());
    }

    public long getTotalFileSize()
    {
        return mTotalFileSize;
    }

    public List<FileCacheEntry> getAllEntries()
    {
        // A snapshot list in sort order, oldest use first, so callers can iterate while entries
        // are removed.
        return new ArrayList<>(mSortedEntries);
    }

    public FileCacheEntry entryWithKey(String key)
    {
        return mEntries.get(key);
    }

    public List<FileCacheEntry> entriesWithTag(String tag)
    {
        List<FileCacheEntry> result = new ArrayList<>();

        for (FileCacheEntry entry : getAllEntries())
        {
            // A null tag selects entries whose tag is null; otherwise tags are compared by value.
            if (entry.getTag() == tag || (tag != null && tag.equals(entry.getTag())))
            {
                result.add(entry);
            }
        }

        return result;
    }

    public FileCacheEntry addEntryWithKey(String key, String extension)
    {
        FileCacheEntry entry;
        synchronized (mMutex)
        {
            // Lookup and insert happen under one lock, so two callers with the same key get the
            // same entry. An existing entry is returned as is and the extension is ignored.
            entry = entryWithKey(key);
            if (entry == null)
            {
                entry = new FileCacheEntry(this, key, extension);
                mEntries.put(key, entry);
                mSortedEntries.add(entry);

                setDirty(true);
            }
        }
        return entry;
    }


    /**
     * Each true call resets the tick countdown and counts one more change; false only clears the
     * flag, since writeToCacheFile resets the counters itself.
     */
    private void setDirty(boolean dirty)
    {
        synchronized (mMutex)
        {
            mDirty = dirty;
            if (dirty)
            {
                mDirtyTicks = WRITE_CACHE_FILE_DIRTY_TICK_INITIAL;
                ++mDirtyCount;

                Log.d(TAG, "marked dirty...!");
            }
        }
    }

    /**
     * Detaches first so the total drops by the entry's size, then deletes the file from disk and
     * marks the index dirty. An unknown key does nothing.
     */
    public void removeEntryWithKey(String key)
    {
        synchronized (mMutex)
        {
            FileCacheEntry entry = entryWithKey(key);
            if (entry != null)
            {
                entry.disconnectFromFileCache();
                mEntries.remove(key);
                mSortedEntries.remove(entry);
                entry.getFile().delete();
                setDirty(true);
            }
        }
    }

    public void removeEntriesWithKeys(Collection<String> keys)
    {
        // NOTE: byo sync needed

        for (String key : keys)
        {
            // Each key takes the lock on its own, so other threads may change the cache between
            // removals.
            removeEntryWithKey(key);
        }
    }

    public void removeEntriesWithTag(String tag)
    {
        // entriesWithTag returns a copied list, so removing entries while looping over it is
        // possible.
        for (FileCacheEntry entry : entriesWithTag(tag))
        {
            removeEntryWithKey(entry.getKey());
        }
    }

    public void removeEntriesWithTags(Collection<String> tags)
    {
        // NOTE: byo sync needed

        for (String tag : tags)
        {
            removeEntriesWithTag(tag);
        }
    }

    public void removeNonPersistentEntries()
    {
        // Keys are collected first and removed afterwards, since removing during iteration over
        // mEntries.values() would modify the map being iterated.
        List<String> keysToRemove = new ArrayList<>();

        for (FileCacheEntry entry : mEntries.values())
        {
            if (!entry.isPersistent())
            {
                keysToRemove.add(entry.getKey());
            }
        }

        removeEntriesWithKeys(keysToRemove);
    }

    public void removeAllEntries()
    {
        // The key set is copied because each removal changes mEntries.
        removeEntriesWithKeys(new ArrayList<>(mEntries.keySet()));
    }

    // endregion endof:     // M: FILE CACHE LOGIC
    // --------------------------------------------------------------------------------------------------------------------------


    // --------------------------------------------------------------------------------------------------------------------------
    // region:      // M:  FILE CACHE STORAGE

    private void onWriteToCacheFileTimer()
    {
        // Runs on each timer tick. With one change, the change sets ticks to 1, the next tick
        // lowers it to 0 and the tick after that writes. Ongoing changes keep resetting ticks to
        // 1, so then a write comes only once 50 changes are counted.
        synchronized (mMutex)
        {
            if (mDirty)
            {
                Log.d(TAG, "check. dirtyTicks=" + mDirtyTicks + " dirtyCount=" + mDirtyCount);

                if (mDirtyTicks == 0 || mDirtyCount >= WRITE_CACHE_FILE_DIRTY_COUNT_THRESHOLD)
                {
                    writeToCacheFile();
                }
                else
                {
                    --mDirtyTicks;
                }
            }
        }
    }

    public void flush()
    {
        writeToCacheFile();
    }



    private void writeToCacheFile()
    {
        synchronized (mMutex)
        {
            // Counters reset first; the index is built from mEntries in map order, not in sort
            // order.
            mDirtyTicks = 0;
            mDirtyCount = 0;

            JSONArray files = new JSONArray();
            for (FileCacheEntry entry : mEntries.values())
            {
                files.put(entry.asDictionary());
            }

            JSONObject root = new JSONObject();
            try
            {
                root.put("files", files);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "WRITE: " + root);

            // The JSON bytes go through encryptData when a crypt hook was given. The result only
            // goes to the log, and dirty is cleared below whatever it was.
            boolean success = FileUtils.simple.write(mCacheFile, root, new FileUtils.IFileUtilsWriteFilter()
            {
                @Override
                public byte[] onWrite(byte[] data)
                {
                    return mOnCryptBooking != null ? mOnCryptBooking.encryptData(data) : data;
                }

            });

            Log.d(TAG, "write booking with success: " + success + " (cacheFile = " + mCacheFile + ")");

            setDirty(false);
        }
    }

    public void writeDataToEntry(byte[] data, String key)
    {
        // Creates the entry with the default dat extension if the key is new, which marks the
        // index dirty; for an existing key the file is overwritten in place.
        FileCacheEntry entry = addEntryWithKey(key, null);
        FileUtils.simple.write(entry.getFile(), data);
        // Brings the entry's size and the cache total in line with the bytes just written.
        entry.updateFileSize();
    }

    public void writeStringToEntry(String data, String key)
    {
        // Text is stored as UTF-8, matching readStringFromEntry.
        byte[] b = data.getBytes(Charsets.UTF_8);
        writeDataToEntry(b, key);
    }

    public void writeJSONObjectToEntry(JSONObject data, String key)
    {
        writeStringToEntry(data.toString(), key);
    }

    public void writeJSONArrayToEntry(JSONArray data, String key)
    {
        writeStringToEntry(data.toString(), key);
    }

    public byte[] readDataFromEntry(String key)
    {
        FileCacheEntry entry = entryWithKey(key);
        if (entry != null)
        {
            // Reading returns null for an unknown key and does not call markUse, so lastUse and
            // the sort order stay as they were.
            return FileUtils.simple.readBytes(entry.getFile());
        }
        else
        {
            return null;
        }
    }

    public String readStringFromEntry(String key)
    {
        FileCacheEntry entry = entryWithKey(key);

        if (entry != null)
        {
            return FileUtils.simple.readString(entry.getFile(), Charsets.UTF_8);
        }
        else
        {
            return null;
        }
    }


    public JSONObject readJSONObjectFromEntry(String key)
    {
        FileCacheEntry entry = entryWithKey(key);
        if (entry != null)
        {
            return FileUtils.simple.readJSONObject(entry.getFile());
        }
        else
        {
            return null;
        }
    }

    /**
     * Same null rule as the other readers: no entry, no read.
     */
    public JSONArray readJSONArrayFromEntry(String key)
    {
        FileCacheEntry entry = entryWithKey(key);
        return entry != null ? FileUtils.simple.readJSONArray(entry.getFile()) : null;
    }

    // endregion endof:     // M: FILE CACHE STORAGE
    // --------------------------------------------------------------------------------------------------------------------------


}
