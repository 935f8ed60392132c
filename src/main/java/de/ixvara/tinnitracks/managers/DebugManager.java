/*
 * Collects diagnostic reports and posts them to the remote API, gated by a numeric level where 0
 * means inactive. setAutomaticallySendDebugInformations stores level and interval, swaps the
 * periodic timer through setRemoteDebugAutoUpdateTimer and calls maybeSendDebugInformation, which
 * forwards storage details only when the DebugStore flag marks them pending and the device is
 * online. addStorageSelectedInformation records a chosen storage prefix and raises that flag, and
 * the response callback in sendStorageInformation clears it on success. Every other send method
 * builds a one-element JSON array and posts it under a fixed category string at level 1 or higher,
 * discarding any exception.
 */
package de.ixvara.tinnitracks.managers;

import android.util.Log;

import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.utils.DebugStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DebugManager
 *
 * Diese Klasse sendet verschiedene Debug-Informationen
 *
 */
public class DebugManager {

    //---------------------------------------------------------
    // Constants
    //---------------------------------------------------------
    public static final String 	TAG = "DebugManager";


    //---------------------------------------------------------
    // Members
    //---------------------------------------------------------
    private final DebugStore mStore; // Speichermöglichkeit für Debug-Informationen

    /**
     * Source of the RemoteAPI, the connectivity check and the storage lists that the send methods
     * read on each call.
     */
    private final MyApplication myApplication;
    /**
     * Holds the one periodic action that is currently running; it is replaced, and the old one
     * cancelled, only through setRemoteDebugAutoUpdateTimer.
     */
    private ScheduledAction mDebugAutoUpdateTimer; // Timer für Debug

    /**
     * Interval is in seconds; level 0 disables periodic sending and the level-gated reports.
     */
    private int mInterval, mLevel; // Interval, Level (Debug)

    //---------------------------------------------------------
    // Initializing
    //---------------------------------------------------------
    public DebugManager(MyApplication pMyApplication, DebugStore pDebugStore) {
        DebugUtils.assertTrue(pMyApplication != null, "MyApplication should not be null!");
        this.myApplication = pMyApplication;

        DebugUtils.assertTrue(pMyApplication != null, "DebugStore should not be null!");
        this.mStore = pDebugStore;
    }


    //---------------------------------------------------------
    // Properties
    //---------------------------------------------------------
    public boolean isActive() {
        // Any nonzero level, negative values included, counts as active.
        return (this.mLevel != 0);
    }

    public int getLevel() {
        return this.mLevel;
    }

    public int getInterval() {
        return this.mInterval;
    }

    //---------------------------------------------------------
    // Methods -> Interval
    //---------------------------------------------------------
    private void setRemoteDebugAutoUpdateTimer(ScheduledAction action) {
        // Cancelling the previous action before storing the new one keeps two periodic senders
        // from running at once.
        if(this.mDebugAutoUpdateTimer != null) {
            Log.d(DebugManager.TAG, "DebugManager stopped.");
            this.mDebugAutoUpdateTimer.cancel();
        }

        if(action != null) Log.d(DebugManager.TAG, "DebugManager started.");
        // Passing null only stops the current timer and leaves none running.
        this.mDebugAutoUpdateTimer = action;
    }

    // Methode um DebugInformationen zu setzen
    // (Abhängig vom Level)
    public void setAutomaticallySendDebugInformations(int pLevel, int pInterval) {
        // Calling again with the same level and interval does nothing, so the timer is not
        // restarted and no extra send happens.
        if(this.mLevel != pLevel || this.mInterval != pInterval) {
            this.mLevel = pLevel;
            this.mInterval = pInterval;

            Log.d(DebugManager.TAG, "Setup DebugManager for User with Level: " + this.mLevel + " ("+ this.mInterval + " sec.)");

            ScheduledAction action = null;
            // When the new level is 0 the action stays null, so the old timer is cancelled and
            // nothing replaces it.
            if (isActive()) { // Wenn aktiv
                // The interval is converted from seconds to milliseconds, for example 30 becomes
                // 30000.
                action = new ScheduledAction(new Runnable() {
                    public void run() {
                        maybeSendDebugInformation(); // Debug senden (wenn neue Informationen vorhanden sind)
                    }
                }).runPeriodically(mInterval * 1000); // In Sekunden
            }

            setRemoteDebugAutoUpdateTimer(action);
            // Sends once right away instead of waiting a full period; after deactivation this call
            // returns early because isActive is false.
            maybeSendDebugInformation();
        }
    }


    //---------------------------------------------------------
    // Methods -> Debug
    //---------------------------------------------------------
    public void maybeSendDebugInformation() {
        // Only the storage report is sent periodically, and only when the store flag says it is
        // still pending.
        if(mStore != null) {
            if (isActive()) {
                Log.d(DebugManager.TAG, "Perform debug from level: " + getLevel()); // Log

                // When offline the pending flag is left untouched, so the next timer tick tries
                // again.
                if (myApplication.hasInternet()) {
                    // Speicherinformationen
                    maybeSendStorageInformation();
                }
            }
        }
    }

    // Löschen
    public void clear() {
        this.mStore.clear();
    }

    // Gibt eine detailierte Meldung zurück
    public static String getStringFromThrowable(Throwable e) {
        // Walks the cause chain recursively, appending each frame with no separator; the last
        // cause yields null, so the text ends with "CAUSEBY: null".
        if(e != null) {
            final StringBuilder stringBuilder = new StringBuilder();
            final StackTraceElement[] elements = e.getStackTrace();
            for (StackTraceElement element : elements) {
                stringBuilder.append(element.toString());
            }
            final Throwable cause = e.getCause();
            return e.toString() + " STACK: " + stringBuilder.toString() + " CAUSEBY: " + getStringFromThrowable(cause);
        }

        // A null throwable gives null, which the Throwable overload of
        // sendAPIGZIPErrorDebugInformation turns into the text "EXCEPTION: null".
        return null;
    }


    //---------------------------------------------------------
    // Methods -> Error / Debug: API, Player, Manager, Storage
    //---------------------------------------------------------
    public void sendAPIGZIPErrorDebugInformation(String error) {
        try {
            // Level-gated like every send method here: below 1 nothing is posted.
            if(getLevel() >= 1) {
                final RemoteAPI api = myApplication.getRemoteAPI();
                if (api != null) {
                    final JSONArray _arr = new JSONArray();
                    final Map<String, Object> _dic = new HashMap<>();
                    {
                        _dic.put("result", error);
                    }
                    _arr.put(new JSONObject(_dic));
                    // No listener is passed, so the outcome is not observed, and any exception
                    // from building or starting the request is swallowed by the empty catch.
                    api.requestPostDebugInformation("api:gzip", _arr, null).start();
                }
            }
        } catch(Exception e) {
        }
    }

    public void sendAPIGZIPErrorDebugInformation(Throwable error) {
        // Flattens the throwable with getStringFromThrowable and posts it through the String
        // overload under the same category.
        this.sendAPIGZIPErrorDebugInformation("EXCEPTION: " + DebugManager.getStringFromThrowable(error));
    }

    public void sendPlayerErrorDebugInformation(String error) {
        try {
            if(getLevel() >= 1) {
                final RemoteAPI api = myApplication.getRemoteAPI();
                if (api != null) {
                    final JSONArray _arr = new JSONArray();
                    final Map<String, Object> _dic = new HashMap<>();
                    {
                        _dic.put("error", error);
                    }
                    _arr.put(new JSONObject(_dic));
                    // Posted under its own category so player errors are kept apart from API
                    // errors.
                    api.requestPostDebugInformation("player:error", _arr, null).start();
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Sends one record describing a codec decision, with the supported codec list passed as a
     * builder.
     */
    public void sendPlayerCodecDebugInformation(boolean blacklist, String codecDeviceToken, String mimeType, boolean requiresSecureDecoder, String decoderName, StringBuilder supportedCodecsBuilder) {
        try {
            if(getLevel() >= 1) {
                final RemoteAPI api = myApplication.getRemoteAPI();
                if (api != null) {
                    final JSONArray _arr = new JSONArray();
                    final Map<String, Object> _dic = new HashMap<>();
                    {
                        _dic.put("blacklist", blacklist);
                        _dic.put("deviceToken", codecDeviceToken);
                        _dic.put("mimeType", mimeType);
                        _dic.put("requiresSecureDecoder", requiresSecureDecoder);
                        _dic.put("decoderName", decoderName);
                        _dic.put("decoderList", supportedCodecsBuilder);
                    }
                    _arr.put(new JSONObject(_dic));
                    api.requestPostDebugInformation("player:codec", _arr, null).start();
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Each optional input that is null is reported as the text "-" so the record always has the
     * same keys.
     */
    public void maybeSendManagerMusicDownloadInformation(String error, MusicDownloadInfo musicDownloadInfo, APIUploadedTrack convertedTrack, AndroidDataStorage dataStorage, DateTime startedAt, DateTime finishedAt, String status) {
        try {
            if(getLevel() >= 1) {
                final RemoteAPI api = myApplication.getRemoteAPI();
                if(api != null) {

                    final JSONArray _arr = new JSONArray();
                    final Map<String, Object> _dic = new HashMap<>();
                    {
                        // Error and State:
                        _dic.put("key",         error);
                        if(musicDownloadInfo != null) {
                            _dic.put("error",       musicDownloadInfo.getErrorCode());
                            _dic.put("state",       musicDownloadInfo.getState());
                        } else {
                            _dic.put("error", "-");
                            _dic.put("state", "-");
                        }

                        // Datei
                        if(convertedTrack != null) {
                            _dic.put("filesize",    convertedTrack.getFileSize());
                        } else {
                            _dic.put("filesize",    "-");
                        }

                        // Storage:
                        if(dataStorage != null) {
                            // When the storage has no data file, its prefix is reported instead of
                            // a path.
                            File storageFile = dataStorage.getDataFile(); // Eventuell null
                            _dic.put("storage",     (storageFile != null) ? storageFile.getAbsolutePath() : dataStorage.getPrefix());
                            _dic.put("freeSpace",   dataStorage.getFreeMemory());
                        } else {
                            _dic.put("storage",     "-");
                            _dic.put("freeSpace",   "-");
                        }

                        // Speicher
                        long maxHeap = Runtime.getRuntime().maxMemory();
                        // Used heap is the allocated heap minus its free part.
                        long usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                        _dic.put("heap_max",    maxHeap);
                        _dic.put("heap_used",   usedHeap);
                        // heap_free is headroom to the maximum, for example max 256 MB, total 64
                        // MB and free 16 MB give used 48 MB and heap_free 208 MB.
                        _dic.put("heap_free",   maxHeap-usedHeap);

                        // Statistik (Zeitliche Werte):
                        if(startedAt != null) {
                            _dic.put("time_start_at",  startedAt.getMillis()); // Ab
                        } else {
                            _dic.put("time_start_at",  "-");
                        }

                        if(finishedAt != null) {
                            _dic.put("time_end_at",  finishedAt.getMillis()); // Bis
                        } else {
                            _dic.put("time_end_at",  "-");
                        }

                        if((startedAt != null) && (finishedAt != null)) {
                            DateTime tmp = finishedAt;
                            // Duration in milliseconds, for example start 1000 and end 4500 give
                            // 3500; it is only computed when both times exist.
                            long duration = (tmp.getMillis() - startedAt.getMillis()); // ms
                            _dic.put("time_duration",  duration); // Dauer
                        } else {
                            _dic.put("time_duration",  "-");
                        }

                        // Wie ist es ausgegangen?
                        _dic.put("status", status);
                    }
                    _arr.put(new JSONObject(_dic));
                    api.requestPostDebugInformation("manager:musicdownload", _arr, null).start();
                }
            }
        } catch(Exception e) {
        }
    }


    //---------------------------------------------------------
    // Methods -> Debug > Storage
    //---------------------------------------------------------
    private boolean shouldSendStorageInformation() { return this.mStore.shouldSendStorageInformation(); }

    // Speicher wurde ausgewählt
    public void addStorageSelectedInformation(AndroidDataStorage pSelectedStorage) {
        if(pSelectedStorage != null) {
            // Records the prefix in the store's list of used storages, which
            // sendStorageInformation later reads for the selection time.
            this.mStore.rememberUsedStorage(pSelectedStorage.getPrefix()); // Log these informations
            // Marks storage data as pending so the next maybeSendDebugInformation call sends it.
            this.mStore.setShouldSendStorageInformation(true); // Send logged informations
        }
    }

    private void maybeSendStorageInformation() {
        // Skips the network request unless a selection was recorded since the last successful
        // send.
        if(shouldSendStorageInformation()) sendStorageInformation();
    }

    // Sendet alle Storage-Informationen
    public void sendStorageInformation() {
        try {
            if(getLevel() >= 1) {
                final RemoteAPI api = myApplication.getRemoteAPI();
                if (api != null) {

                    // The selected storage may be absent; then selectedPrefix is null and no entry
                    // is marked selected unless equalsPrefix treats null as a match.
                    final AndroidDataStorage selectedStorage = myApplication.getUserStorage(); // Wurde ausgewählt
                    final List<AndroidDataStorage> allStorages = myApplication.getStorage();
                    final Map<String, DateTime> usedStoragesPrefix = this.mStore.getLastUsedStorageList(); // remembered list

                    final String selectedPrefix = (selectedStorage != null) ? selectedStorage.getPrefix() : null;
                    final JSONArray _arr = new JSONArray();

                    // Builds one JSON object per known storage, so the array has as many entries
                    // as the storage list.
                    for (AndroidDataStorage currStorage : allStorages) {
                        final String prefix = currStorage.getPrefix();
                        final boolean selectable = currStorage.selectable();
                        final boolean selected = currStorage.equalsPrefix(selectedPrefix);

                        boolean lastUsed = ((usedStoragesPrefix != null) && (usedStoragesPrefix.containsKey(prefix)));
                        // Converts the remembered time from milliseconds to whole seconds, for
                        // example 1234567 ms becomes 1234; storages never used get null.
                        Long lastUsedAt = lastUsed ? (Long)(usedStoragesPrefix.get(prefix).getMillis() / 1000L) : null; // In seconds!

                        final Map<String, Object> _dic = new HashMap<>();
                        {
                            _dic.put("prefix", prefix);
                            _dic.put("selectable", selectable);
                            _dic.put("selected", selected);
                            _dic.put("selected_at", lastUsedAt); // Datumsangaben
                            _dic.put("emulated", currStorage.isEmulated());
                            _dic.put("writeable", currStorage.writeable());
                            _dic.put("readable", currStorage.readable());
                            _dic.put("removeable", currStorage.isRemovable());
                            _dic.put("total_bytes", currStorage.getTotalMemory());
                            _dic.put("free_bytes", currStorage.getFreeMemory());
                        }
                        _arr.put(new JSONObject(_dic));
                    }

                    // Unlike the other reports, this one watches the response so the pending flag
                    // can follow the outcome.
                    api.requestPostDebugInformation("storage", _arr, new RemoteAPI.APIResponseListener<Boolean>() {
                        @Override
                        public void onResponse(Boolean result, String error, URLResponse response) {
                            Log.d(DebugManager.TAG, "Send storage debug information with success: " + result);
                            // Success clears the pending flag; a failed send leaves it set, so the
                            // next timer tick sends again.
                            mStore.setShouldSendStorageInformation(!result);
                        }
                    }).start();
                }
            }
        } catch(Exception e) {
        }
    }
}
