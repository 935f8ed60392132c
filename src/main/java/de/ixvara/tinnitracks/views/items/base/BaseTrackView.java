/*
 * Displays one music track as a list row and turns the row's taps into requests for a MediaHandler
 * listener. onFinishInflate binds the child views by id and wires the favorite, trash, upload and
 * download controls to protected action methods. Each of those methods forwards the model's track
 * to the listener. updateUI reads the model together with the downloader, converter, music library
 * and media player service, and from them sets the status or error text, the control states, the
 * favorite icon and the text colors. The onEvent handlers keep only events from the current data
 * manager's instances that concern this row's track, and then either redraw the whole row or just
 * move a progress ring. setModel, and setPlaylistSource when the highlight matters, must be called
 * before updateUI or the action methods, because those dereference the model.
 */
package de.ixvara.tinnitracks.views.items.base;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.FormatUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.ImageView;
import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.listener.MediaHandler;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.utils.MusicTrackUITools;
import de.ixvara.tinnitracks.views.DownloadProcessControlView;
import de.ixvara.tinnitracks.views.UploadProcessControlView;
import de.ixvara.tinnitracks.views.bars.actionbars.QualityIndicatorView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base view for track items, inflated from an XML layout.
 */

public class BaseTrackView extends RelativeLayout implements EventUtils.EventSubscriber {
    private static final String TAG = "BaseTrackView";
    /**
     * Child views are looked up in onFinishInflate. Any of them stays null when the inflated
     * layout has no view with that id, which is why every use is guarded by a null check.
     */
    protected TextView mTitleView;
    protected TextView mSubtitleView;
    protected TextView mInfoView;
    protected ImageView mCoverView;
    protected QualityIndicatorView mRatingIndicator;

    protected android.widget.ImageView mFavButton;
    protected TextView mFilenameView;
    protected TextView mErrorView;
    protected TextView mLongStatusView;
    protected TextView mShortStatusView;
    protected TextView mDurationView;
    protected View mDeadIndicatorView;
    protected android.widget.ImageView mTrashButton;

    /**
     * Upload and download rings share this container. updateUI shows at most one of them,
     * depending on whether the track is treated as local or online.
     */
    protected ViewGroup mProgressContainerView;
    protected UploadProcessControlView mUploadProcessControlView;
    protected DownloadProcessControlView mDownloadProcessControlView;

    /**
     * Taken from the context's application context in init. Gives access to the data manager and
     * the media player service.
     */
    private MyApplication myApplication;

    /**
     * Supplies the track, the local track and the conversion info. Nothing refreshes when it is
     * set, so the caller has to call updateUI afterwards.
     */
    private MusicLibraryBaseItemViewModel mModel;
    /**
     * Receives every user action for the row. While it is null, taps on favorite, trash and the
     * progress controls do nothing.
     */
    private MediaHandler mListener;
    /**
     * This and mParam describe the list the row belongs to. updateUI compares them with the
     * player's current playlist source and parameters to decide whether this row is the one
     * playing.
     */
    private int mPlaylistSource;
    private String mParam;

    /**
     * Both constructors call init, so the application reference and the event controller exist
     * before inflation finishes.
     */
    public BaseTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Binds the children after the layout has been inflated, then installs the click and delegate
     * callbacks. Each callback only reaches the listener through the protected action methods, so
     * subclasses can override those methods.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCoverView = (ImageView) this.findViewById(R.id.cover);
        mTitleView = (TextView) this.findViewById(R.id.title);
        mSubtitleView = (TextView) this.findViewById(R.id.subtitle);
        mInfoView = (TextView) this.findViewById(R.id.info);

        mRatingIndicator = (QualityIndicatorView) this.findViewById(R.id.quality_indicator);
        mFavButton = (android.widget.ImageView) this.findViewById(R.id.fav_marker);
        mFilenameView = (TextView) this.findViewById(R.id.filename);
        mErrorView = (TextView) this.findViewById(R.id.error_long);
        mTrashButton = (android.widget.ImageView) this.findViewById(R.id.trash_button);

        mLongStatusView = (TextView) this.findViewById(R.id.status_long);
        mShortStatusView = (TextView) this.findViewById(R.id.status_short);
        mProgressContainerView = (ViewGroup) this.findViewById(R.id.progress_container);
        mUploadProcessControlView = (UploadProcessControlView) this.findViewById(R.id.upload_progress);
        mDownloadProcessControlView = (DownloadProcessControlView) this.findViewById(R.id.download_progress);
        mDurationView = (TextView) this.findViewById(R.id.time);
        mDeadIndicatorView = this.findViewById(R.id.dead_indicator_view);

        // The favorite icon itself is set later in setFavorite. Here the tap is only routed to
        // favoriteAction.
        if (this.mFavButton != null) {
            this.mFavButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseTrackView.this.favoriteAction();
                }
            });
        }


        if (this.mTrashButton != null) {
            this.mTrashButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseTrackView.this.trashAction();
                }
            });
        }

        // Both progress rings share one progress color and one border color, so upload and
        // download look the same.
        int progressColor = ContextCompat.getColor(getContext(), R.color.colorTinniBlue);
        int borderColor = ContextCompat.getColor(getContext(), R.color.colorTinniGray);

        if (this.mUploadProcessControlView != null) {
            this.mUploadProcessControlView.setProgressColor(progressColor);
            this.mUploadProcessControlView.setProgressRingColor(borderColor);
            this.mUploadProcessControlView.setProgressStrokeColor(4.0, 1.0);
            // The delegate's start and cancel callbacks map to processStartUploadAction and
            // processCancelUploadAction. Which of the two the user can trigger depends on the
            // state updateUI assigns.
            this.mUploadProcessControlView.setDelegate(new UploadProcessControlView.UploadProcessControlDelegate() {
                @Override
                public void uploadProcessControlStartAction(UploadProcessControlView owner) {
                    processStartUploadAction();
                }

                @Override
                public void uploadProcessControlCancelAction(UploadProcessControlView owner) {
                    processCancelUploadAction();
                }
            });
        }

        if (this.mDownloadProcessControlView != null) {
            this.mDownloadProcessControlView.setProgressColor(progressColor);
            this.mDownloadProcessControlView.setProgressRingColor(borderColor);
            this.mDownloadProcessControlView.setProgressStrokeColor(4.0, 1.0);
            // This is the download counterpart of the upload delegate, routed to
            // processStartDownloadAction and processCancelDownloadAction.
            this.mDownloadProcessControlView.setDelegate(new DownloadProcessControlView.DownloadProcessControlDelegate() {
                @Override
                public void downloadProcessControlStartAction(DownloadProcessControlView owner) {
                    processStartDownloadAction();
                }

                @Override
                public void downloadProcessControlCancelAction(DownloadProcessControlView owner) {
                    processCancelDownloadAction();
                }
            });
        }

        // init runs a second time here with the view's own context. The application reference is
        // reassigned and a new event controller replaces the one made in the constructor.
        init(getContext());
    }

    /**
     * Casts the application context to MyApplication. A context whose application is a different
     * type would fail here with a ClassCastException.
     */
    private void init(Context context) {
        myApplication = (MyApplication) context.getApplicationContext();
        initEventController();
    }

    public void setListener(MediaHandler listener) {
        mListener = listener;
    }

    public MediaHandler getListener() {
        return mListener;
    }

    /**
     * Tags the row with the list it is shown in. updateUI highlights the row only when the
     * player's source equals playlistSource and its parameters equal param. Two null parameters
     * count as equal.
     */
    public void setPlaylistSource(int playlistSource, String param) {
        mPlaylistSource = playlistSource;
        mParam = param;
    }

    public void setModel(MusicLibraryBaseItemViewModel track) {
        mModel = track;
    }

    public MusicLibraryBaseItemViewModel getModel() {
        return mModel;
    }

    /**
     * This and the next two accessors dereference mModel directly, so they need setModel to have
     * been called with a non-null model.
     */
    public MusicTrack getTrack() {
        return mModel.getTrack();
    }

    public MusicTrack getLocalTrack() {
        return mModel.getLocalTrack();
    }

    public MusicConversionInfo getConversionInfo() {
        return mModel.getConversionInfo();
    }

    /**
     * Returns null only when no application reference is set. The event handlers pass the result
     * to isSender, so events are compared against the converter the data manager currently holds.
     */
    public MusicConverter getMusicConverter() {
        if(myApplication != null)
            return myApplication.getDataManager().getMusicConverter();
        else
            return null;
    }

    public MusicDownloader getDownloader() {
        if(myApplication != null)
            return myApplication.getDataManager().getMusicDownloader();
        else
            return null;

    }

    /**
     * Maps an error code to display text. A code found in the mapping uses its text, and any other
     * code falls back to defaultText. In the chosen text, every %%ERR%% placeholder is replaced by
     * the code, with the letters matched case-insensitively because of the inline (?i) flag. For
     * example, code "x" is not in the mapping, and a default of "Failed (%%ERR%%)" gives "Failed
     * (x)". The raw code is returned only when both texts are null.
     */
    private String getErrorText(String errorCode, Map<String, String> mapping, String defaultText) {
        String text = null;
        // A null code skips the lookup, so the result comes from defaultText with the placeholder
        // replaced by an empty string.
        if (errorCode != null) {
            text = mapping.get(errorCode);
        }
        String errorText = text != null ? text : defaultText;
        if (errorText != null) {
            String replaceCode = errorCode != null ? errorCode : "";
            return errorText.replaceAll("%%(?i)ERR%%", replaceCode);
        }
        // Without any text the raw error code is shown
        return errorCode;
    }

    /**
     * Rebuilds the whole row from the current model and services. Nothing is drawn when the model
     * is null, and everything below also requires a non-null track. The updateLabels argument is
     * not read.
     */
    public void updateUI(boolean updateLabels) {

        if (mModel != null) {
            MusicTrack track = getTrack();

            // Fetched without a null check on the data manager, so the application has to have one
            // whenever the row is refreshed.
            MusicLibrary musicLibrary = myApplication.getDataManager().getMusicLibrary();

            // ------- Status laden ----------

            MusicDownloader downloader = getDownloader();
            MusicDownloadInfo downloadInfo = null;
            MusicConversionInfo conversionInfo = getConversionInfo();

            if (track != null) {
                boolean dead = track.isDead();

                if (downloader != null) {
                    downloadInfo = downloader.getDownloadInfoForIdentifier(track.getRemoteIdentifier());
                }

                // Without a music library the row is shown as not a favorite, rather than failing.
                boolean favorite = musicLibrary != null ? musicLibrary.isFavorite(track.getRemoteIdentifier()) : false;

                boolean downloadable = track.isDownloadable();
                boolean convertable = track.isConvertable();

                //Show error on first position if necessary
                boolean showErrorText = false;
                String longText = null,
                        shortText = null,
                        errorText = null;

                // Download errors take priority over upload errors. Only when the download info
                // carries no error code does the code look for a conversion error or a stored
                // upload error.
                if (downloadInfo != null && downloadInfo.getErrorCode() != null) {
                    Map<String, String> mapping = new HashMap<>();
                    mapping.put("download_error:app_not_active", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_APP_NOT_ACTIVE));
                    mapping.put("download_error:unkown", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_DOWNLOAD_UNKNOWN));
                    mapping.put("download_error:checksum", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_DOWNLOAD_CORRUPT));
                    mapping.put("download_error:no_connection", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_NO_CONNECTION));
                    mapping.put("download_error:error_ssl_cert", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_CONNECTION_PROBLEM));
                    // Keys must match the whole error code exactly. A code not listed here gets
                    // the generic unexpected-error text, with the code substituted for the
                    // placeholder.
                    errorText = getErrorText(downloadInfo.getErrorCode(), mapping, LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_UNEXPECTED2));
                    showErrorText = true;
                } else {
                    String uploadError = null;
                    // A conversion error in the model wins. A track that has never received a
                    // remote identifier falls back to the error stored for its local identifier.
                    if (conversionInfo != null && conversionInfo.getErrorCode() != null) {
                        uploadError = conversionInfo.getErrorCode();
                    } else if (track.getRemoteIdentifier() == null) {
                        uploadError = musicLibrary.getErrorStorage().getErrorCodeForLocalIdentifier(track.getLocalIdentifier());
                    }
                    if (uploadError != null) {
                        Map<String, String> mapping = new HashMap<>();
                        mapping.put("error_no_connection", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_NO_CONNECTION));
                        mapping.put("error_with_ssl_certificate", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_CONNECTION_PROBLEM));
                        mapping.put("upload:app_not_active", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_APP_NOT_ACTIVE));
                        mapping.put("upload:local_transfer", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_UPLOAD_LOCAL_TRANSFER));
                        mapping.put("upload:hashing", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_UPLOAD_HASH));
                        // The three conversion keys and the too-many-errors key begin with a colon
                        // and are looked up as literal strings. A code with a different prefix,
                        // such as "upload:file_too_small", does not match them and gets the
                        // generic text.
                        mapping.put(":file_too_small", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_CONVERSION_FILE_TOO_SMALL));
                        mapping.put(":sample_rate_too_low", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_CONVERSION_SAMPLE_RATE_TOO_LOW));
                        mapping.put(":invalid_sound_file", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_CONVERSION_INVALID_SOUND_FILE));
                        mapping.put(":too_many_errors", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_CONVERSION_TOO_MANY_ERRORS));
                        mapping.put("forbidden:upload_not_allowed", LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_UPLOAD_NOT_ALLOWED));
                        errorText = getErrorText(uploadError, mapping, LanguageUtils.getLocalizedString(getContext(), R.string.ERROR_UNEXPECTED2));
                        showErrorText = true;
                    }
                }

                // States

                MusicDownloader.State downloadState = MusicDownloader.State.NONE;
                if (downloadInfo != null) {
                    downloadState = downloadInfo.getState();
                }

                TransactionProcessControl.TransactionProcessState downloadControlState = TransactionProcessControl.TransactionProcessState.UNAVAILABLE;
                TransactionProcessControl.TransactionProcessState uploadControlState = TransactionProcessControl.TransactionProcessState.UNAVAILABLE;
                boolean hideDownloadControl;
                boolean hideUploadControl;
                boolean trashAvailable = false;
                // A dead track starts with no action available. This also selects the dimmed
                // colors further down unless the row is the one currently playing.
                boolean noActionAvailable = dead;

                // A track counts as local only when it can be neither downloaded nor converted and
                // no download is pending. For example, a non-downloadable track with a PENDING
                // download still shows the download ring so the download can be cancelled.
                if (!downloadable && !convertable && downloadState != MusicDownloader.State.PENDING) {
                    // Lokale Datei

                    hideDownloadControl = true;
                    hideUploadControl = false;

                    MusicConverter.MusicConversionState conversionState = MusicConverter.MusicConversionState.NONE;
                    if (conversionInfo != null) {
                        conversionState = conversionInfo.getConversionState();
                    }

                    // Each conversion state chooses the upload ring's mode and the status texts.
                    // The pending, active and remote-active states also force showErrorText off,
                    // so running work hides an earlier error message.
                    switch (conversionState) {
                        case NONE:
                            uploadControlState = TransactionProcessControl.TransactionProcessState.AVAILABLE;
                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_UPLOAD_READY);
                            break;

                        case UPLOAD_PENDING:
                            uploadControlState = TransactionProcessControl.TransactionProcessState.BUSY_CANCEL;

                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_UPLOAD_PENDING);
                            shortText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_SHORT_UPLOAD_PENDING);
                            showErrorText = false;
                            break;

                        case UPLOAD_ACTIVE: {
                            uploadControlState = TransactionProcessControl.TransactionProcessState.PROGRESS_CANCEL;

                            // The ring receives the current fraction right away. Later progress
                            // events update it without a full redraw.
                            if (mUploadProcessControlView != null) {
                                mUploadProcessControlView.setProgress(conversionInfo.getUploadProgress());
                            }

                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_UPLOAD_ACTIVE);
                            shortText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_SHORT_UPLOAD_ACTIVE);
                            showErrorText = false;

                            break;
                        }

                        // The ring is offered again so the upload can be retried. No status text
                        // is set, which leaves whatever error text was found above as the only
                        // message.
                        case UPLOAD_ERROR:
                            uploadControlState = TransactionProcessControl.TransactionProcessState.AVAILABLE;
                            break;

                        // This is the one state that makes trashAvailable true, and it also hides
                        // the upload ring entirely.
                        case REMOTE_ERROR:
                            uploadControlState = TransactionProcessControl.TransactionProcessState.UNAVAILABLE;
                            hideUploadControl = true;
                            trashAvailable = true;
                            break;

                        case REMOTE_ACTIVE:
                            uploadControlState = TransactionProcessControl.TransactionProcessState.BUSY;
                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_REMOTE_ACTIVE);
                            shortText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_SHORT_REMOTE_ACTIVE);
                            showErrorText = false;
                            break;

                        // Both states hide the upload ring and mark the row as having no action,
                        // so the title and other labels use the dimmed color.
                        case REMOTE_SUCCESS:
                        case REMOTE_NOT_CONVERTED: {
                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_UNAVAILABLE_TARIFF);
                            shortText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_SHORT_UNAVAILABLE_TARIFF);
                            hideUploadControl = true;
                            noActionAvailable = true;
                            break;
                        }
                    }
                } else {
                    // Online

                    hideDownloadControl = false;
                    hideUploadControl = true;

                    // Online tracks use the download ring. The upload ring stays hidden whatever
                    // the conversion state is.
                    switch (downloadState) {
                        case NONE:
                            downloadControlState = TransactionProcessControl.TransactionProcessState.AVAILABLE;
                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_DOWNLOAD_READY);
                            break;

                        case PENDING: {
                            downloadControlState = TransactionProcessControl.TransactionProcessState.BUSY_CANCEL;

                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_DOWNLOAD_PENDING);
                            shortText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_SHORT_DOWNLOAD_PENDING);
                            showErrorText = false;

                            break;
                        }

                        case ACTIVE: {
                            downloadControlState = TransactionProcessControl.TransactionProcessState.PROGRESS_CANCEL;

                            if (mDownloadProcessControlView != null) {
                                mDownloadProcessControlView.setProgress(downloadInfo.getProgress());
                            }

                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_DOWNLOAD_ACTIVE);
                            shortText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_SHORT_DOWNLOAD_ACTIVE);
                            showErrorText = false;

                            break;
                        }

                        // A cached download shows the ring as DONE with the done text, and no
                        // short status.
                        case CACHE:
                            downloadControlState = TransactionProcessControl.TransactionProcessState.DONE;
                            longText = LanguageUtils.getLocalizedString(getContext(),R.string.SONG_STATUS_LONG_DOWNLOAD_DONE);
                            break;

                        // The ring is offered again for a retry. The error text found from the
                        // download info is left to explain the failure.
                        case ERROR:
                            downloadControlState = TransactionProcessControl.TransactionProcessState.AVAILABLE;
                            break;
                    }
                }

                // trashAvailable is only set in the local branch, and that branch already requires
                // convertable to be false. In practice the trash button appears exactly for local
                // tracks with a remote conversion error.
                boolean showTrashButton = trashAvailable && !convertable;

                // A dead track overrides everything above: trash and both rings are hidden, and
                // only the dead indicator explains the state.
                if (dead) {
                    showTrashButton = false;
                    hideDownloadControl = true;
                    hideUploadControl = true;
                }

                setFavorite(favorite);

                if (this.mTrashButton != null) {
                    this.mTrashButton.setVisibility(showTrashButton ? View.VISIBLE : View.GONE);
                }

                if (mDeadIndicatorView != null)
                    mDeadIndicatorView.setVisibility(dead ? View.VISIBLE : View.GONE);

                // The error view and the two status views are mutually exclusive: when
                // showErrorText is true only the error shows, otherwise both status views show,
                // even if their text is null.
                if(mErrorView != null ){
                    mErrorView.setVisibility(showErrorText ? VISIBLE : GONE);
                    mErrorView.setText(errorText);
                }

                if(mLongStatusView != null ){
                    mLongStatusView.setVisibility(!showErrorText ? VISIBLE : GONE);
                    mLongStatusView.setText(longText);
                }

                if(mShortStatusView != null) {
                    mShortStatusView.setVisibility(!showErrorText ? VISIBLE : GONE);
                    mShortStatusView.setText(shortText);
                }

                // The ring's state is applied even when the ring is hidden, so it is already
                // correct when a later refresh shows it.
                if(mDownloadProcessControlView != null){
                    mDownloadProcessControlView.setState(downloadControlState);
                    mDownloadProcessControlView.setVisibility(hideDownloadControl ? GONE : VISIBLE);
                }

                if(mUploadProcessControlView != null){
                    mUploadProcessControlView.setState(uploadControlState);
                    mUploadProcessControlView.setVisibility(hideUploadControl ? GONE : VISIBLE);
                }

                if(mDurationView != null){
                    long duration = 0;

                    if(track != null){
                        duration = track.getDuration();
                    }

                    // A zero or negative duration clears the label instead of showing a formatted
                    // zero.
                    if(duration > 0){
                        mDurationView.setText(FormatUtils.formatMillisMS(duration));
                    } else {
                        mDurationView.setText(null);
                    }
                }

                //****************************************
                //MARK: Textdarstellung
                //****************************************

                //Prüfen, ob aktiv abgespielt wird bzw. das Model das aktuell abgespielte ist

                MusicTrackUITools.fillTitleLabel(getContext(), mTitleView, mSubtitleView, mFilenameView, track);
                MusicTrackUITools.assignRatingLabel(getContext(), null, mRatingIndicator, track);

                // The player service may be null. In that case the track counts as not playing and
                // no highlight is applied.
                BaseMediaPlayerService<MusicTrack> player = myApplication.getMediaPlayerService();

                boolean isPlaying = player != null && player.isPlaying();
                MusicTrack model = player != null ? player.getCurrentSong() : null;

                //MARK: CHECK IF CURRENT SONG WAS PLAYED OVER A PLAYLIST
                boolean isPlayingOnPlaylistSource = player != null && player.getPlaylistSource() == mPlaylistSource;
                boolean isPlayingOnPlaylist = player != null && TextUtils.equals(player.getPlaylistParams(), mParam);

                // A row is highlighted only when playback is running, the player's source and
                // parameters match this row's list, and the current song has the same remote
                // identifier as the track. The same song shown in another list therefore stays
                // unhighlighted.
                boolean isCurrent = isPlaying && (isPlayingOnPlaylistSource && isPlayingOnPlaylist) && model != null && track != null && model.getRemoteIdentifier().equals(track.getRemoteIdentifier());

                //****************************************

                int titleColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListTitle);
                int filenameColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListTitle);
                int subtitleColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListAlbumCover);
                int durationColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListDuration);

                // The current-playback color takes precedence over the dimmed no-action color. A
                // playing track that has no available action is still shown as current.
                if (isCurrent) {
                    titleColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListCurrent);
                    subtitleColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListCurrent);
                    filenameColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListCurrent);
                    durationColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListCurrent);
                } else if(noActionAvailable){
                    titleColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListNoActionAvailable);
                    subtitleColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListNoActionAvailable);
                    filenameColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListNoActionAvailable);
                    durationColor = ContextCompat.getColor(getContext(), R.color.colorLibraryListNoActionAvailable);
                }

                //Setze die Farben
                if(mTitleView != null){
                    mTitleView.setTextColor(titleColor);
                }

                if(mFilenameView != null){
                    mFilenameView.setTextColor(filenameColor);
                }

                if(mSubtitleView != null){
                    mSubtitleView.setTextColor(subtitleColor);
                }

                if(mDurationView != null){
                    mDurationView.setTextColor(durationColor);
                }
            }

        }
    }

    //************************************************
    // Interaktion
    //************************************************

    private void setFavorite(boolean favorite) {
        // Only the icon changes. The favorite state itself lives in the music library, and a tap
        // merely asks the listener to change it.
        if (this.mFavButton != null) {
            if (favorite) {
                this.mFavButton.setImageResource(R.drawable.list_icon_favorites_active);
            } else {
                this.mFavButton.setImageResource(R.drawable.list_icon_favorites);
            }
        }
    }

    /**
     * This and the other action methods hand the model's track to the listener. The tap is
     * silently dropped when no listener is set.
     */
    protected void favoriteAction() {
        if (mListener != null) {
            mListener.favoriteAction(mModel.getTrack());
        }
    }

    protected void trashAction() {
        if (mListener != null) {
            mListener.trashAction(mModel.getTrack());
        }
    }

    protected void processStartUploadAction() {
        if (mListener != null) {
            mListener.startUploadAction(mModel.getTrack());
        }
    }

    protected void processCancelUploadAction() {
        if (mListener != null) {
            mListener.cancelUploadAction(mModel.getTrack());
        }
    }

    protected void processStartDownloadAction() {
        if (mListener != null) {
            mListener.startDownloadAction(mModel.getTrack());
        }
    }

    protected void processCancelDownloadAction() {
        if (mListener != null) {
            mListener.cancelDownloadAction(mModel.getTrack());
        }
    }


    //************************************************
    // UI Updates
    //************************************************
    public void onEvent(final BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event){
        // Any player state change can move the highlight between rows, so every row redraws
        // without checking which track is involved.
        boolean updateLabels = true;
        updateUI(updateLabels);
    }

    public void onEvent(final MusicLibrary.events.MusicLibraryDidChangeFavoriteEvent event) {
        MusicLibrary musicLibrary = myApplication.getDataManager().getMusicLibrary();

        // Events from any other library instance are ignored.
        if (event.isSender(musicLibrary)) {
            String identifier = event.identifier;
            MusicTrack track = getTrack();

            // Only the favorite icon is refreshed here, not the whole row. The comparison puts the
            // event's identifier first and handles a null track.
            if (identifier != null && identifier.equals(track != null ? track.getRemoteIdentifier() : null)) {
                setFavorite(musicLibrary.isFavorite(track.getRemoteIdentifier()));
            }
        }
    }

    public void onEvent(final MusicLibrary.events.MusicLibraryDidChangeTracksData event) {
        // Datensatz verändert
        if (event.isSender(myApplication.getDataManager().getMusicLibrary())) {
            Set<String> tracks = event.changedTracks;
            MusicTrack track = getTrack();

            // The event carries a set of remote identifiers. Only rows whose track appears in it
            // redraw.
            if (track != null && tracks.contains(track.getRemoteIdentifier())) {
                updateUI(true);
            }
        }
    }

    /**
     * Download state changes match the row by remote identifier and trigger a full redraw, which
     * switches the ring's mode and the status texts.
     */
    public void onEvent(final MusicDownloader.events.MusicDownloaderDidUpdateState event) {
        //Update DownloadState
        if (event.isSender(getDownloader())) {
            MusicDownloadInfo info = event.info;
            MusicTrack track = getTrack();
            if (track != null && info.getIdentifier().equals(track.getRemoteIdentifier())) {
                updateUI(true);
            }
        }
    }

    /**
     * Progress ticks only move the download ring. They skip updateUI, so the texts and the ring
     * state remain as the last full redraw set them.
     */
    public void onEvent(final MusicDownloader.events.MusicDownloaderDidDownloadProgress event) {
        //Update DownloadProgress
        if (event.isSender(getDownloader())) {
            MusicDownloadInfo info = event.info;
            MusicTrack track = getTrack();
            if (track != null && info.getIdentifier().equals(track.getRemoteIdentifier())) {
                double progress = info.getProgress();
                if (mDownloadProcessControlView != null) {
                    mDownloadProcessControlView.setProgress(progress);
                }
            }
        }
    }

    /**
     * After a download is removed the row redraws. The downloader is asked for the download info
     * again there.
     */
    public void onEvent(final MusicDownloader.events.MusicDownloaderDidRemove event) {
        //Update RemoveState
        if (event.isSender(getDownloader())) {
            MusicDownloadInfo info = event.info;
            MusicTrack track = getTrack();
            if (track != null && info.getIdentifier().equals(track.getRemoteIdentifier())) {
                updateUI(true);
            }
        }
    }

    //Upload Events

    public void onEvent(final MusicConverter.events.MusicConverterDidAdd event) {
        //Neue Upload Infomrationen übermittelt
        if (event.isSender(getMusicConverter())) {
            MusicConversionInfo conversionInfo = event.conversionInfo;
            MusicTrack track1 = conversionInfo.getMusicTrack();
            MusicTrack track2 = getLocalTrack();

            if (track1 != null && track2 != null) {
                String identifier1 = track1.getLocalIdentifier();
                String identifier2 = track2.getLocalIdentifier();

                if (identifier1 != null && identifier1.equals(identifier2)) {
                    mModel.setConversionInfo(conversionInfo);
                    updateUI(true);
                }
            }
        }
    }

    /**
     * Conversion info is compared by reference, so only the exact object held by the model
     * triggers the redraw. An equal but separate object does not.
     */
    public void onEvent(final MusicConverter.events.MusicConverterDidUpdateState event) {
        //Update Request
        if (event.isSender(getMusicConverter())) {
            MusicConversionInfo requestConversionInfo = event.conversionInfo;
            MusicConversionInfo conversionInfo = getConversionInfo();

            if (requestConversionInfo == conversionInfo) {
                updateUI(true);
            }
        }
    }

    /**
     * Upload ticks only move the upload ring. The state and texts come from the last full redraw.
     */
    public void onEvent(final MusicConverter.events.MusicConverterDidUploadProgress event) {
        //Update Upload state
        if (event.isSender(getMusicConverter())) {
            MusicConversionInfo requestConversionInfo = event.conversionInfo;
            MusicConversionInfo conversionInfo = getConversionInfo();

            if (requestConversionInfo == conversionInfo) {
                double progress = requestConversionInfo.getUploadProgress();
                if (mUploadProcessControlView != null) {
                    mUploadProcessControlView.setProgress(progress);
                }
            }
        }
    }

    /**
     * Clearing the model's info before the redraw makes a local track fall back to the NONE
     * conversion state, which shows the upload ring as available again.
     */
    public void onEvent(final MusicConverter.events.MusicConverterDidRemove event) {
        //Update RemoveState
        if (event.isSender(getMusicConverter())) {
            MusicConversionInfo requestConversionInfo = event.conversionInfo;
            MusicConversionInfo conversionInfo = getConversionInfo();

            if (requestConversionInfo == conversionInfo) {
                mModel.setConversionInfo(null);
                updateUI(true);
            }
        }
    }

    // Event Handling
    private EventUtils.EventController mEventController = null;

    /**
     * The controller is created with this view as its subscriber and is exposed through
     * getEventController.
     */
    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    /**
     * Registration callbacks from the event system are accepted but not acted upon.
     */
    @Override
    public void onRegister(EventUtils.EventSubscriber eventSubscriber) {

    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber eventSubscriber) {

    }
}
