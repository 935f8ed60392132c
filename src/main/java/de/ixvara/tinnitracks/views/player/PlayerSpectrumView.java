/*
 * Shows the current track's spectrum image as a progress display whose progress runs left to
 * right. Two slice views with different colours are placed in the two layers provided by the
 * ProgressView base, and both get the same bitmap. setMyApplication and each state event load the
 * track's spectrum image. An image that is already available is applied at once; otherwise a
 * completion applies it later, and any held request is cancelled when a new one replaces it.
 * Position events turn position and duration into a fraction for setProgress.
 */
package de.ixvara.tinnitracks.views.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.views.ProgressView;
import com.lorrirel.views.SliceImageView;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;

import java.lang.ref.WeakReference;

public class PlayerSpectrumView extends ProgressView implements EventUtils.EventSubscriber {

    public static final String TAG = "PlayerSpectrumView";

    /**
     * Each view is coloured by init and sits in one of the base's two layers.
     */
    private SliceImageView mSliceImageView0;
    private SliceImageView mSliceImageView1;

    private MyApplication myApplication;

    public PlayerSpectrumView(Context context) {
        super(context);
        this.init(context);
    }

    public PlayerSpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public PlayerSpectrumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        int color0 = ContextCompat.getColor(context, R.color.colorSpectrum0);
        int color1 = ContextCompat.getColor(context, R.color.colorSpectrum1);

        mSliceImageView0 = new SliceImageView(this.getContext());
        mSliceImageView0.setColor(color0);

        mSliceImageView1 = new SliceImageView(this.getContext());
        mSliceImageView1.setColor(color1);

        FrameLayout v0 = this.getView0();
        FrameLayout v1 = this.getView1();

        v0.addView(mSliceImageView0);
        v1.addView(mSliceImageView1);

        // This content width applies until updateImage replaces it with the image's pixel width.
        this.setContentSize(6000, 0);
        this.setOrientation(Orientation.LEFT_TO_RIGHT);

        this.initEventController();
    }

    /*
     * SpectrumImage Loading
     */

    private ImageProvider.ImageRequest mImageRequest;

    /**
     * Cancels any request still held before storing the new one, so at most one request is held at
     * a time; passing null cancels the held request and drops it.
     */
    private void setImageRequest(ImageProvider.ImageRequest imageRequest) {
        if (mImageRequest != null) {
            mImageRequest.cancel();
        }
        mImageRequest = imageRequest;
    }

    private ImageProvider.ImageRequest getImageRequest() {
        return mImageRequest;
    }

    /*
     * ProgressBar
     */

    public void setMyApplication(MyApplication myApplication) {
        // The image and progress are set once here; later changes arrive through the onEvent
        // handlers.
        this.myApplication = myApplication;
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        this.updateMetaUI(mediaPlayerService);
        this.updateProgressBarUI(mediaPlayerService);
    }

    /**
     * Both layers show the same bitmap; the content width follows the image width, or is 0 when
     * the image is null.
     */
    private void updateImage(Bitmap image) {
        if (mSliceImageView0 != null) {
            mSliceImageView0.setImage(image);
        }
        if (mSliceImageView1 != null) {
            mSliceImageView1.setImage(image);
        }
        if (image == null) {
            this.setContentSize(0, 0);
        } else {
            this.setContentSize(image.getWidth(), 0);
        }
    }

    /**
     * Static and holding the view only weakly, so a pending request does not keep the view
     * reachable; if the view has been collected, the result is dropped.
     */
    private static ImageProvider.ImageProviderCompletion newSpectrumCompletion(final WeakReference<PlayerSpectrumView> weakThis) {
        return new ImageProvider.ImageProviderCompletion() {
            @Override
            public void onComplete(ImageProvider.ImageInfo imageInfo, ResourceResponse resourceResponse) {
                PlayerSpectrumView playerSpectrumView = weakThis.get();
                if (playerSpectrumView == null) {
                    return;
                }
                ImageProvider.ImageRequest imageRequest = playerSpectrumView.getImageRequest();
                // A null request means nothing is pending anymore, for example because the image
                // was already applied in updateMetaUI, so the result is ignored.
                if (imageRequest != null) {
                    playerSpectrumView.setImageRequest(null);

                    // A file that fails to load or decode completes without image info.
                    final Bitmap image = imageInfo != null ? imageInfo.getImage() : null;
                    playerSpectrumView.updateImage(image);
                }
            }
        };
    }

    /**
     * Without a service or a current song, the image shown before is kept.
     */
    private void updateMetaUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        if (mediaPlayerService == null) {
            return;
        }

        MusicTrack currentSong = mediaPlayerService.getCurrentSong();
        if (currentSong == null) {
            return;
        }

        final WeakReference<PlayerSpectrumView> weakThis = new WeakReference<>(this);
        ImageProvider.ImageRequest imageRequest = currentSong.spectrumImage(newSpectrumCompletion(weakThis));
        // Replacing the held request cancels any earlier one for a previous track.
        this.setImageRequest(imageRequest);
        if (imageRequest != null) {
            ImageProvider.ImageInfo imageInfo = imageRequest.getImageInfo();
            // The image is already available, so it is applied now and the request is cleared,
            // which makes the completion ignore its later result.
            if (imageInfo != null) {
                setImageRequest(null);

                final Bitmap image = imageInfo.getImage();
                updateImage(image);
            }
        }
    }

    private void updateProgressBarUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        if (mediaPlayerService == null) {
            return;
        }

        int duration = mediaPlayerService.getDurationMillis();
        int progress = mediaPlayerService.getProgressMillis();

        // Skips zero or negative durations, which avoids division by zero; for example, progress
        // 30000 and duration 120000 give 0.25, passed to setProgress together with 400L.
        if (duration > 0) {
            float progressPercentage = (float) progress / (float) duration;
            this.setProgress(progressPercentage, 400L);
        }
    }

    /*
     * EventSubscriber
     */

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaybackPosition event) {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        // Only events from the current service move the progress.
        if (event.isSender(mediaPlayerService)) {
            this.updateProgressBarUI(mediaPlayerService);
        }
    }

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        // A state change can mean a new track, so its spectrum image is requested again.
        if (event.isSender(mediaPlayerService)) {
            this.updateMetaUI(mediaPlayerService);
        }
    }

    /*
     * EventSubscriber
     */

    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    /**
     * The null initializer runs before the constructor body, so the controller that init assigns
     * is kept.
     */
    private EventUtils.EventController mEventController = null;

    @Override
    public void onRegister(EventUtils.EventSubscriber toSubscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber fromSubscriber) {
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }
}
