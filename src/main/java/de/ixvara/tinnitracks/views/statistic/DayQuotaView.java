/*
 * Draws a daily listening-quota ring from stacked arc drawables and shows one of five overlay
 * panels in its centre, all driven by the statistics manager taken from the hosting MyActivity.
 * While the view is attached, EventUtils delivers session, quota and media-player events to the
 * onEvent handlers. The handlers update shared fields: the persistent, transient and goal seconds,
 * playbackState, hasHearingSession and the two warning flags. updateProgressViewAnimated then
 * redraws the arcs, updateOverlayTextsAnimated refills the texts and calculateOverlayTypeToShow
 * picks the visible overlay. Two ScheduledAction timers run on top of this: one rotates the
 * overlays and the other blinks the transient arcs while a session is paused. onCreate must run
 * first, normally through onFinishInflate, because every other method reads the drawables and
 * mStatisticsManager it creates.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrirel.drawable.ArcDrawable;
import com.lorrirel.drawable.PointDrawable;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.MeasureUtils;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.services.playtimestats.HearingSession;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;

import java.util.HashMap;
import java.util.Map;

public class DayQuotaView extends RelativeLayout {
    /**
     * Passed as the animated flag by the two media-player event handlers; the statistics event
     * handlers pass true directly.
     */
    private static final boolean ANIMATIONS_ENABLED = true;

    /**
     * Each overlay kind maps to one container view in overlayViewForType and to one flip delay in
     * flipTimerDelayForOverlayType.
     */
    public enum DayQuotaViewOverlayType {
        TEXT1,
        TEXT2,
        DONE,
        TRANSIENT_WARNING,
        TRACK_QUALITY_WARNING
    }

    /**
     * Notified when the user taps the view while a track is loaded; installed with setDelegate and
     * called from tapGestureDetected.
     */
    interface DayQuotaViewDelegate {
        abstract void dayQuotaViewPlaybackAction(DayQuotaView view);
    }

    private static final double kDayQuotaViewGoalMinutes = 90;

    /**
     * 90 * 60 = 5400 seconds; this is the denominator for every arc fraction and the threshold for
     * the DONE overlay and for hiding the bad-track marker.
     */
    private static final double kDayQuotaViewGoalSeconds = kDayQuotaViewGoalMinutes * 60;

    private static final int kDayQuotaViewTransientWarningDurationMillis = -1;

    private static final int kDayQuotaViewTrackQualityWarningDurationMillis = -1;

    /**
     * Time each text overlay stays visible before flipTimerAction switches it: TEXT1 5 s, TEXT2 3
     * s and DONE 1.5 s.
     */
    private static final int kDayQuotaViewText1DurationMillis = 5000;

    private static final int kDayQuotaViewText2DurationMillis = 3000;

    private static final int kDayQuotaViewDoneDurationMillis = 1500;

    /**
     * The blink interval starts at 400 ms and is multiplied by 0.96 on every tick, with a floor of
     * 100 ms. Ticks run 400, 384, 368.64 ms and so on; 400 * 0.96^34 is about 99.8, so the floor
     * is reached after 34 ticks, roughly 7.5 seconds into the pause.
     */
    private static final int kDayQuotaViewPausedSessionBlinkIntervalStartMillis = 400;

    private static final int kDayQuotaViewPausedBlinkIntervalMinimalInMillis = 100;

    private static final float kDayQuotaViewPausedSessionBlinkIntervalSpeedUp = 0.96f;

    /**
     * These field initializers run after the super constructor, so getContext() already returns
     * the context and the colours resolve once per instance.
     */
    private final int mOuterCircleColorNormal = ContextCompat
            .getColor(getContext(), R.color.outerCircleColorNormal);

    private final int mOuterCircleColorEmpty = ContextCompat
            .getColor(getContext(), R.color.outerCircleColorEmpty);

    private final int mColorTransientProgress = ContextCompat
            .getColor(getContext(), R.color.outerCircleColorTransient);

    private final int mColorTransientProgressGoal = ContextCompat
            .getColor(getContext(), R.color.outerCircleColorTransientGoal);

    private final int mColorTransientProgressBlink = ContextCompat
            .getColor(getContext(), R.color.outerCircleColorBlink);

    private final int mColorBadTrack = ContextCompat
            .getColor(getContext(), R.color.colorBadTrack);

    /**
     * An ARGB value with zero alpha, so the inner disc is transparent until setInnerCircleColor
     * changes it.
     */
    private static final int mInnerCircleColor = 0x00000000;

    /**
     * Scale given to the inner point drawable, keeping the disc inside the ring.
     */
    private static final float mInnerCircleScale = 0.85f;

    /**
     * Stroke width shared by every arc layer, converted from 17 units by MeasureUtils.getPixel.
     */
    private final int mBorderWeightInPX = (int) MeasureUtils.getPixel(17, getContext());

    /**
     * Overlay padding is 1.2 times the stroke so that overlay content sits inside the ring; with a
     * 51 px stroke the padding is (int) 61.2 = 61 px.
     */
    private final int mOverlayPadding = (int) (mBorderWeightInPX * 1.2f);

    /**
     * Each overlay container holds at most one child, supplied through the public setters; an
     * empty container makes calculateOverlayTypeToShow skip that overlay type.
     */
    private RelativeLayout doneOverlayView;

    private RelativeLayout transientWarningOverlayView;

    private RelativeLayout trackQualityWarningOverlayView;

    private OverlayTextLayout text1OverlayView;

    private OverlayTextLayout text2OverlayView;

    private ImageView playbackImageView;

    /**
     * Stays null until resetState runs; playbackImage and the blinker check treat null as "not
     * playing".
     */
    private BaseMediaPlayerService.PlaybackState playbackState;

    /**
     * Set in onCreate and null before it runs, which is why onAttachedToWindow and most event
     * handlers test it.
     */
    private PlaytimeStatistics mStatisticsManager;

    /**
     * The ring layers; their drawing order is fixed by the LayerDrawable built in onCreate.
     */
    private ArcDrawable outerCircleEmptyView;

    private ArcDrawable outerCircleTransientView;

    private ArcDrawable persistenceProgressCircle;

    private ArcDrawable outerCircleColorTransientGoalView;

    private ArcDrawable mTransientGoalMarker;

    private ArcDrawable mBadTrackMarker;

    private PointDrawable innerCircleView;

    /**
     * Time values are in seconds as reported by the statistics manager.
     */
    private double persistentTime;

    private double transientTime;

    private double transientTimeGoal;

    /**
     * Updated together in showOverlayWithType; currentOverlayType chooses the flip delay.
     */
    private View currentOverlayView;

    private DayQuotaViewOverlayType currentOverlayType;

    /**
     * Set only through setCurrentMusicTrackIsBad; read when deciding whether to show the bad-track
     * marker.
     */
    private boolean currentMusicTrackIsBad;

    /**
     * Becomes true when a session starts or playback reaches PLAYING, and false only at the end of
     * a session; it gates the paused-session blinker.
     */
    private boolean hasHearingSession = false;

    /**
     * Flipped on every blinker update; the next timer tick passes the current value as
     * useBlinkColor, so consecutive ticks alternate colours.
     */
    private boolean transientBlinkVisible = false;

    /**
     * Milliseconds until the next blink tick; it shrinks on every tick.
     */
    private float pausedSessionBlinkerInterval;

    /**
     * At most one action of each kind is pending, because both setters cancel the previous action
     * before storing the new one.
     */
    private ScheduledAction flipTimer;

    private ScheduledAction pausedSessionBlinkerTimer;

    /**
     * Warning flags change only on transitions, each of which triggers one overlay recalculation.
     */
    private boolean transientWarningEnabled;

    private boolean trackQualityWarningEnabled;

    private DayQuotaViewDelegate delegate;

    /**
     * currentOverlayType starts as null and is set by the first showOverlayWithType call;
     * onAttachedToWindow tests it because switching on null would throw.
     */
    public DayQuotaView(Context context) {
        super(context);
        currentOverlayType = null;
    }

    public DayQuotaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentOverlayType = null;
    }

    public DayQuotaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        currentOverlayType = null;
    }

    /**
     * Only instances inflated from layout build themselves here; the constructors do not call
     * onCreate, so code that creates the view directly must call it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onCreate(getContext());
    }

    /**
     * Casts the context to MyActivity, so any other host context throws ClassCastException. Builds
     * the ring background, five overlay containers and the playback icon, then syncs everything
     * from the statistics manager through resetState(false).
     */
    public void onCreate(Context context) {
        mStatisticsManager = ((MyActivity) getContext()).getMyApplication().getStatisticsManager();
        //Inner circle view
        innerCircleView = new PointDrawable();
        innerCircleView.setColor(mInnerCircleColor);
        innerCircleView.setScale(mInnerCircleScale);

        //Empty Circle view
        outerCircleEmptyView = new ArcDrawable();
        outerCircleEmptyView.setColor(mOuterCircleColorEmpty);
        // The empty ring is drawn as a full circle and acts as the track behind the progress arcs.
        outerCircleEmptyView.setProgress(1);
        outerCircleEmptyView.setStrokeWeight(mBorderWeightInPX);

        //Persistence progress circle
        persistenceProgressCircle = new ArcDrawable();
        persistenceProgressCircle.setColor(mOuterCircleColorNormal);
        persistenceProgressCircle.setStrokeWeight(mBorderWeightInPX);

        //Transient Goal Progress circle
        outerCircleColorTransientGoalView = new ArcDrawable();
        outerCircleColorTransientGoalView.setColor(mColorTransientProgressGoal);
        outerCircleColorTransientGoalView.setStrokeWeight(mBorderWeightInPX);

        //Transient Progress circle
        outerCircleTransientView = new ArcDrawable();
        outerCircleTransientView.setColor(mColorTransientProgress);
        outerCircleTransientView.setStrokeWeight(mBorderWeightInPX);

        //Transient Goal Marker
        mTransientGoalMarker = new ArcDrawable();
        mTransientGoalMarker.setColor(mColorTransientProgress);
        mTransientGoalMarker.setStrokeWeight(mBorderWeightInPX);
        mTransientGoalMarker.setRotation(0);
        // Both markers are 0.005 of a circle, about 1.8 degrees; their rotation is set later in
        // updateProgressViewAnimated.
        mTransientGoalMarker.setProgress(0.005f);

        //Bad Track Marker
        mBadTrackMarker = new ArcDrawable();
        mBadTrackMarker.setColor(mColorBadTrack);
        mBadTrackMarker.setStrokeWeight(mBorderWeightInPX);
        mBadTrackMarker.setRotation(0);
        mBadTrackMarker.setProgress(0.005f);

        //Construct main background
        LayerDrawable mDayQuotaBackground = new LayerDrawable(
                new Drawable[]{innerCircleView, outerCircleEmptyView, persistenceProgressCircle,
                        outerCircleColorTransientGoalView, outerCircleTransientView,
                        mTransientGoalMarker, mBadTrackMarker});
        // LayerDrawable paints later entries on top, so the markers cover the transient arcs,
        // which cover the persistent arc, which covers the empty ring.
        setBackground(mDayQuotaBackground);

        //Construct overlays
        ViewGroup.LayoutParams fillLayoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        text1OverlayView = new OverlayTextLayout(context);
        text1OverlayView.setLayoutParams(fillLayoutParams);
        text1OverlayView.setVisibility(View.GONE);

        text2OverlayView = new OverlayTextLayout(context);
        text2OverlayView.setLayoutParams(fillLayoutParams);
        text2OverlayView.setVisibility(View.GONE);

        doneOverlayView = new RelativeLayout(context);
        doneOverlayView.setLayoutParams(fillLayoutParams);
        doneOverlayView.setVisibility(View.GONE);

        transientWarningOverlayView = new RelativeLayout(context);
        transientWarningOverlayView.setLayoutParams(fillLayoutParams);
        transientWarningOverlayView.setVisibility(View.GONE);

        trackQualityWarningOverlayView = new RelativeLayout(context);
        trackQualityWarningOverlayView.setLayoutParams(fillLayoutParams);
        trackQualityWarningOverlayView.setVisibility(View.GONE);

        // All five overlays are stacked at full size in one padded container; showOverlayWithType
        // keeps only one of them VISIBLE.
        RelativeLayout overlayContainerView = new RelativeLayout(context);
        overlayContainerView
                .setPadding(mOverlayPadding, mOverlayPadding, mOverlayPadding, mOverlayPadding);
        overlayContainerView.setLayoutParams(fillLayoutParams);
        overlayContainerView.addView(text1OverlayView);
        overlayContainerView.addView(text2OverlayView);
        overlayContainerView.addView(doneOverlayView);
        overlayContainerView.addView(transientWarningOverlayView);
        overlayContainerView.addView(trackQualityWarningOverlayView);
        addView(overlayContainerView);

        // The playback icon is a 12-unit square, centred horizontally and 11 units above the
        // bottom edge.
        int playbackViewSize = (int) MeasureUtils.getPixel(12, context);
        playbackImageView = new ImageView(context);
        RelativeLayout.LayoutParams playbackImageViewParams =
                new RelativeLayout.LayoutParams(playbackViewSize, playbackViewSize);
        playbackImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        playbackImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playbackImageViewParams.bottomMargin =
                (int) MeasureUtils.getPixel(11, getContext());
        playbackImageView.setLayoutParams(playbackImageViewParams);
        addView(playbackImageView);
        resetState(false);
    }

    /**
     * Rebuilds the whole state from the statistics manager and player, treating a missing player
     * as STOPPED with no track. The track goes first so the quality-warning flag is set before
     * overlays are chosen. The session handler then sets hasHearingSession and the times, and the
     * playback state follows. The warning checks run last, once playbackState is known.
     */
    public void resetState(boolean animated) {
        BaseMediaPlayerService<MusicTrack> musicPlayer =
                mStatisticsManager.getMusicPlayer();
        setCurrentMusicTrack(musicPlayer != null ? musicPlayer.getCurrentSong() : null, false);
        if (mStatisticsManager.getHearingSession() != null) {
            handleStartOfCurrentPlaybackSessionAnimated(animated);
        } else {
            handleEndOfCurrentPlaybackSessionAnimated(animated);
        }
        setPlaybackState(
                musicPlayer != null ? musicPlayer.getPlaybackState()
                        : BaseMediaPlayerService.PlaybackState.STOPPED, false);
        maybeEnableTransientWarningAnimated(animated);
        maybeDisableTransientWarningAnimated(animated);
        updateUIAnimated(animated);
        updateWithStatisticsManagerAnimated(animated);
    }

    /**
     * Same effect as resetState; provided as a public entry point for full refreshes.
     */
    public void updateState(boolean animated) {
        resetState(animated);
    }

    public void setDelegate(DayQuotaViewDelegate delegate) {
        this.delegate = delegate;
    }

    public OverlayTextLayout getText1OverlayView() {
        return text1OverlayView;
    }

    public OverlayTextLayout getText2OverlayView() {
        return text2OverlayView;
    }

    /**
     * Overrides the colour of the full-circle background ring.
     */
    public void setOuterCircleColorEmpty(int color) {
        outerCircleEmptyView
                .setColor(color);
    }

    public void setInnerCircleColor(int color) {
        innerCircleView.setColor(color);
    }

    /**
     * Registers the onEvent handlers. Once an overlay has been chosen, it restarts the timers that
     * detaching cancelled.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventUtils.register(this);
        if (mStatisticsManager != null && currentOverlayType != null) {
            updateFlipTimer();
            updatePausedSessionBlinkerTimer();
        }
    }

    /**
     * Unregisters and cancels both pending actions, so no callbacks touch the view while it is
     * detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventUtils.unregister(this);
        setFlipTimer(null);
        setPausedSessionBlinkerTimer(null);
    }

    /* -------------------------
     * | Query State
     * ------------------------- */

    private boolean runningRelevantSession() {
        // True only when a session exists and reports itself relevant.
        HearingSession hearingSession = mStatisticsManager.getHearingSession();
        return hearingSession != null && hearingSession.isRelevant();
    }

    /**
     * A transient session exists but is not yet relevant; this drives the transient arcs, the
     * TEXT2 overlay and the transient warning.
     */
    private boolean runningTransientSession() {
        HearingSession hearingSession = mStatisticsManager.getHearingSession();
        return hearingSession != null && !hearingSession.isRelevant();
    }

    /**
     * A track counts as bad only when the whole chain remote song, converted track and rating
     * exists and the rating fails isTherapyMusicQuality; a null track or any missing link counts
     * as not bad.
     */
    private void setCurrentMusicTrack(MusicTrack track, boolean animated) {
        boolean trackIsBad = false;
        if (track != null) {
            APIUploadedTrack remoteSong = track.getRemoteSong();
            APIConvertedTrack convertedTrack =
                    remoteSong != null ? remoteSong.getConvertedTrack() : null;
            if (convertedTrack != null) {
                if (convertedTrack.hasAnalysisResultRating()) {
                    trackIsBad = !PlaytimeStatistics.isTherapyMusicQuality(
                            convertedTrack.getAnalysisResultRating());
                }
            }
        }
        setCurrentMusicTrackIsBad(trackIsBad, animated);
    }

    /**
     * Decides whether the playback icon and the tap listener are shown.
     */
    private boolean hasCurrentTrack() {
        BaseMediaPlayerService<MusicTrack> musicPlayer =
                mStatisticsManager.getMusicPlayer();
        return musicPlayer != null && musicPlayer.getCurrentSong() != null;
    }

    /* -------------------------
     * | Manage overlays
     * ------------------------- */

    private void updateVisibleOverlayView() {
        // Recomputes the overlay from the current priorities without forcing TEXT1 and without
        // animation.
        updateVisibleOverlayViewForceText(false, false);
    }

    /**
     * Each overlay setter replaces the container's content and then re-chooses the overlay; the
     * text setters also refill the texts first.
     */
    public void setDoneOverlayView(View view) {
        setupOverlayView(doneOverlayView, view);
        updateVisibleOverlayView();
    }

    public void setTrackQualityWarningOverlayView(View view) {
        setupOverlayView(trackQualityWarningOverlayView, view);
        updateVisibleOverlayView();
    }

    public void setTransientWarningOverlayView(View view) {
        setupOverlayView(transientWarningOverlayView, view);
        updateVisibleOverlayView();
    }

    public void setText1OverlayView(OverlayTextLayout view) {
        setupOverlayView(text1OverlayView, view);
        updateOverlayTexts();
        updateVisibleOverlayView();
    }

    public void setText2OverlayView(OverlayTextLayout view) {
        setupOverlayView(text2OverlayView, view);
        updateOverlayTexts();
        updateVisibleOverlayView();
    }

    /**
     * Only stores the reference and refreshes it; the new view is not added to this layout, and
     * the icon built in onCreate stays in the hierarchy.
     */
    public void setPlaybackImageView(ImageView imageView) {
        playbackImageView = imageView;
        updateUIAnimated(false);
    }

    /**
     * Keeps the one-child invariant by removing the child at index 0. The source is detached from
     * its old parent first, because Android throws IllegalStateException when adding a view that
     * already has a parent. A null source leaves the container empty, which disables that overlay
     * type.
     */
    private void setupOverlayView(ViewGroup target,
                                  View source) {
        View existingSubView = target.getChildAt(0);
        if (existingSubView != null) {
            target.removeView(existingSubView);
        }
        if (source != null) {
            ViewGroup oldParent = (ViewGroup) source.getParent();
            if (oldParent != null) {
                oldParent.removeView(source);
            }
            target.addView(source);
        }
    }

    /* -------------------------
     * | Update state & UI
     * ------------------------- */

    // Update state helpers

    private void setCurrentMusicTrackIsBad(boolean trackIsBad, boolean animated) {
        // Toggling the quality warning re-chooses the overlay; the UI refresh moves or hides the
        // bad-track marker.
        currentMusicTrackIsBad = trackIsBad;
        if (trackIsBad) {
            enableTrackQualityWarningAnimated(animated);
        } else {
            disableTrackQualityWarningAnimated(animated);
        }
        updateUIAnimated(animated);
    }

    private void setPlaybackState(BaseMediaPlayerService.PlaybackState state,
                                  boolean animated) {
        // PLAYING marks a hearing session and clears any transient warning. Every other state may
        // raise the warning if a transient session exists. The blinker, overlay and UI are then
        // recomputed against the new state.
        playbackState = state;
        if (state == BaseMediaPlayerService.PlaybackState.PLAYING) {
            hasHearingSession = true;
            disableTransientWarningAnimated(animated);
        } else {
            maybeEnableTransientWarningAnimated(animated);
        }
        updatePausedSessionBlinkerTimer();
        updateVisibleOverlayViewAnimated(animated);
        updateUIAnimated(animated);
    }

    private void handleStartOfCurrentPlaybackSessionAnimated(boolean animated) {
        // The flag is set before the blinker update so the blinker can start if playback is not
        // PLAYING.
        hasHearingSession = true;
        updateWithStatisticsManagerAnimated(animated);
        updatePausedSessionBlinkerTimer();
        updateVisibleOverlayViewAnimated(animated);
    }

    private void handleEndOfCurrentPlaybackSessionAnimated(boolean animated) {
        // Zeroing the transient time hides the transient progress; clearing the flag makes the
        // blinker stop and restore normal colours.
        hasHearingSession = false;
        setTransientTime(0, animated);
        disableTransientWarningAnimated(animated);
        updatePausedSessionBlinkerTimer();
        updateVisibleOverlayViewAnimated(animated);
    }

    private void updateWithStatisticsManagerAnimated(boolean animated) {
        // Pulls the persistent, transient and transient-goal quotas in seconds and redraws them.
        // While playing, it drops the transient warning once the session is no longer transient.
        double transientDayQuota =
                mStatisticsManager.getDayQuotaInSecondsTransient();
        setPersistentTime(
                mStatisticsManager.getDayQuotaInSecondsPersistent(), transientDayQuota,
                mStatisticsManager.getDayQuotaInSecondsTransientGoal(), animated);
        if (playbackState == BaseMediaPlayerService.PlaybackState.PLAYING) {
            maybeDisableTransientWarningAnimated(animated);
        }
        updateUIAnimated(animated);
    }

    // Overlay handling

    private void updateVisibleOverlayViewAnimated(boolean animated) {
        // Animated variant of updateVisibleOverlayView.
        updateVisibleOverlayViewForceText(false, animated);
    }

    /**
     * forceText shows TEXT1 regardless of priorities. Every call re-arms the flip timer, so any
     * state change restarts the countdown for the overlay now shown.
     */
    private void updateVisibleOverlayViewForceText(boolean forceText, boolean animated) {
        DayQuotaViewOverlayType type = DayQuotaViewOverlayType.TEXT1;
        if (!forceText) {
            type = calculateOverlayTypeToShow();
        }
        showOverlayWithType(type, animated);
        updateFlipTimer();
    }

    /**
     * The warning is raised only for a transient session that is not playing. The
     * !transientWarningEnabled guard makes repeated calls cause no further overlay or blinker
     * work.
     */
    private void maybeEnableTransientWarningAnimated(boolean animated) {
        if (runningTransientSession() &&
                playbackState != BaseMediaPlayerService.PlaybackState.PLAYING &&
                !transientWarningEnabled) {
            transientWarningEnabled = true;
            updateVisibleOverlayViewForceText(false, animated);
            updatePausedSessionBlinkerTimer();
        }
    }

    /**
     * Public so that callers can drop the warning once the session has stopped being transient.
     */
    public void maybeDisableTransientWarningAnimated(boolean animated) {
        if (!runningTransientSession()) {
            disableTransientWarningAnimated(animated);
        }
    }

    /**
     * Only acts on a true-to-false transition, so it is cheap to call from the playing and
     * session-end paths.
     */
    private void disableTransientWarningAnimated(boolean animated) {
        if (transientWarningEnabled) {
            transientWarningEnabled = false;
            updateVisibleOverlayViewForceText(false, animated);
            updatePausedSessionBlinkerTimer();
        }
    }

    /**
     * Transition-only, like the transient warning toggles.
     */
    private void enableTrackQualityWarningAnimated(boolean animated) {
        if (!trackQualityWarningEnabled) {
            trackQualityWarningEnabled = true;
            updateVisibleOverlayViewForceText(false, animated);
        }
    }

    private void disableTrackQualityWarningAnimated(boolean animated) {
        if (trackQualityWarningEnabled) {
            trackQualityWarningEnabled = false;
            updateVisibleOverlayViewForceText(false, animated);
        }
    }

    /**
     * Picks the highest-priority overlay whose container has content, so an unset overlay never
     * blanks the view. For a paused transient session with a warning view installed, the result is
     * TRANSIENT_WARNING. Once it plays, the warning is cleared and TEXT2 wins. With persistentTime
     * at 5400 s or more and no transient session, DONE is chosen; otherwise TEXT1.
     */
    private DayQuotaViewOverlayType calculateOverlayTypeToShow() {
        if (transientWarningEnabled &&
                transientWarningOverlayView.getChildCount() != 0) {
            // Priority 1: Transient warning
            return DayQuotaViewOverlayType.TRANSIENT_WARNING;
        } else if (trackQualityWarningEnabled &&
                playbackState == BaseMediaPlayerService.PlaybackState.PLAYING &&
                trackQualityWarningOverlayView.getChildCount() != 0) {
            // Priority 2: Bad track warning which goes away automatically when playback stops
            return DayQuotaViewOverlayType.TRACK_QUALITY_WARNING;
        } else if (runningTransientSession() &&
                playbackState == BaseMediaPlayerService.PlaybackState.PLAYING &&
                text2OverlayView.getChildCount() != 0) {
            // Priority 3: Transient progress text
            return DayQuotaViewOverlayType.TEXT2;
        } else if (Double.compare(persistentTime, kDayQuotaViewGoalSeconds) >= 0 &&
                doneOverlayView.getChildCount() != 0) {
            // Priority 4: Done progress text
            return DayQuotaViewOverlayType.DONE;
        } else {
            // Priority 5: Default progress text
            return DayQuotaViewOverlayType.TEXT1;
        }
    }

    private View overlayViewForType(DayQuotaViewOverlayType type) {
        // A null type throws NullPointerException at this switch, so callers must pass a real
        // type.
        switch (type) {
            case TEXT1:
                return text1OverlayView;
            case TEXT2:
                return text2OverlayView;
            case DONE:
                return doneOverlayView;
            case TRANSIENT_WARNING:
                return transientWarningOverlayView;
            case TRACK_QUALITY_WARNING:
                return trackQualityWarningOverlayView;
        }
        return null;
    }

    /**
     * The fields are updated even when nothing else changes, so currentOverlayType always matches
     * the last request. Overlays start GONE, so on the first call there is nothing to hide and
     * only the chosen one becomes VISIBLE.
     */
    private void showOverlayWithType(final DayQuotaViewOverlayType overlayType,
                                     boolean animated) {
        final View oldActiveOverlay = currentOverlayView;
        final View activeOverlay = overlayViewForType(overlayType);
        currentOverlayType = overlayType;
        currentOverlayView = activeOverlay;

        if (activeOverlay == null) {
            return;
        }

        // Nothing to do
        if (oldActiveOverlay == activeOverlay) {
            return;
        }

        if (oldActiveOverlay != null) {
            oldActiveOverlay.setVisibility(View.GONE);
        }

        {
            activeOverlay.setVisibility(View.VISIBLE);
        }
    }

    // Blink transient progress while the session is not playing

    private boolean pausedSessionBlinkerShouldBeEnabled() {
        // Any non-PLAYING state, including null and STOPPED, counts as paused, but only while a
        // hearing session is flagged.
        return (playbackState != BaseMediaPlayerService.PlaybackState.PLAYING) &&
                hasHearingSession;
    }

    /**
     * Cancels the pending tick before replacing it; passing null just stops blinking.
     */
    private void setPausedSessionBlinkerTimer(ScheduledAction timer) {
        if (pausedSessionBlinkerTimer != null) {
            pausedSessionBlinkerTimer.cancel();
        }
        pausedSessionBlinkerTimer = timer;
    }

    /**
     * Applies one blink phase, schedules itself again after the current interval, then shortens
     * the interval. Starting from transientBlinkVisible false, the first tick shows normal
     * colours. The tick 400 ms later shows blink colours, and the next follows 384 ms after that,
     * and so on.
     */
    private void pausedSessionBlinkerTimerAction() {
        boolean blinking = transientBlinkVisible;
        updatePausedSessionBlinkerUI(blinking);
        long nextInterval = (long) pausedSessionBlinkerInterval;
        ScheduledAction timer = new ScheduledAction(new Runnable() {
            @Override
            public void run() {
                pausedSessionBlinkerTimerAction();
            }
        });
        setPausedSessionBlinkerTimer(timer);
        timer.runDelayed(nextInterval);
        pausedSessionBlinkerInterval *= kDayQuotaViewPausedSessionBlinkIntervalSpeedUp;
        pausedSessionBlinkerInterval = Math.max(kDayQuotaViewPausedBlinkIntervalMinimalInMillis,
                pausedSessionBlinkerInterval);
    }

    /**
     * Starts a chain only if none is pending, so repeated calls during a pause do not reset the
     * accelerating interval. Stopping restores normal colours and cancels the pending tick.
     */
    private void updatePausedSessionBlinkerTimer() {
        if (pausedSessionBlinkerShouldBeEnabled()) {
            if (pausedSessionBlinkerTimer == null) {
                pausedSessionBlinkerInterval = kDayQuotaViewPausedSessionBlinkIntervalStartMillis;
                pausedSessionBlinkerTimerAction();
            }
        } else {
            updatePausedSessionBlinkerUI(false);
            setPausedSessionBlinkerTimer(null);
        }
    }

    /**
     * Blink colour covers the transient arc, the goal arc and the goal marker, and dims the
     * playback icon to 0.2 alpha; the other branch restores them. Each branch stores the opposite
     * phase in transientBlinkVisible.
     */
    private void updatePausedSessionBlinkerUI(boolean useBlinkColor) {
        if (useBlinkColor) {
            transientBlinkVisible = false;
            outerCircleTransientView.setColor(mColorTransientProgressBlink);
            outerCircleColorTransientGoalView.setColor(mColorTransientProgressBlink);
            if (playbackImageView != null) {
                playbackImageView.setAlpha(0.2f);
            }
            mTransientGoalMarker.setColor(mColorTransientProgressBlink);
        } else {
            transientBlinkVisible = true;
            outerCircleTransientView.setColor(mColorTransientProgress);
            outerCircleColorTransientGoalView.setColor(mColorTransientProgressGoal);
            if (playbackImageView != null) {
                playbackImageView.setAlpha(1.0f);
            }
            mTransientGoalMarker.setColor(mColorTransientProgress);
        }
    }

    // Flip overlay text automatically

    private void setFlipTimer(ScheduledAction timer) {
        // Cancelling first guarantees that at most one flip is pending.
        if (flipTimer != null) {
            flipTimer.cancel();
        }
        flipTimer = timer;
    }

    /**
     * Both warning overlays return -1, so they stay up until a state change replaces them rather
     * than flipping on a timer.
     */
    private int flipTimerDelayForOverlayType(DayQuotaViewOverlayType type) {
        switch (type) {
            case TEXT1:
                return kDayQuotaViewText1DurationMillis;
            case TEXT2:
                return kDayQuotaViewText2DurationMillis;
            case DONE:
                return kDayQuotaViewDoneDurationMillis;
            default:
                return -1;
        }
    }

    private void updateFlipTimer() {
        // Throws if currentOverlayType is still null. A negative delay cancels any pending flip;
        // otherwise a fresh action replaces the old one.
        int overlayFlipDelay = flipTimerDelayForOverlayType(currentOverlayType);
        if (overlayFlipDelay < 0) {
            setFlipTimer(null);
        } else {
            ScheduledAction timer = new ScheduledAction(new Runnable() {
                @Override
                public void run() {
                    flipTimerAction();
                }
            });
            setFlipTimer(timer);
            timer.runDelayed(overlayFlipDelay);
        }
    }

    private void flipTimerAction() {
        // Anything other than TEXT1 flips back to TEXT1; from TEXT1 the priorities are recomputed,
        // which may pick TEXT2 or DONE. With the goal met, the cycle runs DONE 1.5 s, TEXT1 5 s,
        // DONE 1.5 s. If TEXT1 wins again, the same overlay stays and the timer re-arms for 5 s.
        boolean forceText = currentOverlayType != DayQuotaViewOverlayType.TEXT1;
        updateVisibleOverlayViewForceText(forceText, true);
    }

    /**
     * Empty hook for subclasses, called from updateOverlayTextsAnimated with the goal, total,
     * transient goal and transient elapsed values in seconds.
     */
    protected void updateWithGoalSeconds(double goalSeconds, double totalSeconds,
                                         double transientGoalSeconds, double transientSeconds, boolean animated) {
    }

    /**
     * Empty hook that receives the same values as whole minutes: the goal constant, floored totals
     * and the ceiled transient goal.
     */
    protected void updateWithGoalMinutes(double goalMinutes, double totalMinutes,
                                         double transientGoalMinutes, double transientMinutes, boolean animated) {
    }

    public void updateOverlayTexts() {
        // Non-animated form, used by the text overlay setters.
        updateOverlayTextsAnimated(false);
    }

    public void updateOverlayTextsAnimated(boolean animated) {
        Context context = getContext();
        double totalTime = totalTime();
        // Total minutes are floored and compared with 90. For example, a total of 5000 s gives 83
        // minutes and 7 left, so the NOTDONE texts show NUM=7. Totals of 5400 to 5459 s give 0
        // left and the DONE texts. A total of 5460 s gives -1 left and the overflow texts with
        // NUM=1.
        int goalMinutes = (int) (Math.floor(totalTime / 60) + 0.1);
        int goalMinutesLeft = 90 - goalMinutes;
        double transientTimeGoal = this.transientTimeGoal;
        double transientTime = this.transientTime;
        // The transient goal is rounded up while the elapsed time is rounded down. With a goal of
        // 600 s and 130 s elapsed, this gives 10 - 2, so the TEXT2 count is 8.
        int transientGoal = (int) (Math.ceil(transientTimeGoal / 60) + 0.1);
        int minutesTransient = (int) (Math.floor(transientTime / 60) + 0.1);
        int transientGoalDiff = transientGoal - minutesTransient;
        if (text1OverlayView != null) {
            if (goalMinutesLeft < 0) {
                // Over-achieved
                int overflowMinutes = -goalMinutesLeft;
                Map<String, String> valueMap = new HashMap<>();
                // The NUM key is the placeholder value that LanguageUtils substitutes into the
                // localized string.
                valueMap.put("NUM", "" + overflowMinutes);
                text1OverlayView.setTopText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_OVERFLOW_TEXT1));
                text1OverlayView.setCenterText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_OVERFLOW_TEXT2));
                text1OverlayView.setBottomText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_OVERFLOW_TEXT3, valueMap));
            } else if (goalMinutesLeft == 0) {
                // Completed exactly
                text1OverlayView.setTopText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_DONE_TEXT1));
                text1OverlayView.setCenterText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_DONE_TEXT2));
                text1OverlayView.setBottomText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_DONE_TEXT3));
            } else {
                // Not yet complete
                Map<String, String> valueMap = new HashMap<String, String>();
                valueMap.put("NUM", "" + goalMinutesLeft);
                text1OverlayView.setTopText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_NOTDONE_TEXT1));
                text1OverlayView.setCenterText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_NOTDONE_TEXT2, valueMap));
                text1OverlayView.setBottomText(LanguageUtils.getLocalizedString(context,
                        R.string.DAYQUOTA_VIEW_NOTDONE_TEXT3));
            }
        }
        if (text2OverlayView != null) {
            Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("NUM", "" + transientGoalDiff);
            text2OverlayView.setTopText(LanguageUtils.getLocalizedString(context,
                    R.string.DAYQUOTA_VIEW_TRANSIENT_TEXT1));
            text2OverlayView.setCenterText(LanguageUtils.getLocalizedString(context,
                    R.string.DAYQUOTA_VIEW_TRANSIENT_TEXT2, valueMap));
            text2OverlayView.setBottomText(LanguageUtils.getLocalizedString(context,
                    R.string.DAYQUOTA_VIEW_TRANSIENT_TEXT3));
        }
        {
            // Runs after the texts are filled so that subclasses see values consistent with the
            // overlays.
            updateWithGoalSeconds(kDayQuotaViewGoalSeconds, totalTime, transientTimeGoal,
                    transientTime, animated);
            updateWithGoalMinutes(kDayQuotaViewGoalMinutes, goalMinutes,
                    transientGoal, minutesTransient, animated);
        }
    }

    // Update helpers

    private double totalTime() {
        // Persistent plus transient seconds; the text overlays count minutes from this sum.
        return persistentTime + transientTime;
    }

    // Update state helpers

    private void setPersistentTime(double time) {
        // Non-animated one-argument wrappers over the animated setters below.
        setPersistentTime(time, false);
    }

    private void setTransientTime(double time) {
        setTransientTime(time, false);
    }

    private void setTransientTimeGoal(double goal) {
        setTransientTimeGoal(goal, false);
    }

    private void addPersistentTime(int delta) {
        addPersistentTime(delta, false);
    }

    private void addTransientTime(int delta) {
        addTransientTime(delta, false);
    }

    private void makeTotalTimePersistentAnimated() {
        makeTotalTimePersistentAnimated(false);
    }

    private void clear() {
        clearAnimated(false);
    }

    // Update state helpers - with animations

    private void setPersistentTime(double persistentTime, double transientTime,
                                   double transientTimeGoal, boolean animated) {
        // Each one-argument setter already redraws the arcs and texts without animation. The final
        // pair then repeats the redraw with the caller's animated flag once all three values are
        // in place.
        setPersistentTime(persistentTime);
        setTransientTime(transientTime);
        setTransientTimeGoal(transientTimeGoal);
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void setPersistentTime(double persistentTime, boolean animated) {
        // Each mutator below stores its value and then redraws the arcs and texts, so the ring and
        // overlays never lag behind the fields.
        this.persistentTime = persistentTime;
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void setTransientTime(double transientTime, boolean animated) {
        this.transientTime = transientTime;
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void setTransientTimeGoal(double transientTimeGoal, boolean animated) {
        this.transientTimeGoal = transientTimeGoal;
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void addPersistentTime(int delta, boolean animated) {
        persistentTime += delta;
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void addTransientTime(int delta, boolean animated) {
        transientTime += delta;
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void makeTotalTimePersistentAnimated(boolean animated) {
        // Moves all transient time into the persistent total, leaving the total unchanged; for
        // example 2700 + 600 becomes 3300 + 0.
        persistentTime += transientTime;
        transientTime = 0;
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void clearAnimated(boolean animated) {
        // The transient goal is kept. The blinker is re-evaluated and the overlay re-chosen, which
        // may drop DONE now that the persistent time is zero.
        persistentTime = 0;
        transientTime = 0;
        updatePausedSessionBlinkerTimer();
        updateProgressViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
        updateVisibleOverlayViewForceText(false, animated);
    }

    // UI update

    private void updateUIAnimated(boolean animated) {
        // Refreshes the arcs, the playback icon and the texts.
        updateProgressViewAnimated(animated);
        updatePlaybackViewAnimated(animated);
        updateOverlayTextsAnimated(animated);
    }

    private void updateProgressViewAnimated(boolean animated) {
        // The persistent fraction is clamped to [0, 1], but the transient and goal fractions are
        // not. With 2700 s persistent and 540 s transient, the fractions are 0.5 and 0.1. The
        // transient and goal arcs get rotation 0.5, and the bad-track marker gets 0.6.
        boolean shouldShowTransientProgress = runningTransientSession();
        boolean persitenceGoalReached = persistentTime >= kDayQuotaViewGoalSeconds;
        // The bad-track marker needs a bad track that is playing, plus either a transient session
        // or a persistent total still under the goal.
        boolean shouldShowBadTrackWarning =
                currentMusicTrackIsBad &&
                playbackState == BaseMediaPlayerService.PlaybackState.PLAYING &&
                (shouldShowTransientProgress || !persitenceGoalReached);
        float duration = (float) kDayQuotaViewGoalSeconds;
        float transientProgress = (float) (transientTime / duration);
        float transientGoalProgress = (float) (transientTimeGoal / duration);
        float persistentProgress =
                Math.max(0.0f, Math.min(1.0f, (float) (persistentTime / duration)));
        float totalProgress = persistentProgress + transientProgress;

        persistenceProgressCircle.setProgress(persistentProgress);
        if (shouldShowTransientProgress) {
            outerCircleTransientView.setRotation(persistentProgress);
            outerCircleTransientView.setProgress(transientProgress);
            outerCircleTransientView.setVisible(true);

            outerCircleColorTransientGoalView.setRotation(persistentProgress);
            outerCircleColorTransientGoalView.setProgress(transientGoalProgress);
            outerCircleColorTransientGoalView.setVisible(true);
        } else {
            outerCircleTransientView.setVisible(false);
            outerCircleColorTransientGoalView.setVisible(false);
        }
        if (shouldShowBadTrackWarning) {
            mBadTrackMarker.setRotation(totalProgress);
            mBadTrackMarker.setVisible(true);
        } else {
            mBadTrackMarker.setVisible(false);
        }
        // The goal marker is hidden on every update; the blinker only recolours it.
        mTransientGoalMarker.setVisible(false);
    }

    private Integer playbackImage() {
        // PLAYING maps to the pause icon and STOPPED to the play icon; any other state or null
        // yields no image.
        if (playbackState != null) {
            switch (playbackState) {
                case PLAYING:
                    return R.drawable.icon_player_pause_black;
                case STOPPED:
                    return R.drawable.icon_player_play_black;
            }
        }
        return null;
    }

    private void updatePlaybackViewAnimated(boolean animated) {
        // Clears the current bitmap first, so a null image leaves the icon empty. The whole view
        // becomes clickable only while a track is loaded; without one, the icon is hidden and the
        // listener removed.
        if (playbackImageView != null) {
            if (hasCurrentTrack()) {
                Integer image = playbackImage();
                playbackImageView.setImageBitmap(null);
                if (image != null) {
                    playbackImageView.setImageResource(image);
                }
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tapGestureDetected();
                    }
                });
                playbackImageView.setVisibility(View.VISIBLE);
            } else {
                playbackImageView.setVisibility(View.GONE);
                setOnClickListener(null);
            }
        }
    }

    private void tapGestureDetected() {
        // Taps are dropped silently when no delegate is set.
        if (delegate != null) {
            delegate.dayQuotaViewPlaybackAction(this);
        }
    }

    /* -------------------------
     * | Callbacks
     * ------------------------- */

    public void onEvent(final PlaytimeStatistics.events.DidReceiveStartOfSession event) {
        // Events from any other statistics instance are ignored by comparing the sender.
        if (mStatisticsManager != null && event.isSender(mStatisticsManager)) {
            handleStartOfCurrentPlaybackSessionAnimated(true);
        }
    }

    public void onEvent(final PlaytimeStatistics.events.DidUpdateDayQuotaInSeconds event) {
        // Quota updates redraw the arcs and texts with animation.
        if (mStatisticsManager != null && event.isSender(mStatisticsManager)) {
            updateWithStatisticsManagerAnimated(true);
        }
    }

    public void onEvent(final PlaytimeStatistics.events.DidUpdateDayQuotaContainsNonRelevantPlaytime event) {
        // A change in non-relevant playtime is handled as a full quota refresh.
        if (mStatisticsManager != null && event.isSender(mStatisticsManager)) {
            updateWithStatisticsManagerAnimated(true);
        }
    }

    public void onEvent(final PlaytimeStatistics.events.DidReceiveEndOfSession event) {
        // Ends the session display: zeroes the transient arc, clears the transient warning and
        // stops the blinker.
        if (mStatisticsManager != null && event.isSender(mStatisticsManager)) {
            handleEndOfCurrentPlaybackSessionAnimated(true);
        }
    }

    public void onEvent(final BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
        // Reacts only to state changes from the player owned by the statistics manager.
        BaseMediaPlayerService<MusicTrack> mediaPlayer =
                mStatisticsManager.getMusicPlayer();
        if (mediaPlayer != null && event.isSender(mediaPlayer)) {
            setPlaybackState(mediaPlayer.getPlaybackState(), ANIMATIONS_ENABLED);
        }
    }

    public void onEvent(final BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateCurrentItem event) {
        // A current-item event from any other sender, or with no player, resets the track to "not
        // bad".
        BaseMediaPlayerService<MusicTrack> mediaPlayer =
                mStatisticsManager.getMusicPlayer();
        if (mediaPlayer != null && event.isSender(mediaPlayer)) {
            setCurrentMusicTrack(mediaPlayer.getCurrentSong(), ANIMATIONS_ENABLED);
        } else {
            setCurrentMusicTrack(null, ANIMATIONS_ENABLED);
        }
    }


    /**
     * Holds the event types whose sender is a DayQuotaView.
     */
    public static final class events {

        /**
         * Base type that carries the originating view as sender, so listeners can filter with
         * isSender.
         */
        static abstract class DayQuotaViewEvent extends EventUtils.SenderEvent<DayQuotaView> {
            DayQuotaViewEvent(DayQuotaView sender) {
                super(sender);
            }
        }

        /**
         * Event type for the user turning off the transient warning; it only passes the sending
         * view to its base.
         */
        static final class DayQuotaViewUserDidDisableTransientWarningEvent extends DayQuotaViewEvent {
            DayQuotaViewUserDidDisableTransientWarningEvent(DayQuotaView sender) {
                super(sender);
            }
        }

    }

}
