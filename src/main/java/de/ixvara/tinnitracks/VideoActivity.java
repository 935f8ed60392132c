/*
 * Plays one rated video from the app's video feedback on a TextureView. initUI shows a preview
 * picture from the assets and wires up the buttons. Once the texture surface exists, a MediaPlayer
 * is built for the chosen URL and prepared in the background; when it is prepared, the view is
 * resized to fill its area and the play button appears. Taps on the button or the video toggle
 * playback behind an internet guard and, until accepted once, a mobile fee guard. When playback
 * ends, the video rewinds to the start, and onDestroy stops and releases the player. The onEvent
 * methods pass user events and mobile transfer events on to the shared action helpers.
 */
package de.ixvara.tinnitracks;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.MathUtils;
import com.lorrirel.utils.math.Rect;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIStatsVideo;
import de.ixvara.tinnitracks.services.VideoFeedback;

import java.io.IOException;
import java.io.InputStream;

public class VideoActivity extends MyActivity implements TextureView.SurfaceTextureListener {

    private static final String TAG = VideoActivity.class.getCanonicalName();

    private static final String IMAGE_FILE_NAME = "images/videopreview_drj.jpg";



    /**
     * Null until onSurfaceTextureAvailable creates it, and set back to null in onDestroy after
     * release; togglePlayback, play, pause and reset expect it to exist.
     */
    private MediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private ImageView mPlaybackButton;
    private ImageView mCloseButton;
    private ProgressBar mProgressBar;
    private ImageView mPreviewImage;

    /**
     * Becomes true after the mobile fee guard runs its callback once, so later plays in this
     * activity skip that guard; it is not saved across recreation.
     */
    private boolean mobileFeeAccepted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();
        mCloseButton = (ImageView)findViewById(R.id.btn_close_video);
        mPlaybackButton = (ImageView)findViewById(R.id.btn_playback);
        mProgressBar = (ProgressBar)findViewById(R.id.video_progress);

        // Set preview
        mPreviewImage = (ImageView)findViewById(R.id.preview_image);
        // The preview view is optional in the layout; when the asset cannot be opened, the stack
        // trace is printed and the image view keeps whatever the layout gave it.
        if(mPreviewImage != null) {
            try {
                AssetManager am = getAssets();
                if (am != null) {
                    InputStream istr = am.open(IMAGE_FILE_NAME);
                    Bitmap bitmap = BitmapFactory.decodeStream(istr);
                    istr.close();
                    mPreviewImage.setImageBitmap(bitmap);
                }
            }catch(IOException ioex){
                ioex.printStackTrace();
            }
        }

        mPlaybackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mTextureView = (TextureView)findViewById(R.id.textureView);
        // Registering this activity as the listener delays player creation until the TextureView's
        // surface is ready.
        mTextureView.setSurfaceTextureListener(this);
    }

    @Override
    protected void onResume() {
        getStateActions().onActivityResumed();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        final Surface s = new Surface(surfaceTexture);

        // The view's own size is used, not the w and h arguments, both for choosing the URL and
        // later for the fill calculation.
        final int viewWidth = mTextureView.getWidth();
        final int viewHeight = mTextureView.getHeight();

        String url = getVideoURL(viewWidth);

        // No valid video rated, exit activity
        if(url == null) {
            finish();
            return;
        }

        try {
            // Sets the loading state before the player exists: video hidden, spinner shown, play
            // button gone, and touches on the video ignored.
            prepare();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setSurface(s);
            mMediaPlayer.setLooping(false);
            // Preparation runs in the background, and a MediaPlayer cannot start before it is
            // prepared; the play button only reappears in onPrepared.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();

                    updateTextureViewSizeForVideo(viewWidth, viewHeight, videoWidth, videoHeight);

                    // The feedback notification is consumed again here, although getVideoURL
                    // already consumed it when choosing the URL.
                    getMyApplication().getVideoFeedback().consumeVideoFeedbackNotification();
                    VideoActivity.this.prepared();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The field is checked because onDestroy clears it after releasing the player.
                    if(mMediaPlayer != null) {
                        reset();
                    }
                }
            });
        } catch (IllegalStateException | IllegalArgumentException | SecurityException | IOException e) {
            // Setup failures are logged, the progress bar is hidden and the close button stays visible.
            Log.d(TAG, "Video player setup failed", e);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Returns null when there is no VideoFeedback or no rated video, and onSurfaceTextureAvailable
     * then finishes the activity. For example, a 1080-pixel-wide view on WIFI asks for
     * getURLFor(1080), while the same view on a mobile connection asks for getURLFor(0).
     */
    private String getVideoURL(int width) {
        String url = null;
        VideoFeedback videoFeedback = getMyApplication().getVideoFeedback();

        if(videoFeedback != null) {

            APIStatsVideo video = videoFeedback.getRatedVideo();
            if(video != null) {
                // Reading a rated video marks its notification as consumed, even if the player
                // setup fails later.
                videoFeedback.consumeVideoFeedbackNotification();

                // without WIFI the width-independent URL is requested
                if (getMyApplication().hasWIFI()) {
                    url = video.getURLFor(width);
                } else {
                    url = video.getURLFor(0);
                }
                Log.d(TAG, "MyVideoView width: " + width + " url: " + url);
            }

        }
        return url;
    }

    private void updateTextureViewSizeForVideo(final int viewWidth, final int viewHeight, float videoWidth, float videoHeight) {
        final Size videoSize = new Size(videoWidth, videoHeight);
        final Size viewSize = new Size(viewWidth, viewHeight);
        Rect fill = MathUtils.rectScaled(videoSize, viewSize, ScaleMode.ASPECT_FILL, Alignment.CENTER);

        // The edges are floats and the casts truncate toward zero, so a rect from -240.7 to 1320.3
        // gives x = -240 and a width of 1561.
        final int width = (int)(fill.getRight() - fill.getLeft());
        final int height = (int)(fill.getBottom() - fill.getTop());
        final int x = (int)fill.getLeft();
        final int y = (int)fill.getTop();

        // A new RelativeLayout.LayoutParams carries no layout rules, so any rules the layout file
        // set on the texture view are dropped; the position comes only from the translations.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        mTextureView.setLayoutParams(params);
        mTextureView.setTranslationX(x);
        mTextureView.setTranslationY(y);
    }


    private void togglePlayback() {
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                // A playing video is paused without the fee check; this code runs only when the
                // internet guard invokes the runnable.
                if(mMediaPlayer.isPlaying()) {
                    pause();
                } else {
                    if(mobileFeeAccepted) {
                        play();
                    } else {
                        // Starting without accepted fees goes through the mobile fee guard, whose
                        // callback records the acceptance and then starts playback.
                        getGuardActions().guardMobileFeesAction(new Runnable() {
                            @Override
                            public void run() {
                                mobileFeeAccepted = true;
                                play();
                            }
                        });
                    }
                }
            }
        });
    }

    private void prepare() {
        mTextureView.setOnTouchListener(null);
        mTextureView.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mPlaybackButton.setVisibility(View.GONE);
    }

    private void prepared() {
        mProgressBar.setVisibility(View.GONE);
        mPlaybackButton.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
        // Touches on the video toggle playback; returning false leaves the event unconsumed for
        // other handlers.
        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                togglePlayback();
                return false;
            }
        });
    }

    private void play() {
        BaseMediaPlayerService<MusicTrack> playerService = getMyApplication().getMediaPlayerService();
        // The app's music player service is stopped first so that its audio and the video do not
        // play together.
        if(playerService != null && playerService.isPlaying()){
            playerService.stop();
        }

        mMediaPlayer.start();
        mPlaybackButton.setVisibility(View.GONE);
        mCloseButton.setVisibility(View.GONE);
        // The preview image is hidden on first play, and neither pause nor reset shows it again.
        mPreviewImage.setVisibility(View.INVISIBLE);
        mTextureView.setVisibility(View.VISIBLE);
    }

    private void pause() {
        mMediaPlayer.pause();
        // The texture view stays visible on pause; only the buttons come back.
        mPlaybackButton.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
    }

    private void reset() {
        // Runs on completion: it rewinds to the start and restores the prepared controls, so the
        // next tap replays the video.
        mMediaPlayer.seekTo(0);
        prepared();
    }

    // handle Mobile Network cancelled

    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        // Only events sent by this app's application object are handled, and for those the
        // interrupt dialog is shown.
        if (event.isSender(getMyApplication())) {
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
        }
    }


    // handle user login state

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        // Each user state handler checks that the event came from this activity's RemoteAPI before
        // passing it to the state actions.
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogout(event);
        }
    }

    public void onEvent(final RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogin(event);
        }
    }

    public void onEvent(final RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event != null && event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidUpdate(event);
        }
    }

    /**
     * Only the error code is passed on, not the event itself.
     */
    public void onEvent(final RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        if (event != null && event.isSender(getRemoteAPI())) {
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
        }
    }
}
