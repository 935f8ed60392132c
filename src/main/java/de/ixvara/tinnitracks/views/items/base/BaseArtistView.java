/*
 * Row view for a music artist that fills a cover, a title and an album and track summary from a
 * MusicArtist. setItem only stores the artist, so updateUI has to be called to show it. Child
 * views come from onFinishInflate and are filled only when found. The view also holds its own
 * event controller as an event subscriber.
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
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.views.MultiCoverView;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseArtistView extends RelativeLayout implements EventUtils.EventSubscriber {

    private EventUtils.EventController mEventController = null;

    protected MusicArtist item;

    protected MultiCoverView mCoverView;
    protected TextView mTitleView;
    protected TextView mInfoView;

    /**
     * These strings are resolved once per instance during construction. The plural album and track
     * texts are instead looked up on each update.
     */
    final String i18nUnkownAlbum = LanguageUtils.getLocalizedString(getContext(),R.string.UNKNOWN_ALBUM);
    final String i18nAlbumZero = LanguageUtils.getLocalizedString(getContext(),R.string.ALBUMS_ZERO);
    final String i18nAlbumOne = LanguageUtils.getLocalizedString(getContext(),R.string.ALBUMS_ONE);
    final String i18nTrackZero = LanguageUtils.getLocalizedString(getContext(),R.string.TRACKS_ZERO);
    final String i18nTrackOne = LanguageUtils.getLocalizedString(getContext(),R.string.TRACKS_ONE);

    public BaseArtistView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init(context);
    }

    public BaseArtistView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
        init(context);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCoverView = (MultiCoverView) findViewById(R.id.cover);
        mTitleView = (TextView) findViewById(R.id.title);
        mInfoView = (TextView) findViewById(R.id.info);

        // The second init call replaces the constructor's event controller with a new one.
        init(getContext());
    }

    private void init(Context context) {
        initEventController();
    }

    public void setItem(MusicArtist item) {
        this.item = item;
    }

    /**
     * An item must be set first, because the cover, title and info parts read it directly.
     */
    public void updateUI() {
        if (mCoverView != null) {
            URL url = item.getArtworkURLOrDefault();
            if (url != null) {
                mCoverView.setDefaultArtwork(url);
            }
        }

        if (mTitleView != null) {
            //update title
            String albumName = item.getName();
            if (albumName == null || albumName.length() <= 0) {
                albumName = i18nUnkownAlbum;
            }
            mTitleView.setText(albumName);
        }

        if (mInfoView != null) {

            //albums
            String albumsStr = null;
            // The counts are boxed, so a null count means unknown. Its text then stays null
            // instead of taking the zero string.
            Integer albumCount = item.getAlbumCount();

            if(albumCount != null) {

                // 0 and 1 map to fixed strings. Two or more go through the ALBUMS_MULTIPLE
                // template with NUM set, so 3 albums gives NUM=3.
                if (albumCount.intValue() == 0) {
                    albumsStr = i18nAlbumZero;
                } else if (albumCount.intValue() == 1) {
                    albumsStr = i18nAlbumOne;
                } else if (albumCount.intValue() >= 2) {
                    //albums multiple
                    Map<String, String> sourceMap = new HashMap<>();
                    sourceMap.put("NUM", albumCount.toString());
                    albumsStr = LanguageUtils.getLocalizedString(getContext(), R.string.ALBUMS_MULTIPLE, sourceMap);
                }
            }

            //tracks
            String tracksStr = null;
            Integer trackCount = item.getTrackCount();
            if(trackCount != null) {

                if (trackCount.intValue() == 0) {
                    tracksStr = i18nTrackZero;
                } else if (trackCount.intValue() == 1) {
                    tracksStr = i18nTrackOne;
                } else if (trackCount.intValue() >= 2) {
                    //tracks multiple
                    Map<String, String> sourceMap = new HashMap<>();
                    sourceMap.put("NUM", trackCount.toString());
                    tracksStr = LanguageUtils.getLocalizedString(getContext(), R.string.TRACKS_MULTIPLE, sourceMap);
                }
            }

            //final info
            if(albumCount != null && trackCount != null) {
                mInfoView.setText(albumsStr + ", " + tracksStr);
            } else if ( albumCount != null && trackCount == null) {
                mInfoView.setText(albumsStr);
            } else {
                mInfoView.setText(tracksStr);
            }
        }

        List<Uri> deviceArtistArtworkUri = null;
        if (item!=null) {
            deviceArtistArtworkUri = item.getDeviceSongArtworkUri();
        }
        // Local artwork URIs take priority. Otherwise the cover is built from the artist's tracks,
        // which may be null.
        if (deviceArtistArtworkUri!=null) {
            mCoverView.setLocalCover(deviceArtistArtworkUri);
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
