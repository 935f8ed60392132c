/*
 * Row view for a music album that fills a cover, a title, an artist line and a track and duration
 * summary from a MusicAlbum. Callers set the album with setItem and then call updateUI, because
 * setItem alone does not refresh anything. Child views are bound in onFinishInflate, and each one
 * is filled only if it was found. The view also acts as an event subscriber with its own
 * controller, and its register callbacks do nothing here.
 */
package de.ixvara.tinnitracks.views.items.base;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.views.MultiCoverView;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseAlbumView extends RelativeLayout implements EventUtils.EventSubscriber {

    private EventUtils.EventController mEventController = null;

    protected MusicAlbum item;

    protected MultiCoverView mCoverView;
    protected TextView mTitleView;
    protected TextView mSubtitleView;
    protected TextView mInfoView;

    /**
     * Field initializers run after the RelativeLayout constructor, so getContext() is already
     * usable here. Each string is resolved once per view instance.
     */
    final String i18nUnkownAlbum = LanguageUtils.getLocalizedString(getContext(),R.string.UNKNOWN_ALBUM);
    final String i18nUnkownArtist = LanguageUtils.getLocalizedString(getContext(),R.string.UNKNOWN_ARTIST);
    final String i18nTracksZero = LanguageUtils.getLocalizedString(getContext(),R.string.TRACKS_ZERO);
    final String i18nTracksOne = LanguageUtils.getLocalizedString(getContext(),R.string.TRACKS_ONE);
    final String i18nTracksMultiple = LanguageUtils.getLocalizedString(getContext(),R.string.TRACKS_MULTIPLE);
    final String i18nDurationMin = LanguageUtils.getLocalizedString(getContext(),R.string.DURATION_MINUTES);

    public BaseAlbumView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init(context);
    }

    public BaseAlbumView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
        init(context);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCoverView = (MultiCoverView) findViewById(R.id.cover);
        mTitleView = (TextView) findViewById(R.id.title);
        mSubtitleView = (TextView) findViewById(R.id.subtitle);
        mInfoView = (TextView) findViewById(R.id.info);

        // Calling init again means the controller made in the constructor is replaced by a new one
        // after inflation.
        init(getContext());
    }

    private void init(Context context) {
        initEventController();
    }

    /**
     * Only stores the album; call updateUI afterwards for the change to show.
     */
    public void setItem(MusicAlbum item) {
        this.item = item;
    }

    /**
     * An item must be set before this runs, because the cover, title, subtitle and info parts read
     * it directly. Only the final cover choice allows a null item.
     */
    public void updateUI() {
        if (mCoverView!=null) {
            URL url = item.getArtworkURLOrDefault();
            if (url!=null) {
                mCoverView.setDefaultArtwork(url);
            }
        }

        if (mTitleView!=null) {
            //update title
            String albumName = item.getName();
            // An empty name is treated like a missing one and shows the localized unknown-album
            // text.
            if (albumName==null || albumName.length()<=0) {
                albumName = i18nUnkownAlbum;
            }
            mTitleView.setText(albumName);
        }

        if (mSubtitleView!=null){
            //update sub title (artist names)
            StringBuilder artistsStringBuilder = new StringBuilder();

            Set<String> artistNames;
            artistNames = item.getArtistNames();
            if(artistNames != null) {

                // Names are appended in the set's iteration order, separated by a comma.
                for (Iterator iterator = artistNames.iterator(); iterator.hasNext(); ) {
                    String str = (String) iterator.next();
                    if (artistsStringBuilder.length() > 0) {
                        artistsStringBuilder.append(", ");
                    }
                    artistsStringBuilder.append(str);
                }
            }

            CharSequence artistsString = artistsStringBuilder;
            // A null or empty artist set leaves the builder empty and falls back to the
            // unknown-artist text. For example, {"A","B"} gives "A, B".
            if (artistsStringBuilder.length() <=0) {
                //unkown artist
                artistsString = i18nUnkownArtist;
            }
            mSubtitleView.setText(artistsString);
        }

        if (mInfoView!=null) {
            //update info
            String tracksStr = null;
            int trackCount = item.getTrackCount();
            // Zero and one tracks use fixed strings. Two or more pass the count under the key NUM
            // to the template, so 12 tracks gives NUM=12.
            if (trackCount==0) {
                tracksStr = i18nTracksZero;
            } else if (trackCount==1) {
                tracksStr = i18nTracksOne;
            } else if (trackCount>=2) {
                Map<String, String> sourceMap = new HashMap<>();
                sourceMap.put("NUM", trackCount+"");
                tracksStr = LanguageUtils.getLocalizedString(i18nTracksMultiple, sourceMap);
            }

            // The total duration is treated as milliseconds and turned into minutes by dividing by
            // 1000 and then by 60. The result goes to the minutes template as NUM.
            int duration = (int) Math.ceil((item.getTotalDuration() / 1000) / 60);
            Map<String, String> sourceMap = new HashMap<>();
            sourceMap.put("NUM", duration+"");
            String durationStr = LanguageUtils.getLocalizedString(i18nDurationMin, sourceMap);
            // Shows the track text, a comma, then the duration text.
            mInfoView.setText(tracksStr + ", " + durationStr);
        }

        List<Uri> deviceSongAtworkUri = null;
        if (item!=null) {
            deviceSongAtworkUri = item.getDeviceSongArtworkUri();
        }
        // Device artwork URIs take priority. Only without them is the cover built from the album's
        // track list, which may be null.
        if (deviceSongAtworkUri!=null) {
            mCoverView.setLocalCover(deviceSongAtworkUri);
        } else  {
            List tracks = null;
            if (item!=null) {
                tracks = item.getTracks();
            }
            mCoverView.setCover(tracks);
        }
    }

    private void initEventController() {
        this.mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return this.mEventController;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {

    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {

    }
}
