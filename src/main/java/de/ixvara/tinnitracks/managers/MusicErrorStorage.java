/*
 * Keeps a persistent map from local track identifier to the error code the server reported for
 * that track. The constructor restores the map from the file cache, falling back to an empty map.
 * updateWithRemoteMedia records codes for tracks listed as errors and drops codes for tracks
 * listed as done. When anything changed it writes the whole map back once, then posts one event
 * for added or changed codes and another for removed identifiers. Lookups read only the in-memory
 * map.
 */
package de.ixvara.tinnitracks.managers;

import android.util.Log;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.JSONUtils;

import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Diese Klasse speichert die Fehlercodes der Tracks,
// die vom Server als fehlerhaft gemeldet werden
public class MusicErrorStorage {

    //---------------------------------------------------------
    // Constants
    //---------------------------------------------------------
    public static final String 	    TAG = "MusicErrorStorage";
    /**
     * Cache entry name under which the whole map is read and written as one JSON object.
     */
    private static final String     MusicErrorStorageFileCacheKey = "MusicErrorStorage";

    //---------------------------------------------------------
    // Events
    //---------------------------------------------------------
    public static final class events {

        /**
         * Common base so listeners can take every event sent by a given storage.
         */
        public static abstract class MusicErrorStorageEvent extends EventUtils.SenderEvent<MusicErrorStorage> {
            public MusicErrorStorageEvent(MusicErrorStorage _sender) {
                super(_sender);
            }
        }

        /**
         * The removed field carries the identifiers mapped to codes that were newly added or
         * changed in that update.
         */
        public static final class MusicErrorStorageDidUpdateEvent extends MusicErrorStorageEvent {
            public final Map<String, String> removed;
            public MusicErrorStorageDidUpdateEvent(MusicErrorStorage _sender, Map<String, String> _removed) {
                super(_sender);
                removed = _removed;
            }
        }

        /**
         * Lists the identifiers whose stored codes were dropped because their tracks are now done.
         */
        public static final class MusicErrorStorageDidRemove extends MusicErrorStorageEvent {
            public final List<String> removed;
            public MusicErrorStorageDidRemove(MusicErrorStorage _sender, List<String> _removed) {
                super(_sender);
                removed = _removed;
            }
        }

    }

    //---------------------------------------------------------
    // Members
    //---------------------------------------------------------
    private Map<String, String> mErrorCodes;

    private final FileCache	mFileCache;

    //---------------------------------------------------------
    // Initializing
    //---------------------------------------------------------
    public MusicErrorStorage(FileCache fileCache) {
        this.mFileCache = fileCache;
        // Loading in the constructor means the lookups work as soon as the object exists.
        loadState();
    }

    //---------------------------------------------------------
    // Methods -> Load
    //---------------------------------------------------------
    private void loadState() {
        JSONObject _obj = mFileCache.readJSONObjectFromEntry(MusicErrorStorageFileCacheKey);
        JSONObject _objErrorCodes = null;
        try {
            // A missing entry or a missing "errorCodes" key leaves this null, and the map starts
            // empty.
            _objErrorCodes = _obj != null ? _obj.getJSONObject("errorCodes") : null;
        } catch (JSONException e) { e.printStackTrace(); }

        if (_objErrorCodes != null) {
            mErrorCodes = JSONUtils.unpackMapOfStrings( _objErrorCodes, JSONUtils.STRING_IDENTITY );
        } else {
            mErrorCodes = new HashMap<String, String>();
        }
        Log.d(TAG, "music error storage did restore errorCodes: "+mErrorCodes);
    }


    //---------------------------------------------------------
    // Methods -> Save
    //---------------------------------------------------------
    private void storeState() {
        JSONObject _obj = new JSONObject();
        try {
            // The full map is written each time, replacing the previous entry instead of appending
            // to it.
            _obj.put("errorCodes", new JSONObject( mErrorCodes ));
        } catch (JSONException e) { e.printStackTrace(); }
        mFileCache.writeJSONObjectToEntry( _obj, MusicErrorStorageFileCacheKey );
    }

    //---------------------------------------------------------
    // Methods
    //---------------------------------------------------------
    public void updateWithRemoteMedia(APIMedia media) {
        // A null media changes nothing, so nothing is stored and no events are posted.
        if(media == null) return;
        Map<String, String> errorsAdded = new HashMap<String, String>();
        List<String> errorsRemoved = new ArrayList<String>();

        // Fehlercodes der fehlerhaften Tracks übernehmen
        for ( String errorIdentifier : media.getStatusErrorIdentifiers() ) {
            APIUploadedTrack uploadedTrack = media.getUploadedTrackForIdentifier( errorIdentifier );
            String localIdentifier = uploadedTrack.getLocalIdentifier();
            // Tracks without a local identifier cannot be keyed and are skipped.
            if(localIdentifier == null) continue;
            String errorCode = uploadedTrack.getConvertedTrack().getError();
            DebugUtils.assertTrue( errorCode != null, "why is there no errorCode here!?" );
            // An unchanged code is not counted; for example, a stored "E1" reported again as "E1"
            // adds nothing, while "E2" replaces it and counts as added.
            if(!errorCode.equals( mErrorCodes.get(localIdentifier) )) {
                mErrorCodes.put(localIdentifier, errorCode);
                errorsAdded.put(localIdentifier, errorCode);
                Log.d(TAG, "music error storage did update errorCode for "+ localIdentifier+" (errorCode="+errorCode+")");
            }
        }


        // Fehlercodes der fertigen Tracks entfernen
        for ( String doneIdentifier : media.getStatusDoneIdentifiers() ) {
            // Done tracks are handled after error tracks, so an identifier listed in both ends up
            // removed and appears in both events.
            String trackIdentifier = media.getUploadedTrackForIdentifier( doneIdentifier ).getLocalIdentifier();
            if(trackIdentifier == null) continue;
            if ( mErrorCodes.get(trackIdentifier) != null) {
                mErrorCodes.remove(trackIdentifier);
                errorsRemoved.add(trackIdentifier);
                Log.d(TAG, "music error storage did remove errorCode for "+ trackIdentifier);
            }
        }

        // Disk writes happen only when at least one code was added, changed or removed.
        boolean didChange = (errorsAdded.size()+errorsRemoved.size() > 0);
        if(didChange) {
            // The map is written before the events are posted, so handlers run after the cache
            // already holds the new state.
            storeState();
        }
        if ( errorsAdded.size() > 0 ) {
            EventUtils.post( new MusicErrorStorage.events.MusicErrorStorageDidUpdateEvent(this, errorsAdded) );
        }
        if ( errorsRemoved.size() > 0 ) {
            EventUtils.post( new MusicErrorStorage.events.MusicErrorStorageDidRemove(this, errorsRemoved) );
        }
    }

    // Gibt an, ob für den Track ein Fehlercode gespeichert ist
    public boolean hasErrorForLocalIdentifier(String localIdentifier) { return getErrorCodeForLocalIdentifier(localIdentifier) != null; }

    public String getErrorCodeForLocalIdentifier(String localIdentifier) { // Fehlercode wird zurückgegeben
        String _out = null;
        // A null identifier yields null, so hasErrorForLocalIdentifier returns false for it.
        if ( localIdentifier != null ) {
            _out = mErrorCodes.get(localIdentifier);
        }
        return _out;
    }
}
