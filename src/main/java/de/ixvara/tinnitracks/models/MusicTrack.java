/*
 * Adapts either a song on the device or an uploaded remote track to the MusicPlayerItem interface.
 * Each constructor copies metadata from its source once and keeps the source object, so later
 * checks read both the copied fields and the live remote track. Artwork resolves from the weakly
 * held album first, then the track's own URL, then a static default shared by all instances.
 * Equality and hashCode use only the remote identifier, so a device track equals only itself.
 * Playability combines the current user's therapy settings, the conversion parameters and the
 * download cache held by the MusicDownloader.
 */
package de.ixvara.tinnitracks.models;

import android.content.Context;

import com.lorrirel.facades.DeviceMusicFacade;
import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.music.MusicPlayerItem;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Wraps either a song on the device or an uploaded remote track.
 */
public class MusicTrack implements MusicPlayerItem {
    /**
     * Rating of a track, derived from the analysis result of its conversion.
     */
    public enum MusicTrackRating {
        /**
         * no analysis rating available
         */
        UNKOWN,
        /**
         * analysis rating other than 1 or 2
         */
        NEGATIVE,
        /**
         * analysis rating of 1 or 2
         */
        POSITIVE
    }

    /**
     * Shared by every instance; until setDefaultArtworkURL is called, getArtworkURLOrDefault can
     * return null.
     */
    private static URL defaultArtworkURL;

    public static void setDefaultArtworkURL(URL defaultArtworkURL) {
        MusicTrack.defaultArtworkURL = defaultArtworkURL;
    }

    public static URL getDefaultArtworkURL() {
        return defaultArtworkURL;
    }

    private String mRemoteIdentifier;
    private String mLocalIdentifier;
    private Long mLocalAlbumIdentifier;
    private String mFilename;

    private String mArtist;
    private String mTitle;
    private String mAlbum;
    private String mDiscNumber;
    private String mTrackNumber;
    private long mDuration = 0;

    private Integer mFrequency;
    private String mHeadphone;
    private MusicTrackRating mRating;

    private URL mArtworkURL;

    private String i18nUnkownTitle;
    private String i18nUnkownArtist;

    private APIUploadedTrack mRemoteSong;
    private DeviceMusicFacade.DeviceSong mDeviceSong;
    private MusicDownloader mDownloader;

    /**
     * Weak references let the artist and album be collected independently of their tracks;
     * getArtworkURL falls back to the track's own URL once the album is gone.
     */
    private WeakReference<MusicArtist> weakArtist;
    private WeakReference<MusicAlbum> weakAlbum;

    public void setArtist(WeakReference<MusicArtist> weakArtist) {
        this.weakArtist = weakArtist;
    }

    public void setAlbum(WeakReference<MusicAlbum> weakAlbum) {
        this.weakAlbum = weakAlbum;
    }

    private MusicTrack() {
    }

    public MusicTrack(Context context, DeviceMusicFacade.DeviceSong deviceSong) {
        init18n(context);

        mDeviceSong = deviceSong;
        mRemoteIdentifier = null;
        mLocalAlbumIdentifier = deviceSong.getAlbumId();
        // Passing through trimNullableString turns null into an empty string, so title, artist,
        // album, identifier and filename are never null for device tracks.
        mLocalIdentifier = trimNullableString(deviceSong.getLocalIdentifer(context));
        mFilename = trimNullableString(deviceSong.getFilename());

        mTitle = trimNullableString(deviceSong.getTitle());
        mArtist = trimNullableString(deviceSong.getArtist());
        mAlbum = trimNullableString(deviceSong.getAlbum());
        // Disc and track numbers are stored as returned, without trimming, so they may stay null
        // here unlike in the remote constructor.
        mDiscNumber = deviceSong.getDiscNumber();
        mTrackNumber = deviceSong.getTrackNumber();
        mDuration = deviceSong.getDuration();

        //not needed for local songs
        mFrequency = 0;
        mHeadphone = null;
        mRating = MusicTrackRating.UNKOWN;

        mArtworkURL = null;
    }

    public MusicTrack(Context context, APIUploadedTrack uploadedSong, MusicDownloader downloader) {
        init18n(context);

        mRemoteSong = uploadedSong;
        mDownloader = downloader;

        mRemoteIdentifier = uploadedSong.getRemoteIdentifier();
        // Identifiers and filename are copied untrimmed and may be null.
        mLocalIdentifier = uploadedSong.getLocalIdentifier();
        mFilename = uploadedSong.getFileName();

        mTitle = trimNullableString(uploadedSong.getTagMetaTitle());
        mArtist = trimNullableString(uploadedSong.getTagMetaArtist());
        mAlbum = trimNullableString(uploadedSong.getTagMetaAlbum());
        mDiscNumber = trimNullableString(uploadedSong.getTagMetaDiscNumber());
        mTrackNumber = trimNullableString(uploadedSong.getTagMetaTrackNumber());
        // The metadata length is multiplied by 1000 before storing, so a length of 215 becomes
        // 215000.
        mDuration = uploadedSong.getMetaLength() * 1000;

        //map conversion parameters
        APIConvertedTrack conversion = uploadedSong.getConvertedTrack();
        // Without a conversion, mFrequency and mHeadphone stay null, which makes the frequency
        // check in isPlayable fail.
        if (conversion != null) {
            mFrequency = conversion.getConversionParamFreq();
            mHeadphone = conversion.getConversionParamHeadphones();
        }

        if (conversion != null && conversion.hasAnalysisResultRating()) {
            final Integer score = conversion.getAnalysisResultRating();
            // Only scores 1 and 2 are positive; a score of 0 or 3 gives NEGATIVE, and a missing
            // score gives UNKOWN.
            if (score == 1 || score == 2)
                mRating = MusicTrackRating.POSITIVE;
            else
                mRating = MusicTrackRating.NEGATIVE;
        } else {
            mRating = MusicTrackRating.UNKOWN;
        }

        mArtworkURL = uploadedSong.getCoverartURL();
    }

    /**
     * Both constructors call this first, so the placeholders used by getSubtitleDisplayString are
     * always set.
     */
    private void init18n(Context context) {
        i18nUnkownArtist = LanguageUtils.getLocalizedString(context, R.string.UNKNOWN_ARTIST);
        i18nUnkownTitle = LanguageUtils.getLocalizedString(context, R.string.UNKNOWN_TITLE);
    }

    private static String trimNullableString(String str) {
        // For example "  Song " becomes "Song" and null becomes "".
        return str != null ? str.trim() : "";
    }

    public DeviceMusicFacade.DeviceSong getDeviceSong() {
        return mDeviceSong;
    }

    public APIUploadedTrack getRemoteSong() {
        return mRemoteSong;
    }

    public MusicTrackRating getRating() {
        return mRating;
    }

    /**
     * Album artwork wins over the track's own; if the album reference is unset, collected, or has
     * no artwork, mArtworkURL is returned, which is null for device tracks.
     */
    public URL getArtworkURL() {
        if (weakAlbum != null) {
            final MusicAlbum album = weakAlbum.get();
            if (album != null) {
                final URL artworkURL = album.getArtworkURL();
                if (artworkURL != null)
                    return artworkURL;
            }
        }
        return mArtworkURL;
    }

    @Override
    public URL getArtworkURLOrDefault() {
        final URL artworkURL = getArtworkURL();
        if (artworkURL != null)
            return artworkURL;
        return defaultArtworkURL;
    }

    /**
     * Needs a remote track whose remote flags mark it both playable and downloadable.
     */
    public boolean isDownloadable() {
        if (mRemoteSong == null)
            return false;
        if (mRemoteSong.isPlayable() == false) {
            return false;
        }
        if (mRemoteSong.isDownloadable() == false) {
            return false;
        }
        return true;
    }

    /**
     * Without a conversion, or after a conversion ERROR, the track must be available and not
     * marked as failed; PROCESSING ignores availability; DONE also needs the remote playable flag.
     * NONE and any other status hit a debug assertion and return false.
     */
    public boolean isConvertable() {
        if (mRemoteSong == null)
            return false;

        final APIConvertedTrack conversion = mRemoteSong.getConvertedTrack();
        final boolean songAvailable = mRemoteSong.isAvailable();
        final boolean songNotFailedConversion = mRemoteSong.isConvertable();

        //new song, can be converted?
        if (conversion == null) {
            return songAvailable && songNotFailedConversion;
        }

        switch (conversion.getStatusValidated()) {
            case NONE:
                DebugUtils.assertTrue(false, "should not be possible");
                return false;

            case ERROR:
                //conversion error is present, only reconvert if songs isn't marked as failed one
                return songAvailable && songNotFailedConversion;

            case PROCESSING:
                //conversion is still going on, but retrying the conversion is possible
                return songNotFailedConversion;

            case DONE:
                return mRemoteSong.isPlayable() && songAvailable && songNotFailedConversion;

            default:
                break;
        }

        DebugUtils.assertTrue(false, "should not be reachable...");
        return false;
    }

    /**
     * True only when the downloader finds a cache file for the remote track.
     */
    public boolean hasBeenDownloaded() {
        //checks whether the uploaded track is in the download cache
        return mRemoteSong != null && mDownloader != null && mDownloader.getCacheFileForUploadedTrack(mRemoteSong) != null;
    }

    /**
     * Requires a conversion with all three version parts. Each part is compared separately against
     * 1, 1 and 8, so 1.0.8 counts as old and needs the seektable attribute, while 1.2.0 or 2.0.0
     * is seekable directly.
     */
    public boolean isSeekable() {
        if (mRemoteSong != null) {
            APIConvertedTrack conversion = mRemoteSong.getConvertedTrack();
            if (conversion != null) {
                Integer release = conversion.getConversionParamVersionRelease();
                Integer major = conversion.getConversionParamVersionMajor();
                Integer minor = conversion.getConversionParamVersionMinor();

                if (release != null && major != null && minor != null) {
                    //older conversions are only seekable with a seektable attribute
                    boolean isOldVersion = release <= 1 && major <= 1 && minor <= 8;
                    final boolean hasSeektablePlaylistAttribute = mDownloader != null && mDownloader.hasSeektableAttribute(mRemoteSong);
                    return isOldVersion == false || hasSeektablePlaylistAttribute;
                }
            }
        }

        return false;
    }

    public boolean shouldReconvert() {
        if (mRemoteSong != null) {
            return mRemoteSong.shouldReconvert();
        }
        return false;
    }

    @Override
    public String getSubtitleDisplayString() {
        // If only one of artist and title is present, the other is replaced by its localized
        // placeholder, e.g. artist "X" with an empty title gives "X • " plus the unknown-title
        // text; with both empty the result is null.
        boolean hasArtist = mArtist != null && mArtist.length() > 0;
        boolean hasTitle = mTitle != null && mTitle.length() > 0;
        if (hasArtist || hasTitle) {
            final String artist = (mArtist != null && mArtist.length() > 0) ? mArtist : i18nUnkownArtist;
            final String title = (mTitle != null && mTitle.length() > 0) ? mTitle : i18nUnkownTitle;
            return artist + " \u2022 " + title;
        } else {
            return null;
        }
    }

    @Override
    public String getTitleOrFilename() {
        // Falls back to the filename, which may be null for remote tracks.
        if (mTitle != null && mTitle.length() > 0) {
            return mTitle;
        } else {
            return mFilename;
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public Integer getFrequency() {
        return mFrequency;
    }

    public String getRemoteIdentifier() {
        return mRemoteIdentifier;
    }

    public String getLocalIdentifier() {
        return mLocalIdentifier;
    }

    /**
     * Required for MusicPlayerItem
     */
    @Override
    public String getIdent() {
        // Null for device tracks, whose remote identifier is null.
        return getRemoteIdentifier();
    }

    public String getFilename() {
        return mFilename;
    }

    public Long getLocalAlbumIdentifier() {
        return mLocalAlbumIdentifier;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getDiscNumber() {
        return mDiscNumber;
    }

    public String getTrackNumber() {
        return mTrackNumber;
    }

    public String getDescription() {
        return super.toString() + " / " + mArtist + " - " + mTitle;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: equal tracks share a non-null remote identifier, and every
        // device track hashes to 0.
        if (mRemoteIdentifier == null)
            return 0;
        return mRemoteIdentifier.hashCode();
    }

    public boolean isEqualToMusicTrack(MusicTrack aTrack) {
        // aTrack must not be null; a track without a remote identifier never matches another
        // instance.
        return mRemoteIdentifier != null && mRemoteIdentifier.equals(aTrack.getRemoteIdentifier());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof MusicTrack == false)
            return false;
        return this.isEqualToMusicTrack((MusicTrack)o);
    }

    @Override
    public String getKey() {
        // Expects a remote track with a conversion, since both lookups are chained without checks;
        // the key changes whenever the track is converted again.
        return this.getRemoteIdentifier() + this.getRemoteSong().getConvertedTrack().getIdentifier();
    }

    @Override
    public File getFile() {
        // Expects a downloader and remote track; the result is the cached file, as also queried by
        // hasBeenDownloaded.
        return mDownloader.getCacheFileForUploadedTrack(mRemoteSong);
    }

    /**
     * Checks only the remote flag, unlike isPlayable, which also needs matching conversion
     * settings and a cached file.
     */
    public boolean isPlayableWithCurrentTariff() {
        return mRemoteSong != null && mRemoteSong.isPlayable();
    }

    @Override
    public boolean isPlayable() {
        if (mRemoteSong == null)
            return false;

        if (mDownloader == null) {
            return false;
        }

        // Each link from downloader to API to user must exist, otherwise the track is not
        // playable.
        RemoteAPI api = mDownloader.getRemoteAPI();
        if (api == null) {
            return false;
        }

        APIUser user = api.getUser();
        if (user == null) {
            return false;
        }

        String userFreq = user.getTherapy().getFrequency();
        String userHeadphones = user.getTherapy().getHeadphoneIdentifier();

        // The stored Integer is compared through its string form, so 500 matches "500" but not
        // "0500"; a null on either side fails.
        boolean frequencyMatches = userFreq != null && mFrequency != null && userFreq.equals("" + mFrequency);
        // Headphones match when both are null or both are equal strings; a stored headphone with
        // no user headphone fails.
        boolean headphonesMatches = (mHeadphone == null && userHeadphones == null) || (userHeadphones != null && userHeadphones.equals(mHeadphone));

        if (frequencyMatches == false || headphonesMatches == false) {
            return false;
        }

        if (mRemoteSong.isPlayable() == false)
            return false;

        // A zero or negative playable length blocks playback even when the remote flag allows it.
        if (mRemoteSong.getPlayableLength() <= 0)
            return false;

        //the track has to be in the download cache
        if (hasBeenDownloaded() == false)
            return false;

        return true;
    }

    /**
     * A remote track stays alive while either it or its conversion is available; device tracks are
     * never dead. Otherwise, including a track with neither source, only a cached download keeps
     * it alive.
     */
    public boolean isDead() {
        if (mRemoteSong != null) {
            if (mRemoteSong.isAvailable()) {
                return false;
            }
            if (mRemoteSong.getConvertedTrack() != null && mRemoteSong.getConvertedTrack().isAvailable()) {
                return false;
            }
        } else if (mDeviceSong != null) {
            //device songs are never dead
            return false;
        }
        //otherwise only a stored version in the download cache keeps the track alive
        return !hasBeenDownloaded();
    }

    private URL getSpectrumURL() {
        // Expects a remote track; returns null when it has no conversion.
        final APIConvertedTrack convertedTrack = mRemoteSong.getConvertedTrack();
        return convertedTrack == null ? null : convertedTrack.getSpectrogramURL();
    }

    /**
     * Loads the spectrogram through the downloader's image provider; without a spectrogram URL it
     * returns null and starts no request.
     */
    public ImageProvider.ImageRequest spectrumImage(ImageProvider.ImageProviderCompletion completion) {
        URL url = getSpectrumURL();
        if (url != null) {
            ImageProvider.ImageRequest request = mDownloader.getImageProvider().loadImage(new Resource(url), 0, null, completion);
            return request;
        }

        return null;
    }

    @Override
    public long getPlayableLength() {
        // Device tracks report 0.
        return this.mRemoteSong != null ? this.mRemoteSong.getPlayableLength() : 0L;
    }
}
