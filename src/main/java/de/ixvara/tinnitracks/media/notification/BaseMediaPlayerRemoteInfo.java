/*
 * Posts a plain tap-to-open notification for the current track of a BaseMediaPlayerService,
 * showing title, subtitle and album art but no playback buttons. setTrackForMediaNotification
 * posts at once with the last cached cover, then asks the ImageProvider for artwork and reposts
 * when it arrives. The newest bitmap is kept in mLatestCoverImage and reused by later updates.
 * Every post rebuilds the whole Notification, stores it for getNotification, and replaces the
 * earlier one under the same notifyId.
 */
package de.ixvara.tinnitracks.media.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.music.MusicPlayerItem;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;
import com.lorrirel.utils.math.SizeSpec;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;

public class BaseMediaPlayerRemoteInfo implements BaseMediaPlayerRemote {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private final BaseMediaPlayerService mService;
    /**
     * notifyId keys every notify and cancel call, so reposts replace one entry; identId is the
     * request code of the launch PendingIntent.
     */
    private final int notifyId, identId;

    /**
     * Edge length in pixels of the square box the artwork is fitted into.
     */
    private final int imageSize = 300;
    private ImageProvider mImageProvider = null;
    /**
     * Last built notification; null until the first update.
     */
    private Notification mNotification;

    /**
     * Artwork load in flight for the current track; cancelled and cleared whenever a new track is
     * set.
     */
    private ImageProvider.ImageRequest mImageRequest;
    /**
     * Cover currently shown; reused by updateMediaNotification(song) and compared by reference to
     * skip needless reposts.
     */
    private Bitmap mLatestCoverImage = null;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public BaseMediaPlayerRemoteInfo(BaseMediaPlayerService service, int notifyId, int identId) {
        this.mService = service;
        this.notifyId = notifyId;
        this.identId = identId;
    }

    // ------------------------------------------------------------------------
    // BaseMediaPlayerRemote Contract
    // ------------------------------------------------------------------------


    @Override
    public void init() {

    }

    @Override
    public void abandon() {

    }

    @Override
    public void setImageProvider(ImageProvider imageProvider) {
        this.mImageProvider = imageProvider;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Do Nothing
    }

    // ------------------------------------------------------------------------
    // BaseMediaPlayerRemote Contract - Media notification
    // ------------------------------------------------------------------------

    @Override
    public Notification getNotification() {
        return mNotification;
    }

    public <Item extends MusicPlayerItem> void setTrackForMediaNotification(final Item song) {
        updateMediaNotification(song);

        // The previous track's load is cancelled before a new one starts, so at most one request
        // is held.
        if (mImageRequest != null) {
            mImageRequest.cancel();
            mImageRequest = null;
        }

        // Without a provider the notification keeps whatever cover was last cached, which may
        // belong to an earlier track.
        if (mImageProvider != null) {
            SizeSpec size = new SizeSpec(new Size(imageSize, imageSize), ScaleMode.ASPECT_FIT, Alignment.CENTER);
            ImageProvider.ImageSpec spec = new ImageProvider.ImageSpec(size, null);
            // song is dereferenced here, so this path needs a non-null song.
            Resource resource = new Resource(song.getArtworkURLOrDefault());
            mImageRequest = mImageProvider.loadImage(resource, spec,
                    new ImageProvider.ImageProviderCompletion() {
                        @Override
                        public void onComplete(ImageProvider.ImageInfo info, ResourceResponse response) {
                            updateMediaNotification(song, info);
                        }
                    });

            // Posts with what the request already holds; a null info changes nothing and the
            // completion callback reposts later.
            updateMediaNotification(song, mImageRequest.getImageInfo());
        }
    }

    public <Item extends MusicPlayerItem> void updateMediaNotification(Item song) {
        // mLatestCoverImage is a Bitmap, so this picks the Bitmap overload and always rebuilds,
        // even when the cached cover is null.
        updateMediaNotification(song, mLatestCoverImage);
    }

    private <Item extends MusicPlayerItem> void updateMediaNotification(final Item song, ImageProvider.ImageInfo imageInfo) {
        if (imageInfo != null) {
            Bitmap bitmap = imageInfo.getImage();

            // Reference comparison: the same bitmap object arriving twice reposts once; a null
            // bitmap with an empty cache still reposts, without a large icon.
            if (mLatestCoverImage == null || mLatestCoverImage != bitmap) {
                updateMediaNotification(song, bitmap);
                // Cached after posting so the next text-only update keeps this cover.
                mLatestCoverImage = bitmap;
            }
        }
    }

    private <Item extends MusicPlayerItem> void updateMediaNotification(final Item song, Bitmap uncroppedAlbumArt) {
        mNotification = buildMediaNotification(song, uncroppedAlbumArt);
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, mNotification);
    }

    public void removeMediaNotification() {
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the shown entry is removed; mNotification stays set.
        notificationManager.cancel(notifyId);
    }

    private Notification buildMediaNotification(MusicPlayerItem song, Bitmap uncroppedAlbumArt) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);

        Intent intent = new Intent(mService, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping opens MainActivity as the launcher would; FLAG_UPDATE_CURRENT lets rebuilds
        // reuse one PendingIntent per identId.
        PendingIntent pendingIntent = PendingIntent.getActivity(mService, identId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // A zero timestamp keeps the notification from showing a time that changes on each repost.
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.statusbar_icon_white);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // With a null song only the icon and the tap intent are set.
        if (song != null) {
            builder.setContentTitle(song.getTitleOrFilename());
            builder.setContentText(song.getSubtitleDisplayString());
            if (uncroppedAlbumArt != null) {
                builder.setLargeIcon(uncroppedAlbumArt);
            }
        }

        builder.setContentIntent(pendingIntent);

        return builder.build();
    }



}
