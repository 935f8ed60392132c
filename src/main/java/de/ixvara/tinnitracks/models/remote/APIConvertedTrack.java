/*
 * Describes one converted audio file as reported by the server: its processing status, the
 * produced file with checksum and size, an optional analysis rating, the conversion parameters,
 * and an optional spectrogram image with its size and notch bounds. The constructor reads
 * everything from one JSON object and turns the free-form status string into an enum, which
 * didFailRemoteProcessing and didSucceedRemoteProcessing then test. Objects are made only through
 * create(JSONObject), which returns null for null input or when no identifier was read, so every
 * returned track has an identifier.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 *	Represents a converted audio file on the remote server.
 * 
 *
 */
public class APIConvertedTrack {
	
	
	/**
	 *	Factory for building APIConvertedTrack objects out of JSONObjects.
	 */
	private static final JSONUtils.FromJSONObjectFactory<APIConvertedTrack> FACTORY = new JSONUtils.FromJSONObjectFactory<APIConvertedTrack>() {

		@Override
		public APIConvertedTrack create(JSONObject jObject) {

			if (jObject == null) {
				return null;

			} else {

				APIConvertedTrack convertedTrack = new APIConvertedTrack(jObject);
				
				// A null identifier rejects the whole object, even if every other field was read.
				if (convertedTrack.identifier == null) {
					return null;
					
				} else {
					return convertedTrack;
				}
			}
		}
	};
	
	
	
	//*********************************************************
	//***  DATA
	//*********************************************************
	
	private String     		identifier;
	private String			status;
	private APIConvertedTrackStatus statusValidated;
	private String			error;
	private String			fileMD5;
	private URL				fileURL;
	private Integer			fileSize;
	private boolean			available;
	
	private Integer			analysisResultRating;
	private boolean				hasAnalysisResultRating;

	private String 			format;

	private Integer			conversionParamVersionMajor;
	private Integer			conversionParamVersionMinor;
	private Integer			conversionParamVersionRelease;
	private boolean				conversionParamOutdatedVersion;
	private Integer			conversionParamFreq;
	private String			conversionParamHeadphones;
	
	private URL				spectrogramURL;
	private Integer			spectogramWidth;
	private Integer			spectogramHeight;
	private Integer			spectrogramNotchTop;
	private Integer			spectrogramNotchBottom;


	//*********************************************************
	//***  LIFE CYCLE
	//*********************************************************
	
	private APIConvertedTrack() {
		// Empty
	}
	
	/**
	 *	Creates an APIConvertedTrack from a JSON object.
	 *	@param aObject JSON object or <code>null</code>
	 */
	private APIConvertedTrack(JSONObject aObject) {
		
		if (aObject != null) {
			
			identifier = JSONUtils.optString(aObject, "id");
			status = JSONUtils.optString(aObject, "status");
			
			// Status mapping, e.g. "DONE" gives DONE, "ERROR_PERMANENT" gives ERROR, and any other
			// string or a null status gives PROCESSING, so an unrecognised server status counts as
			// still running.
			if ("DONE".equals(status)) {
				statusValidated = APIConvertedTrackStatus.DONE;
				
			} else if ("ERROR_PERMANENT".equals(status)) {
				statusValidated = APIConvertedTrackStatus.ERROR;
				
			} else {
				statusValidated = APIConvertedTrackStatus.PROCESSING;
			}
			
			error = JSONUtils.optString(aObject, "error");
			fileMD5 = JSONUtils.optString(aObject, "md5");
			fileURL = JSONUtils.optURL(aObject, "file");
			fileSize = JSONUtils.optInteger(aObject, "file_size");

			available = JSONUtils.optBoolean(aObject, "available");

			analysisResultRating = JSONUtils.optInteger(aObject, "analysis_result_rating");
			// The flag mirrors whether a rating was read: a rating of 0 still counts as present,
			// and only a null rating makes it false.
			hasAnalysisResultRating = (analysisResultRating != null);

			format = JSONUtils.optString(aObject, "format");

			// The conversion parameters and the spectrogram are nested objects; optJSONObject
			// yields null when either is absent or not an object, and that null is then passed to
			// JSONUtils for each of their fields.
			JSONObject conversionParams = aObject.optJSONObject("conversion_params");
			conversionParamVersionMajor = JSONUtils.optInteger(conversionParams, "version_major");
			conversionParamVersionMinor = JSONUtils.optInteger(conversionParams, "version_minor");
			conversionParamVersionRelease = JSONUtils.optInteger(conversionParams, "version_release");
			// Unlike its neighbours, the outdated flag is read from the top-level object, not from
			// conversion_params, and defaults to false when missing.
			conversionParamOutdatedVersion = aObject.optBoolean("outdated_version", false);
			conversionParamFreq = JSONUtils.optInteger(conversionParams, "freq");
			conversionParamHeadphones = JSONUtils.optString(conversionParams, "headphones");

			JSONObject spectrogram = aObject.optJSONObject("spectrogram");
			spectrogramURL = JSONUtils.optURL(spectrogram, "file");
			spectogramWidth = JSONUtils.optInteger(spectrogram, "width");
			spectogramHeight = JSONUtils.optInteger(spectrogram, "height");
			spectrogramNotchTop = JSONUtils.optInteger(spectrogram, "notch_top");
			spectrogramNotchBottom = JSONUtils.optInteger(spectrogram, "notch_bottom");
		}
	}
	
	
	public static APIConvertedTrack create(JSONObject aJSONObject) {
		return FACTORY.create(aJSONObject);
	}
	
	
	//*********************************************************
	//***  BUSINESS LOGIC
	//*********************************************************
	
	public boolean didFailRemoteProcessing() {
		// Both checks are false while the status is PROCESSING, so a caller waiting for the result
		// needs both to tell done, failed and still running apart.
		return (statusValidated == APIConvertedTrackStatus.ERROR);
	}
	
	public boolean didSucceedRemoteProcessing() {
		return (statusValidated == APIConvertedTrackStatus.DONE);
	}
	
	
	/**
	 * NONE is never set by the JSON constructor, which always picks one of the other three values.
	 */
	public enum APIConvertedTrackStatus {
		NONE,
		DONE,
		ERROR,
		PROCESSING
	}
	
	
	//*********************************************************
	//***  ACCESSORS
	//*********************************************************
	
	/**
	 * @return String
	 */
	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * @return String
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return APIConvertedTrackStatus
	 */
	public APIConvertedTrackStatus getStatusValidated() {
		return statusValidated;
	}
	
	/**
	 * @return String
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * @return String
	 */
	public String getFileMD5() {
		return fileMD5;
	}
	
	/**
	 * @return URL
	 */
	public URL getFileURL() {
		return fileURL;
	}
	
	/**
	 * @return Integer
	 */
	public Integer getFileSize() {
		return fileSize;
	}


	public Integer getAnalysisResultRating() {
		return analysisResultRating;
	}

	public Integer getConversionParamVersionMajor() {
		return conversionParamVersionMajor;
	}

	public Integer getConversionParamVersionMinor() {
		return conversionParamVersionMinor;
	}

	public Integer getConversionParamVersionRelease() {
		return conversionParamVersionRelease;
	}

	public Integer getConversionParamFreq() {
		return conversionParamFreq;
	}

	public String getConversionParamHeadphones() {
		return conversionParamHeadphones;
	}

	public URL getSpectrogramURL() {
		return spectrogramURL;
	}

	public Integer getSpectrogramNotchTop() {
		return spectrogramNotchTop;
	}

	public Integer getSpectrogramNotchBottom() {
		return spectrogramNotchBottom;
	}

	public String getFormat() {
		return format;
	}

	public Integer getSpectogramHeight() {
		return spectogramHeight;
	}

	public Integer getSpectogramWidth() {
		return spectogramWidth;
	}

	/**
	 * available comes from its own key, independent of status, so a DONE track can still report
	 * false here.
	 */
	public boolean isAvailable() {
		return available;
	}

	public boolean hasAnalysisResultRating() { return hasAnalysisResultRating; }

	public boolean isConversionParamOutdatedVersion() {
		return conversionParamOutdatedVersion;
	}
}
