package de.ixvara.tinnitracks.managers.music;

import com.lorrirel.utils.DebugUtils;

import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

/**
 * One track's conversion snapshot. The state decides whether progress and errors come from the
 * local upload or from the remote converted track.
 */
public class MusicConversionInfo{
  private MusicConverter.MusicConversionState conversionState;
  private MusicTrack musicTrack;
  private MusicUploadInfo uploadInfo;
  private boolean mDownloadOnSuccess;

  /**
   * Package-private, so only this package builds and fills instances, through the package-private
   * setters below.
   */
  MusicConversionInfo() {
  }

  /**
   * This method checks wether the MusicConversionState is in local upload mode or not!
   *
   * @return a flag indicating wether the current {@link MusicTrack}
   * is still in a local upload state (as an {@link MusicUploadInfo})
   * or already in a remote state.
   */
  public boolean hasLocalState() {
    // Switching on a null state throws NullPointerException, so the state must be set before any
    // query.
    switch (this.conversionState) {

      case NONE:
      case UPLOAD_PENDING:
      case UPLOAD_ACTIVE:
      case UPLOAD_ERROR:
        return true;

      case REMOTE_NOT_CONVERTED:
      case REMOTE_ACTIVE:
      case REMOTE_ERROR:
      case REMOTE_SUCCESS:
        return false;

      default:
        DebugUtils.assertTrue(true, "this should never be reached");
        return false;
    }
  }

  /**
   * This method checks wether the MusicConversionState is in remote conversion mode or not.
   *
   * @return a boolean flag indicating the opposite to {@link #hasLocalState}.
   */
  public boolean hasRemoteState() {
    return !this.hasLocalState();
  }

  /**
   * This method retrieves the error code – if there is one.
   *
   * @return the error code or null if none.
   */
  public String getErrorCode() {
    final APIUploadedTrack remoteSong = this.musicTrack.getRemoteSong();
    final APIConvertedTrack convertedTrack = remoteSong != null ? remoteSong.getConvertedTrack() : null;
    // A remote conversion error takes precedence over the upload's error code. With neither
    // present, the result is null.
    return convertedTrack != null && convertedTrack.getError() != null ? convertedTrack.getError() : this.uploadInfo != null ? this.uploadInfo.getErrorCode() : null;
  }

  public double getUploadProgress() {
    // Reports the upload step only, from 0 to 1. Every REMOTE_ state counts the upload as finished
    // and returns 1, whatever the conversion is doing.
    switch (this.conversionState) {
      case NONE:
      case UPLOAD_PENDING:
        return 0;
      case UPLOAD_ACTIVE:
        // uploadInfo is read without a null check here, so it must be set whenever the state is
        // UPLOAD_ACTIVE.
        return this.uploadInfo.getProgress();
      case UPLOAD_ERROR:
        return this.uploadInfo != null ? this.uploadInfo.getProgress() : 0;
      case REMOTE_NOT_CONVERTED:
      case REMOTE_ACTIVE:
      case REMOTE_ERROR:
      case REMOTE_SUCCESS:
        return 1;
      default:
        return 0;
    }
  }

  public MusicConverter.MusicConversionState getConversionState() {
    return this.conversionState;
  }

  public MusicTrack getMusicTrack() {
    return this.musicTrack;
  }

  public MusicUploadInfo getUploadInfo() {
    return this.uploadInfo;
  }

  public boolean isDownloadOnSuccess() {
    return this.mDownloadOnSuccess;
  }

  /**
   * Every step of this lookup is null-checked, so a missing track, remote song or converted track
   * yields null.
   */
  public String getConversionIdentifier() {
    if (this.musicTrack != null) {
      final APIUploadedTrack remoteSong = this.musicTrack.getRemoteSong();
      if (remoteSong != null) {
        final APIConvertedTrack convertedTrack = remoteSong.getConvertedTrack();
        if (convertedTrack != null) {
          return convertedTrack.getIdentifier();
        }
      }
    }
    return null;
  }

  void setConversionState(MusicConverter.MusicConversionState conversionState) {
    this.conversionState = conversionState;
  }

  void setMusicTrack(MusicTrack musicTrack) {
    this.musicTrack = musicTrack;
  }

  void setUploadInfo(MusicUploadInfo uploadInfo) {
    this.uploadInfo = uploadInfo;
  }

  void setDownloadOnSuccess(boolean downloadOnSuccess) {
    this.mDownloadOnSuccess = downloadOnSuccess;
  }

}
