package de.ixvara.tinnitracks.managers.music;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link MusicDownloadInfo} for {@link de.ixvara.tinnitracks.models.MusicTrack}
 * The idea of this object is to provide an overview about the local downloading state of an object.
 *
 * @see MusicDownloader
 */
public class MusicDownloadInfo {

  // -- Properties -- //

  // the downloaded track identifier (from remote)
  private final String mIdentifier;

  /**
   * May be set only once. Later calls must pass the same value, as enforced by
   * setConversionIdentifier.
   */
  private String mConversionIdentifier;

  // the state object
  private MusicDownloader.State mState;

  // the current progress state
  private double mProgress;

  // the checksum of this download job
  private String mChecksum;

  // the date when this download was started
  private DateTime startedAt;

  // the state is not success - the error code
  private String mErrorCode;

  // -- Constructor -- //

  /**
   * Creates a songDownload Info object with a given identifier (matching the MusicTrack)
   * @param identifier the identifier
   */
  public MusicDownloadInfo(String identifier) {
    this.mIdentifier = identifier;
    // A new download starts in NONE with progress 0 and has no start date until it first enters
    // ACTIVE.
    this.mState = MusicDownloader.State.NONE;
  }

  void setState(final MusicDownloader.State state) {
    // -- internal state observation -- //
    this.mState = state;

    if (state != null && state == MusicDownloader.State.ACTIVE) {
      // Each entry into ACTIVE overwrites the start date, so a restarted download reports its
      // latest start. Leaving ACTIVE keeps the date.
      startedAt = DateTime.now();
    }

    // Only PENDING (progress 0) and CACHE (progress 1) touch progress. Every other state keeps the
    // last value given to setProgress.
    switch (state) {
      case PENDING:
        // resets progress
        this.mProgress = 0;

        break;
      case CACHE:
        // in case we move into cached state, set progress to 1.0
        this.mProgress = 1;

        break;
    }
  }

  /**
   * gets the unique identifier for this download operation
   * @return the identifier
   */
  public String getIdentifier() {
    return this.mIdentifier;
  }

  /**
   * gets the unique identifier for the conversion.
   * @return the identifier
   */
  public String getConversionIdentifier() {
    return this.mConversionIdentifier;
  }

  /**
   * sets the unique identifier for the conversion; once set it can not be changed.
   * @param identifier the identifier
   */
  public void setConversionIdentifier(String identifier) {
    // Setting the same value again does nothing. Once a value is set, any different value,
    // including null, throws.
    if (this.mConversionIdentifier != null && !this.mConversionIdentifier.equals(identifier)) {
      throw new IllegalStateException("the conversion identifier can be set only one time!");
    }
    this.mConversionIdentifier = identifier;
  }

  /**
   * gets the current step of downloading
   * @return the state
   */
  public MusicDownloader.State getState() {
    return this.mState;
  }

  /**
   * Returns the current progress
   * @return the current progress state
   */
  public double getProgress() {
    return this.mProgress;
  }

  /**
   * Returns the start date
   * @return the date when this was started
   */
  public DateTime getStartedAt() {
    return this.startedAt;
  }

  /**
   * Returns the error code if set.
   * @return the error code or null if none
   */
  public String getErrorCode() {
    return this.mErrorCode;
  }

  void setProgress(final double progress) {
    this.mProgress = progress;
  }

  void setErrorCode(final String errorCode) {
    this.mErrorCode = errorCode;
  }

  /**
   * Returns a dictionary representation of the MusicDownloadInfo
   *
   * @return a dictionary with object values
   */
  public JSONObject asDictionary() {
    final JSONObject dict = new JSONObject();
    try {
      dict.put("identifier", this.mIdentifier);
      dict.put("state", this.mState);
      dict.put("progress", this.mProgress);
      dict.put("errorCode", this.mErrorCode);
    } catch (JSONException e) {
      // The exception is only printed, so a partly filled dictionary can come back. For example, a
      // NaN or infinite progress makes the put fail, and errorCode is then missing.
      e.printStackTrace();
    }
    return dict;
  }

  /**
   * Sets the checksum
   * @param checksum the checksum
   */
  void setChecksum(final String checksum) {
    this.mChecksum = checksum;
  }

  /**
   * gets the checksum of this entity
   * @return the checksum
   */
  public String getChecksum() {
    return this.mChecksum;
  }

}
