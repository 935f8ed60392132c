/*
 * Shows one track's cover, title, subtitle, rating and license mark. setMusicTrack stores the
 * track and calls updateUI, which fills whichever child views were found and skips any that are
 * missing. Localized rating texts and colors are loaded by init, which runs in each constructor
 * and again after inflation; updateUI reads these values.
 */
package de.ixvara.tinnitracks.views.menu;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.views.ImageView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.views.bars.actionbars.QualityIndicatorView;

import java.net.URL;

public class MusicTrackInfoView extends RelativeLayout {

    private MusicTrack musicTrack;

    private View mLicenseIcon;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mRatingTextView;
    private ImageView mCoverView;
    private QualityIndicatorView mRatingIndicator;

    private int mNeutralColor;
    private int mPositiveColor;
    private int mNegativeColor;

    /**
     * Rating labels, filled in by init and used by the rating switch in updateUI.
     */
    private String i18nPositive;
    private String i18nNegative;
    private String i18nUnkown;

    public MusicTrackInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MusicTrackInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCoverView = (ImageView) this.findViewById(R.id.cover);
        // The cover is set to fill its bounds.
        if (mCoverView != null) mCoverView.setImageScaleMode(ScaleMode.FILL);

        mTitleView = (TextView) this.findViewById(R.id.title);
        mSubtitleView = (TextView) this.findViewById(R.id.subtitle);
        mRatingIndicator = (QualityIndicatorView) this.findViewById(R.id.quality_indicator);
        mRatingTextView = (TextView) this.findViewById(R.id.rating_text);
        mLicenseIcon = this.findViewById(R.id.cc_icon);

        // init runs again here with the view's own context, reloading the same strings and colors.
        init(getContext());
    }

    private void init(Context context) {
        i18nPositive = LanguageUtils.getLocalizedString(context, R.string.SONG_RATING_GREEN);
        i18nNegative = LanguageUtils.getLocalizedString(context, R.string.SONG_RATING_RED);
        i18nUnkown = LanguageUtils.getLocalizedString(context, R.string.SONG_RATING_UNKNOWN);

        mPositiveColor = ContextCompat.getColor(context, R.color.colorStatsGreen);
        mNegativeColor = ContextCompat.getColor(context, R.color.red);
        mNeutralColor = ContextCompat.getColor(context, R.color.neutral);
    }

    public void setMusicTrack(MusicTrack musicTrack) {
        this.musicTrack = musicTrack;
        updateUI();
    }

    public void updateUI() {
        // With no track set, nothing changes, and the views keep their previous content.
        if(musicTrack != null) {
            if(mCoverView != null) {
                final URL artworkURL = musicTrack.getArtworkURLOrDefault();
                // A cover is only loaded for a non-null URL; otherwise the previous image stays in
                // place.
                if (artworkURL != null) mCoverView.loadImage(new Resource(artworkURL));
            }

            if(mTitleView != null)  mTitleView.setText(musicTrack.getTitleOrFilename());
            if(mSubtitleView != null) mSubtitleView.setText(musicTrack.getSubtitleDisplayString());

            if(mRatingTextView != null) {
                // Each case sets the indicator, the label and the label color from the same color,
                // and the label is updated even when there is no indicator view. There is no
                // default branch, so a rating that matches none of the three cases leaves the
                // previous text and color.
                switch (musicTrack.getRating()) {
                    case NEGATIVE:
                        if (mRatingIndicator != null) mRatingIndicator.setQuality(mNegativeColor);
                        mRatingTextView.setText(i18nNegative);
                        mRatingTextView.setTextColor(mNegativeColor);
                        break;
                    case POSITIVE:
                        if (mRatingIndicator != null) mRatingIndicator.setQuality(mPositiveColor);
                        mRatingTextView.setText(i18nPositive);
                        mRatingTextView.setTextColor(mPositiveColor);
                        break;
                    case UNKOWN:
                        if (mRatingIndicator != null) mRatingIndicator.setQuality(mNeutralColor);
                        mRatingTextView.setText(i18nUnkown);
                        mRatingTextView.setTextColor(mNeutralColor);
                        break;
                }
            }

            if(mLicenseIcon != null && musicTrack != null) {
                APIUploadedTrack remoteSong = musicTrack.getRemoteSong();
                // The match is an exact, case-sensitive string comparison. Any other licence text,
                // or a track with no remote song, hides the icon.
                if (remoteSong != null && "CC BY".equals(remoteSong.getLicence())) {
                    mLicenseIcon.setVisibility(VISIBLE);
                }
                else {
                    mLicenseIcon.setVisibility(GONE);
                }
            }

        }
    }



}
