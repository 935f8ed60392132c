/*
 * Keeps use-marked items in memory by string key and drops them by two rules. Each lookup or
 * insertion puts an entry at the end of a recency list and resets its usage counter, and
 * maybeEnforceMaximumNumberOfItems evicts from the front of that list whenever the count exceeds
 * the maximum. tidyUp, run by a timer once a tidy-up count is set, lowers every counter by one and
 * removes exhausted entries only while the cache holds more than that count. A limit of zero
 * switches the matching rule off.
 */
package com.lorrirel.managers.file;

import android.util.Log;

import com.lorrirel.utils.timer.ScheduledAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class RuntimeCache<T extends UseMarkable> {

    private final static String TAG = "RuntimeCache";

    /**
     * A new item survives 15 tidyUp runs without use before it can be removed; a lookup resets the
     * counter to 10.
     */
    private final static int RUNTIME_CACHE_INITIAL_USAGE_VALUE = 15;
    private final static int RUNTIME_CACHE_REQUEST_USAGE_VALUE = 10;

    private ScheduledAction tidyUpTimer = null;
    private int tidyUpNumberOfItems = 0;
    private int maximumNumberOfItems = 0;

    /**
     * Both structures hold the same entries: the map for lookup, and the list ordered from least
     * to most recently used.
     */
    private final Map<String, RuntimeCacheEntry<T>> entries;
    private final List<RuntimeCacheEntry<T>> lastUsageQueue;

    public RuntimeCache() {
        entries = new HashMap<>();
        lastUsageQueue = new ArrayList<>();
        maximumNumberOfItems = 0;
    }

    public void setTidyUpNumberOfItems(int count) {
        if (tidyUpNumberOfItems != count) {
            tidyUpNumberOfItems = count;
            // A positive count replaces any running timer with one that calls tidyUp, set up by
            // runDelayed(1000L, true) and run at once via runNow.
            if (tidyUpNumberOfItems > 0) {
                if (tidyUpTimer != null) tidyUpTimer.cancel();
                tidyUpTimer = new ScheduledAction(new Runnable() {
                    @Override
                    public void run() {
                        tidyUp();
                    }
                });
                tidyUpTimer.runDelayed(1000L, true).runNow();
            } else {
                tidyUpTimer.cancel();
                tidyUpTimer = null;
            }
        }
    }

    public int getTidyUpNumberOfItems() {
        return tidyUpNumberOfItems;
    }

    public void setMaximumNumberOfItems(int count) {
        if (maximumNumberOfItems != count) {
            maximumNumberOfItems = count;
            maybeEnforceMaximumNumberOfItems();
        }
    }

    public int getMaximumNumberOfItems() {
        return maximumNumberOfItems;
    }

    private void removeEntryForKey(String key) {
        RuntimeCacheEntry<T> runtimeCacheEntry = entries.get(key);
        entries.remove(key);
        if (runtimeCacheEntry != null) {
            lastUsageQueue.remove(runtimeCacheEntry);
        }
    }

    /**
     * Moving the entry to the end of the list puts it last in line for eviction by the maximum.
     */
    public RuntimeCacheEntry<T> itemForKey(String cacheKey) {
        RuntimeCacheEntry<T> runtimeCacheEntry = entries.get(cacheKey);
        if (runtimeCacheEntry != null) {
            runtimeCacheEntry.usageValue = RUNTIME_CACHE_REQUEST_USAGE_VALUE;
            runtimeCacheEntry.lastUsage = DateTime.now();
            lastUsageQueue.remove(runtimeCacheEntry);
            lastUsageQueue.add(runtimeCacheEntry);
        }
        return runtimeCacheEntry;
    }

    public void addItem(String key, T item) {
        RuntimeCacheEntry<T> runtimeCacheEntry = new RuntimeCacheEntry<T>();
        runtimeCacheEntry.key = key;
        runtimeCacheEntry.item = item;
        runtimeCacheEntry.usageValue = RUNTIME_CACHE_INITIAL_USAGE_VALUE;
        runtimeCacheEntry.lastUsage = DateTime.now();
        // Any existing entry for the key is removed first, so the list never holds a stale
        // duplicate.
        removeItemForKey(key);
        entries.put(key, runtimeCacheEntry);
        lastUsageQueue.add(runtimeCacheEntry);
        maybeEnforceMaximumNumberOfItems();
    }

    private void removeItemForKey(String key) {
        removeEntryForKey(key);
    }

    public void tidyUp() {
        if (tidyUpNumberOfItems > 0) {
            // TODO: check for lastUsed in UseMarkable / and be sure, that entries can be removed already if not used for a certain time
            // but if not exceeding numberOfKeysLimit.

            List<RuntimeCacheEntry> toRemove = new ArrayList<>();
            int entryCount = entries.size();
            boolean doRemove = (entryCount > tidyUpNumberOfItems);

            // Counters of all entries drop on each run, but removal stops as soon as the count
            // reaches the limit, and candidates are taken in map order, not by recency; with a
            // limit of 2 and 4 exhausted entries, the first 2 visited are removed.
            for (String key : entries.keySet()) {
                RuntimeCacheEntry runtimeCacheEntry = entries.get(key);
                if (runtimeCacheEntry.usageValue > 0) {
                    runtimeCacheEntry.usageValue--;
                }
                if (doRemove && runtimeCacheEntry.usageValue <= 0) {
                    entryCount--;
                    toRemove.add(runtimeCacheEntry);
                    doRemove = (entryCount > tidyUpNumberOfItems);
                }
            }
            // Removed after the loop because changing the map while iterating its key set would
            // throw ConcurrentModificationException.
            if (toRemove.size() > 0) {
                for (RuntimeCacheEntry runtimeCacheEntry : toRemove) {
                    entries.remove(runtimeCacheEntry.key);
                    lastUsageQueue.remove(runtimeCacheEntry);
                }
                Log.d(TAG, "-> tidyUp did remove elements: " + toRemove.size() + " / new count: " + entries.size());
            }
        }

    }

    private void maybeEnforceMaximumNumberOfItems() {
        if (maximumNumberOfItems > 0) {
            int count = lastUsageQueue.size();
            if (count > maximumNumberOfItems) {
                // Evicts the least recently used first: with a maximum of 3 and 5 entries, the two
                // at the front of the list go.
                int toRemove = count - maximumNumberOfItems;
                Log.d(TAG, "-> enforceMaximumNumberOfItems will remove elements: " + toRemove + " / new count: " + maximumNumberOfItems);
                while (count > maximumNumberOfItems) {
                    RuntimeCacheEntry runtimeCacheEntry = lastUsageQueue.get(0);
                    Log.d(TAG, "REMOVED ELEMENT: "+runtimeCacheEntry);
                    entries.remove(runtimeCacheEntry.key);
                    lastUsageQueue.remove(0);
                    count--;
                }
            }
        }
    }

    public void clear() {
        entries.clear();
        lastUsageQueue.clear();
    }

    public static class RuntimeCacheEntry<T extends UseMarkable> {
        private DateTime lastUsage;
        private int usageValue;
        private String key;
        private T item;

        /**
         * Private, so only RuntimeCache creates entries and sets their fields directly.
         */
        private RuntimeCacheEntry() {

        }

        public T getData() {
            return item;
        }

        public DateTime getLastUsage() {
            return lastUsage;
        }

        public String toString() {
            return "RuntimeCacheEntry: "+key+" ("+usageValue+")";
        }
    }
}
