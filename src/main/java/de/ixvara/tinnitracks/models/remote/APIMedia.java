/*
 * Parses the server's uploads listing into a model with lookup indexes. The constructor reads the
 * hash, the poll intervals and the free-upload counters, and turns the "uploads" array into
 * APIUploadedTrack objects. In one pass over those tracks it fills sets of remote identifiers by
 * conversion status and by capability, plus maps keyed by remote, local and converted-track
 * identifier. FACTORY discards the result when uploads_hash is null. When the uploads array is
 * missing the object is kept, but every set and map stays null, and the single-track lookup
 * methods then return null.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIMedia {

	private List<APIUploadedTrack> uploadedTracks;
	private String uploadsHash;
	private Double pollIntervalActive;
	private Double pollIntervalNonActive;
	/**
	 * Read from "currently_converting", with 0 when the key is absent or not a number.
	 */
	private int mCurrentlyConverting;
	private int mFreeUploadsRemaining;
	/**
	 * Remote identifiers of the uploaded tracks; this field and the other sets and maps below are
	 * null unless both uploads_hash and uploads were present.
	 */
	private Set<String> allIdentifiers;
	private Set<String> allLocalIdentifiers;
	private Set<String> statusDoneIdentifiers;
	private Set<String> statusProcessingIdentifiers;
	private Set<String> statusErrorIdentifiers;
	private Set<String> downloadableIdentifiers;
	private Set<String> convertableIdentifiers;
	private Set<String> playableIdentifiers;
	private Map<String, APIUploadedTrack> uploadedTracksByIdentifier;
	private Map<String, APIUploadedTrack> uploadedTracksByLocalIdentifier;
	private Map<String, APIUploadedTrack> uploadedTracksByConvertedTrackIdentifier;

	private APIMedia() {
	}

	private APIMedia(JSONObject object) {
		super();
		if(object == null){
			return;
		}

		//Medien
		this.uploadsHash = JSONUtils.optString(object, "uploads_hash");
		this.pollIntervalActive = JSONUtils.optDouble(object, "poll_interval_active");
		this.pollIntervalNonActive = JSONUtils.optDouble(object, "poll_interval_nonactive");

		//Informationen zu freimedia upload
		this.mCurrentlyConverting = object.optInt("currently_converting", 0);
		this.mFreeUploadsRemaining = object.optInt("free_uploads_remaining", 0);

		// optJSONArray yields null when "uploads" is missing or not an array, which leaves
		// uploadedTracks null.
		JSONArray object_encoded = object.optJSONArray("uploads");
		if(object_encoded != null){
			this.uploadedTracks = APIUploadedTrack.create(object_encoded);
		}
		// Indexes are built only when both values exist; returning here leaves all sets and maps
		// null rather than empty.
		if(this.uploadsHash == null || this.uploadedTracks == null){
			return;
		}

        // Built in locals and assigned together at the end, so the index fields are either all set
        // or all null.
        Set<String> allIdentifiers = new HashSet<String>();
		Set<String> allLocalIdentifiers = new HashSet<String>();
		Set<String> downloadableIdentifiers = new HashSet<String>();
		Set<String> convertableIdentifiers = new HashSet<String>();
		Set<String> playableIdentifiers = new HashSet<String>();
		Set<String> statusDoneIdentifiers = new HashSet<String>();
		Set<String> statusProcessingIdentifiers = new HashSet<String>();
		Set<String> statusErrorIdentifiers = new HashSet<String>();

		Map<String, APIUploadedTrack> uploadedTracksByIdentifier = new HashMap<String, APIUploadedTrack>();
		Map<String, APIUploadedTrack> uploadedTracksByLocalIdentifier = new HashMap<String, APIUploadedTrack>();
		Map<String, APIUploadedTrack> uploadedTracksByConvertedTrackIdentifier = new HashMap<String, APIUploadedTrack>();

		for (APIUploadedTrack uploadedTrack : this.uploadedTracks) {
			// A track without a converted track lands in no status set and gets no entry in the
			// converted-identifier map.
			APIConvertedTrack convertedTrack = uploadedTrack.getConvertedTrack();
			String identifier1 = uploadedTrack.getRemoteIdentifier();
			String localIdentifier = uploadedTrack.getLocalIdentifier();
			String convertedTrackIdentifier = null;
			if(convertedTrack != null) {
				convertedTrackIdentifier = convertedTrack.getIdentifier();

				// Status values other than DONE, ERROR and PROCESSING fall through to default and
				// are added to no status set.
				switch(convertedTrack.getStatusValidated()) {
					case DONE: {
						statusDoneIdentifiers.add(identifier1);
						break;
					}
					case ERROR: {
						statusErrorIdentifiers.add(identifier1);
						break;
					}
					case PROCESSING: {
						statusProcessingIdentifiers.add(identifier1);
						break;
					}
					default:
						break;
				}
			}
			boolean downloadable = uploadedTrack.isDownloadable();
			boolean convertable = uploadedTrack.isConvertable();
			boolean playable = uploadedTrack.isPlayable();

			// Sets drop duplicates, so two uploads sharing a remote identifier count once here.
			allIdentifiers.add(identifier1);
			if(localIdentifier != null) {
				allLocalIdentifiers.add(localIdentifier);
			}

			if(downloadable){
				downloadableIdentifiers.add(identifier1);
			}
			if(convertable){
				convertableIdentifiers.add(identifier1);
			}
			if(playable){
				playableIdentifiers.add(identifier1);
			}

			// On a repeated identifier the later track replaces the earlier one; two uploads with
			// id "a" leave only the second in this map.
			uploadedTracksByIdentifier.put(identifier1, uploadedTrack);
			if(localIdentifier != null) {
				// Tracks without a local identifier are reachable only by remote or converted
				// identifier.
				uploadedTracksByLocalIdentifier.put(localIdentifier, uploadedTrack);
			}
			if(convertedTrackIdentifier != null){
				uploadedTracksByConvertedTrackIdentifier.put(convertedTrackIdentifier, uploadedTrack);
			}
		}

		this.allIdentifiers = allIdentifiers;
		this.allLocalIdentifiers = allLocalIdentifiers;
		this.statusDoneIdentifiers = statusDoneIdentifiers;
		this.statusProcessingIdentifiers = statusProcessingIdentifiers;
		this.statusErrorIdentifiers = statusErrorIdentifiers;
		this.downloadableIdentifiers = downloadableIdentifiers;
		this.convertableIdentifiers = convertableIdentifiers;
		this.playableIdentifiers = playableIdentifiers;
		this.uploadedTracksByIdentifier = uploadedTracksByIdentifier;
		this.uploadedTracksByLocalIdentifier = uploadedTracksByLocalIdentifier;
		this.uploadedTracksByConvertedTrackIdentifier = uploadedTracksByConvertedTrackIdentifier;
	}

	public static APIMedia create(JSONObject jsonObject) {
		return FACTORY.create(jsonObject);
	}

	/**
	 * Null when the response had no uploads array; otherwise this is the list built by
	 * APIUploadedTrack.create.
	 */
	public List<APIUploadedTrack> getUploadedTracks() {
		return uploadedTracks;
	}

	public String getUploadsHash() {
		return uploadsHash;
	}

	public Double getPollIntervalActive() {
		return pollIntervalActive;
	}

	public Double getPollIntervalNonActive(){
		return pollIntervalNonActive;
	}

	public int getCurrentlyConverting() {
		return mCurrentlyConverting;
	}

	public int getFreeUploadsRemaining() {
		return mFreeUploadsRemaining;
	}

	public Set<String> getAllIdentifiers(){
		return this.allIdentifiers;
	}

	public Set<String> getDownloadableIdentifiers() {
		return this.downloadableIdentifiers;
	}

	/**
	 * Returns null both for an unknown identifier and when the index was never built, so callers
	 * cannot tell the two apart.
	 */
	public APIUploadedTrack getUploadedTrackForIdentifier(String identifier){
		APIUploadedTrack uploadedTrack;
		if(this.uploadedTracksByIdentifier == null)
		{
			uploadedTrack = null;
		}else
		{
			uploadedTrack = this.uploadedTracksByIdentifier.get(identifier);
		}
		return uploadedTrack;
	}

	public APIUploadedTrack getUploadedTrackForLocalIdentifier(String localIdentifier){
		APIUploadedTrack uploadedTrack;
		if(this.uploadedTracksByLocalIdentifier == null)
		{
			uploadedTrack = null;
		}else
		{
			uploadedTrack = this.uploadedTracksByLocalIdentifier.get(localIdentifier);
		}
		return uploadedTrack;
	}

	/**
	 * Keys come from convertedTrack.getIdentifier, so only uploads that carry a converted track
	 * can be found here.
	 */
	public APIUploadedTrack getUploadedTrackForConvertedIdentifier(String identifier){
		APIUploadedTrack uploadedTrack;
		if(this.uploadedTracksByConvertedTrackIdentifier == null)
		{
			uploadedTrack = null;
		}else
		{
			uploadedTrack = this.uploadedTracksByConvertedTrackIdentifier.get(identifier);
		}
		return uploadedTrack;
	}

	/**
	 * Keeps input order and skips null or unknown identifiers. Returns an empty list when the
	 * indexes were not built.
	 */
	public List<APIUploadedTrack> getUploadedTracksForIdentifiers(List<String> identifiers){
		List<APIUploadedTrack> uploadedTracks = new ArrayList<APIUploadedTrack>();
		// The identifiers list itself must not be null, or this loop throws NullPointerException.
		for(String identifier: identifiers){
			if(identifier != null) {
				APIUploadedTrack uploadedTrack = getUploadedTrackForIdentifier(identifier);
				if (uploadedTrack != null) {
					uploadedTracks.add(uploadedTrack);
				}
			}
		}
		return uploadedTracks;
	}

	public Set<String> getAllLocalIdentifiers() {
		return allLocalIdentifiers;
	}

	public Set<String> getConvertableIdentifiers() {
		return convertableIdentifiers;
	}

	public Set<String> getPlayableIdentifiers() {
		return playableIdentifiers;
	}

	public Set<String> getStatusDoneIdentifiers() {
		return statusDoneIdentifiers;
	}

	public Set<String> getStatusProcessingIdentifiers() {
		return statusProcessingIdentifiers;
	}

	public Set<String> getStatusErrorIdentifiers() {
		return statusErrorIdentifiers;
	}

	public Map<String, APIUploadedTrack> getUploadedTracksByIdentifier() {
		return uploadedTracksByIdentifier;
	}

	public Map<String, APIUploadedTrack> getUploadedTracksByLocalIdentifier() {
		return uploadedTracksByLocalIdentifier;
	}

	public Map<String, APIUploadedTrack> getUploadedTracksByConvertedTrackIdentifier() {
		return uploadedTracksByConvertedTrackIdentifier;
	}

	public static final JSONUtils.FromJSONObjectFactory<APIMedia> FACTORY = new JSONUtils.FromJSONObjectFactory<APIMedia>() {
		@Override
		public APIMedia create(JSONObject dictionary) {
			if (dictionary == null) {
				return null;
			}
			APIMedia entity = new APIMedia(dictionary);
			// Only the hash is required; a response with a hash but no uploads array is still
			// accepted, with null indexes.
			if (entity.uploadsHash == null) {
				return null;
			}
			return entity;
		}
	};
}
