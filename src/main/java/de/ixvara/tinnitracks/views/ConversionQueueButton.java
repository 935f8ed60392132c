/*
 * A round button whose badge counts the tracks still waiting for conversion or download. Its icon
 * switches while work is active, and its badge turns red on errors. updateBadgeContentAnimated
 * merges the converter's unfinished conversion infos with the infos of tracks still downloading,
 * counts them and derives error and activity flags. setQueueLength stores these only on change,
 * and updateUI with changes draws them onto the badge and button. Each onEvent handler reruns the
 * count when the event comes from this library's converter or downloader. init reads the colors in
 * the constructor and again after inflation.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.views.ShadowCircleView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.models.MusicTrack;

import java.util.HashSet;
import java.util.Set;

public class ConversionQueueButton extends RelativeLayout
        implements EventUtils.EventSubscriber {
    private static String TAG = "ConversionQueueButton";
    private static final boolean ANIMATE_BADGE_UPDATES = false;

    private MusicLibrary mLibrary;
    private ShadowCircleView mButton;
    private TextView mBadgeView;

    private boolean mShadowEnabled;
    /**
     * Defaults to true, so the whole button hides itself when the queue is empty.
     */
    private boolean mSynchronizeVisibility = true;
    /**
     * Last applied count; together with the two flags below, it lets setQueueLength skip redraws
     * that change nothing.
     */
    private int mQueueLength;
    private boolean mHasActivity;
    private boolean mHasErrors;
    /**
     * A null value here or in activeImageName means updateUI falls back to the built-in queue
     * icons.
     */
    private Integer inactiveImageName;
    private Integer activeImageName;

    private EventUtils.EventController mEventController = null;
    /**
     * Read in init; the constructor's call sets it before onFinishInflate uses it for the button
     * fill.
     */
    private int whiteColor;
    private int shadowColor;

    public ConversionQueueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConversionQueueButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mButton = (ShadowCircleView) findViewById(R.id.add_button);
        // Uses the white read by the constructor's init call; the later init call refreshes it but
        // does not reapply the fill.
        mButton.setFillColor(whiteColor);
        mButton.setScaleType(ImageView.ScaleType.CENTER);
        mBadgeView = (TextView) findViewById(R.id.badge);

        init(getContext());
    }

    private void init(Context context) {
        whiteColor = ContextCompat.getColor(context, R.color.white);
        shadowColor = ContextCompat.getColor(context, R.color.colorShadow);
        initEventController();
    }

    public void setShadowEnabled(boolean enabled) {
        mShadowEnabled = enabled;
        updateUI(false);
    }

    /**
     * Recounts at once. With a null library, getConverter and getDownloader return null and the
     * count is skipped.
     */
    public void setLibrary(MusicLibrary library) {
        mLibrary = library;
        updateBadgeContentAnimated(false);
    }

    public void setSynchronizeVisibility(boolean synchronizeVisibility) {
        mSynchronizeVisibility = synchronizeVisibility;
        updateUI(false);
    }

    public void setActiveImageName(int activeImage) {
        activeImageName = activeImage;
        updateUI(false);
    }

    public void setInactiveImageName(int inactiveImage) {
        inactiveImageName = inactiveImage;
        updateUI(false);
    }

    public MusicConverter getConverter() {
        final MusicLibrary library = mLibrary;
        return (library != null ? library.getMusicConverter() : null);
    }

    public MusicDownloader getDownloader() {
        final MusicLibrary library = mLibrary;
        return (library != null ? library.getMusicDownloader() : null);
    }

    /**
     * Recounts the queue. When either the converter or the downloader is missing, nothing is
     * updated and the old badge stays.
     */
    public void updateBadgeContentAnimated(boolean animated) {
        final MusicConverter converter = getConverter();
        final MusicDownloader downloader = getDownloader();

        if (converter != null && downloader != null) {
            // The copy into a HashSet keeps additions off the converter's collection, and entries
            // equal to each other collapse. Example: converter has A and B unfinished, downloader
            // has B and C, and C has an info; the set is {A, B, C}, so the length is 3.
            final Set<MusicConversionInfo> infos = new HashSet<MusicConversionInfo>(converter.getUnfinishedConversionInfos());
            for (String remoteIdentifier : downloader.getUnfinishedIdentifiers()) {
                MusicTrack musicTrack = null;
                final MusicLibrary library = mLibrary;
                if (library != null) {
                    musicTrack = library.musicTrackForIdentifier(remoteIdentifier);
                }
                // A downloading track with no known track or no conversion info adds nothing to
                // the count.
                if (musicTrack != null) {
                    MusicConversionInfo conversionInfo = converter.getConversionInfoForMusicTrack(musicTrack);
                    if (conversionInfo != null) {
                        infos.add(conversionInfo);
                    }
                }
            }

            // The size is taken before the flag loop, which only reads the set.
            final int queueLength = infos.size();
            boolean hasErrors = false;
            boolean hasActivity = false;
            for (MusicConversionInfo info : infos) {
                final MusicTrack musicTrack = (info != null ? info.getMusicTrack() : null);
                final String remoteIdentifier = (musicTrack != null ? musicTrack.getRemoteIdentifier() : null);
                final MusicDownloadInfo downloadInfo = (remoteIdentifier != null ? downloader.getDownloadInfoForIdentifier(remoteIdentifier) : null);

                // A null info maps to NONE, so the switch below never gets null.
                final MusicConverter.MusicConversionState conversionState = (info != null ? info.getConversionState() : MusicConverter.MusicConversionState.NONE);
                final MusicDownloader.State downloadState = (downloadInfo != null ? downloadInfo.getState() : MusicDownloader.State.NONE);

                // Conversion state and download state are checked separately, so one track can set
                // both flags. Errors only turn the badge red, and activity only changes the icon.
                switch (conversionState) {
                    case UPLOAD_ERROR:
                    case REMOTE_ERROR:
                        hasErrors = true;
                        break;
                    case UPLOAD_PENDING:
                    case UPLOAD_ACTIVE:
                    case REMOTE_ACTIVE:
                        hasActivity = true;
                        break;
                    default:
                        break;
                }

                switch (downloadState) {
                    case ERROR:
                        hasErrors = true;
                        break;
                    case PENDING:
                    case ACTIVE:
                        hasActivity = true;
                        break;
                    default:
                        break;
                }
            }

            setQueueLength(queueLength, hasErrors, hasActivity, animated);
        }
    }

    public void setQueueLength(Integer length, boolean hasErrors, boolean hasActivity, boolean animated) {
        // length is unboxed here. Only a change in count or in either flag redraws, although the
        // setters also call updateUI directly.
        if (mQueueLength != length || mHasActivity != hasActivity || mHasErrors != hasErrors) {
            mQueueLength = length;
            mHasActivity = hasActivity;
            mHasErrors = hasErrors;

            updateUI(animated);
        }
    }

    public void updateUI(boolean animated) {
        // Example: a count of 0 gives null, which hides the badge, and 5 gives "5".
        final String length = (mQueueLength > 0 ? "" + mQueueLength : null);
        final int indicatorImage = (mHasErrors ? R.drawable.rounded_indicator_red : R.drawable.rounded_indicator_blue);

        int image;
        if (mHasActivity) {
            image = activeImageName != null ? this.activeImageName : R.drawable.icon_warteschleife_active;
        } else {
            // inactive
            image = inactiveImageName != null ? this.inactiveImageName : R.drawable.icon_warteschleife;
        }


        if (animated) {
            changes(length, indicatorImage, Color.WHITE, image);
        } else {
            changes(length, indicatorImage, Color.WHITE, image);
        }

        // Visibility follows the queue only with a library set and syncing on. A count of 0 then
        // hides the whole button.
        if (mLibrary != null && mSynchronizeVisibility) {
            setVisibility(mQueueLength == 0 ? GONE : VISIBLE);
        }
    }

    /**
     * Each child is skipped while it is null, so calls made before inflation change nothing.
     */
    private void changes(String text, int indicator, int color, int image) {
        if (mBadgeView != null) {
            if (text != null && text.length() > 0) {
                mBadgeView.setText(text);
                mBadgeView.setVisibility(VISIBLE);
            } else {
                mBadgeView.setVisibility(GONE);
            }

            mBadgeView.setBackgroundResource(indicator);
            mBadgeView.setTextColor(color);
        }

        if (mButton != null) {
            mButton.setImageResource(image);
            if (mShadowEnabled) {
                mButton.setShadow(10.0f, 0.0f, 4.0f, shadowColor);
            } else {
                // Turning the shadow off passes all-zero values and a fully transparent color
                // rather than skipping the call, so an earlier shadow is replaced.
                mButton.setShadow(0.0f, 0.0f, 0.0f, 0x00000000);
            }
        }
    }

    /**
     * Like the other five handlers, it reacts only to events sent by this library's converter or
     * downloader, ignores all others, and always recounts without animation.
     */
    public void onEvent(final MusicConverter.events.MusicConverterDidUpdateState event) {
        final MusicConverter converter = getConverter();
        if (converter != null && event.isSender(converter)) {
            updateBadgeContentAnimated(false);
        }
    }

    public void onEvent(final MusicConverter.events.MusicConverterDidAdd event) {
        final MusicConverter converter = getConverter();
        if (converter != null && event.isSender(converter)) {
            updateBadgeContentAnimated(false);
        }
    }

    public void onEvent(final MusicConverter.events.MusicConverterDidRemove event) {
        final MusicConverter converter = getConverter();
        if (converter != null && event.isSender(converter)) {
            updateBadgeContentAnimated(false);
        }
    }

    public void onEvent(final MusicDownloader.events.MusicDownloaderDidUpdateState event) {
        final MusicDownloader downloader = getDownloader();
        if (downloader != null && event.isSender(downloader)) {
            updateBadgeContentAnimated(false);
        }
    }

    public void onEvent(final MusicDownloader.events.MusicDownloaderDidAdd event) {
        final MusicDownloader downloader = getDownloader();
        if (downloader != null && event.isSender(downloader)) {
            updateBadgeContentAnimated(false);
        }
    }

    public void onEvent(final MusicDownloader.events.MusicDownloaderDidRemove event) {
        final MusicDownloader downloader = getDownloader();
        if (downloader != null && event.isSender(downloader)) {
            updateBadgeContentAnimated(false);
        }
    }

    /**
     * Called from each init run; the newest controller replaces the previous one.
     */
    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }


    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {
    }
}
