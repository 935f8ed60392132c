/*
 * Fills track text labels and a rating indicator from a MusicTrack, choosing what to show from
 * which metadata is present. fillTitleLabel spreads artist, album, title and filename across up to
 * three optional TextViews and clears the ones it does not use. assignRatingLabel maps the track's
 * rating to a localized string and a color, which it sends to an optional label and quality
 * indicator. Both methods accept a null track, null views and a Context used to resolve resources,
 * and they keep no state between calls.
 */
package de.ixvara.tinnitracks.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.bars.actionbars.QualityIndicatorView;

public class MusicTrackUITools {
    /**
     * Any of the three labels may be null, and each one that is present is set or cleared on every
     * call so that a recycled view shows no stale text. Whether an album label exists decides the
     * layout: with one, the artist/album line carries the metadata; without one, the title label
     * has to carry the title or the filename.
     */
    public static void fillTitleLabel(Context context, TextView titleLabel, TextView albumLabel, TextView filenameLabel, MusicTrack musicTrack) {
        boolean haveArtistLabel = (albumLabel != null);

        String artist = (musicTrack != null) ? musicTrack.getArtist() : null;
        String album = (musicTrack != null) ? musicTrack.getAlbum() : null;
        String title = (musicTrack != null) ? musicTrack.getTitle() : null;

        // Empty strings count as missing, the same as null, so an empty artist still falls back to
        // the unknown-artist text.
        boolean haveArtist = (artist != null) && (musicTrack.getArtist().length() > 0);
        boolean haveAlbum = (album != null) && (musicTrack.getAlbum().length() > 0);
        boolean haveTitle = (title != null) && (musicTrack.getTitle().length() > 0);

        // the "artist • album" label is filled as soon as there is anything to show; in that case or if a title
        // exists the title label shows the title, otherwise the title or filename is shown instead
        boolean showArtistAlbum = haveArtistLabel && (haveArtist || haveAlbum || haveTitle);
        // For example, with an album label, an artist "A", and empty album and title,
        // showArtistAlbum is true, the album label reads "A", the title label gets the empty
        // title, and the filename label is cleared.
        boolean showTitle = showArtistAlbum || haveTitle;
        boolean showFilename = !showTitle;

        if (showArtistAlbum) {
            String artistAlbumString;
            if (haveArtist) {
                artistAlbumString = artist;
            }else{
                artistAlbumString = LanguageUtils.getLocalizedString(context, R.string.UNKNOWN_ARTIST);
            }
            if (haveAlbum) {
                artistAlbumString += " • " + album;
            }
            if (albumLabel != null) {
                albumLabel.setText(artistAlbumString);
            }
        } else if (albumLabel != null) {
            albumLabel.setText(null);
        }

        // This sets the raw title even when it is empty, because the artist/album line alone is
        // enough to choose this branch.
        if (showTitle) {
            if (titleLabel != null) {
                titleLabel.setText(musicTrack.getTitle());
            }
        } else if (titleLabel != null) {
            titleLabel.setText(null);
        }

        if (showFilename) {
            if (filenameLabel != null) {
                filenameLabel.setText((musicTrack != null) ? musicTrack.getTitleOrFilename() : null);
            } else if (titleLabel != null) {
                titleLabel.setText((musicTrack != null) ? musicTrack.getTitleOrFilename() : null);
            }
        } else if (filenameLabel != null) {
            filenameLabel.setText(null);
        }
    }

    /**
     * All three strings and colors are resolved on every call, and only the pair matching the
     * rating is used. The quality view gets the same color int as the label's text color.
     */
    public static void assignRatingLabel(Context context, TextView ratingLabel, QualityIndicatorView qualityView, MusicTrack musicTrack) {
        String positiveRatingString = LanguageUtils.getLocalizedString(context, R.string.SONG_RATING_GREEN);
        String negativeRatingString = LanguageUtils.getLocalizedString(context, R.string.SONG_RATING_RED);
        String notRatedString = LanguageUtils.getLocalizedString(context, R.string.SONG_RATING_UNKNOWN);

        int positiveColor = ContextCompat.getColor(context, R.color.colorStatsGreen);
        int negativeColor = ContextCompat.getColor(context, R.color.red);
        int notRatedColor = ContextCompat.getColor(context, R.color.neutral);

        // A null track is shown as not rated.
        MusicTrack.MusicTrackRating rating = (musicTrack != null) ? musicTrack.getRating() : MusicTrack.MusicTrackRating.UNKOWN;

        switch (rating) {
            case UNKOWN: {
                if (qualityView != null) {
                    qualityView.setQuality(notRatedColor);
                }
                if (ratingLabel != null) {
                    ratingLabel.setText(notRatedString);
                    ratingLabel.setTextColor(notRatedColor);
                }
                break;
            }
            case POSITIVE: {
                if (qualityView != null) {
                    qualityView.setQuality(positiveColor);
                }
                if (ratingLabel != null) {
                    ratingLabel.setText(positiveRatingString);
                    ratingLabel.setTextColor(positiveColor);
                }
                break;
            }
            case NEGATIVE: {
                if (qualityView != null) {
                    qualityView.setQuality(negativeColor);
                }
                if (ratingLabel != null) {
                    ratingLabel.setText(negativeRatingString);
                    ratingLabel.setTextColor(negativeColor);
                }
                break;
            }

            // Any other rating value leaves both views exactly as they were.
            default:
                break;
        }
    }
}
