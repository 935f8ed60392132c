package de.ixvara.tinnitracks.managers.music;

import com.lorrirel.utils.io.request.URLRequest;

import de.ixvara.tinnitracks.managers.music.operations.HashOperation;
import de.ixvara.tinnitracks.managers.music.operations.TransferOperation;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncementResult;

import org.joda.time.DateTime;

/**
 * The Upload object for distributing the information of the upload state of
 * a track.
 */
public class MusicUploadInfo {

  /**
   * The current state of the upload
   */
  private MusicUploader.STATE mState;

  /**
   * The current phase of the upload
   */
  private MusicUploader.PHASE mPhase;

  /**
   * the current upload progress
   */
  private double mProgress;

  /**
   * the errorCode in case of STATE == ERROR
   */
  private String mErrorCode;
  /**
   * Turned false only by cancel() and back to true only by reset().
   */
  private boolean mAlive;

  /**
   * Cleared whenever a new announce request is set, so it is either null or belongs to the request
   * currently held.
   */
  private APIUploadAnnouncementResult mAnnounceResult;
  private TransferOperation mTransfer;
  private URLRequest mAnnounceRequest;
  private URLRequest mUploadRequest;
  private MusicTrack mTrack;
  private DateTime mFinishedAt;
  private HashOperation mHashOperation;


  /**
   * Create a new instance of the {@link MusicUploadInfo}
   */
  public MusicUploadInfo() {
    // Same starting values that reset() produces.
    this.mState = MusicUploader.STATE.PENDING;
    this.mPhase = MusicUploader.PHASE.NONE;
    this.mProgress = 0;
    this.mErrorCode = null;
    this.mAlive = true;
  }

  void setState(final MusicUploader.STATE state) {
    this.mState = state;
    // The phase only has meaning while ACTIVE. Any other state forces it back to NONE.
    if (state != MusicUploader.STATE.ACTIVE) {
      this.setPhase(MusicUploader.PHASE.NONE);
    }

    if (state == MusicUploader.STATE.SUCCESS) {
      // Only SUCCESS has a finish time. Any later state change clears it.
      this.mFinishedAt = DateTime.now();
    } else {
      this.mFinishedAt = null;
    }
  }

  void setAnnounceRequest(final URLRequest request) {
    // Replacing the request cancels the one held before, so at most one is outstanding. Passing
    // null only cancels. Passing the instance already held cancels it and keeps it. The three
    // setters below follow the same rule.
    if (this.mAnnounceRequest != null) {
      this.mAnnounceRequest.cancel();
    }
    this.mAnnounceRequest = request;
    this.mAnnounceResult = null;
  }

  public void setAnnouceResult(final APIUploadAnnouncementResult result) {
    this.mAnnounceResult = result;
  }

  void setUploadRequest(final URLRequest request) {
    if (this.mUploadRequest != null) {
      this.mUploadRequest.cancel();
    }
    this.mUploadRequest = request;
  }

  void setTransfer(final TransferOperation transfer) {
    if (this.mTransfer != null) {
      this.mTransfer.cancel();
    }
    this.mTransfer = transfer;
  }

  void setHashOperation(final HashOperation hashOperation) {
    if (this.mHashOperation != null) {
      this.mHashOperation.cancel();
    }
    this.mHashOperation = hashOperation;
  }

  void setPhase(final MusicUploader.PHASE phase) {
    this.mPhase = phase;
  }

  void setTrack(final MusicTrack transientResult) {
    this.mTrack = transientResult;
  }

  void setErrorCode(final String errorCode) {
    this.mErrorCode = errorCode;
  }

  void setProgress(final double progress) {
    this.mProgress = progress;
  }

  /**
   * Returns the state of the upload
   * @return the current state
   */
  public MusicUploader.STATE getState() {
    return this.mState;
  }

  /**
   * Gets the announce result stored in this upload info.
   * @return the result or null, unless announce was successful.
   */
  public APIUploadAnnouncementResult getAnnouceResult() {
    return this.mAnnounceResult;
  }

  /**
   * gets the error code
   * @return the error code
   */
  public String getErrorCode() {
    return this.mErrorCode;
  }

  /**
   * Gets the alive flag,
   * @return whether or not the upload is still alive (not cancelled)
   */
  public boolean isAlive() {
    return this.mAlive;
  }

  /**
   * Gets the cancelled flag,
   * @return whether or not the upload has been cancelled
   */
  public boolean isCancelled() {
    return !this.mAlive;
  }

  /**
   * Gets the target track being uploaded
   * @return the target track for this upload
   */
  public MusicTrack getTrack() {
    return this.mTrack;
  }

  TransferOperation getTransfer() {
    return this.mTransfer;
  }

  public URLRequest getAnnounceRequest() {
    return this.mAnnounceRequest;
  }

  public URLRequest getUploadRequest() {
    return this.mUploadRequest;
  }

  public double getProgress() {
    return this.mProgress;
  }

  public MusicUploader.PHASE getPhase() {
    return this.mPhase;
  }

  public DateTime getFinishedAt() {
    return this.mFinishedAt;
  }

  /**
   * sets this upload info instance as cancelled and cancels
   * all previous states.
   */
  public void cancel() {
    // -- set internal state -- //
    this.mAlive = false;
    // The state change to NONE also resets the phase and clears the finish time. Unlike reset(),
    // progress and the track are left as they were.
    this.setErrorCode(null);
    this.setHashOperation(null);
    this.setState(MusicUploader.STATE.NONE);
    // Clearing the announce request also drops any stored announce result.
    this.setAnnounceRequest(null);
    this.setUploadRequest(null);
    this.setTransfer(null);
  }

  /**
   * resets the information like the progress and state
   * to the pending state.
   */
  public void reset() {
    // -- set internal state -- //
    this.mAlive = true;
    // Sets the state first, which clears the phase and finish time. The setters that follow cancel
    // every held operation and request.
    this.setState(MusicUploader.STATE.PENDING);
    this.setProgress(0);
    this.setErrorCode(null);
    this.setHashOperation(null);
    this.setAnnounceRequest(null);
    this.setUploadRequest(null);
    this.setTransfer(null);
  }

  void flagAsSuccess() {
    // Goes through setState so the finish time is recorded and the phase drops to NONE. Held
    // requests and operations are not cancelled.
    this.setState(MusicUploader.STATE.SUCCESS);
    this.setProgress((double) 1);
    this.setErrorCode(null);
  }

}
