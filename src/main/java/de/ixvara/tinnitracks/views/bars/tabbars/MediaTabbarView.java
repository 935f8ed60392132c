/*
 * Four-entry media tab bar for favorites, albums, artists and tracks, where each entry is a label
 * and an icon found in the layout children during onFinishInflate, which also activates entry 0.
 * enableEntry resets every entry to its gray label and plain icon, then gives the chosen entry an
 * active icon and a coloured label. Clicks attached by setListener report the entry as a
 * MainActivity.PlaylistSource but leave the highlight as it is, so the highlight changes only when
 * enableEntry is called.
 */
package de.ixvara.tinnitracks.views.bars.tabbars;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.R;

public class MediaTabbarView extends LinearLayout {
    // members
    private final TextView[] labelView = new TextView[4];
    private final ImageView[] iconView = new ImageView[4];
    private int mEnableColor1;
    private int mEnableColor2;
    private int mDisableColor;
    private String i18nFavs;
    private String i18nAlbums;
    private String i18nArtists;
    private String i18nTracks;
    private OnTabClickListener mListener;

    public MediaTabbarView(Context context) {
        super(context);
        init(context);
    }

    public MediaTabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaTabbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        i18nFavs = LanguageUtils.getLocalizedString(context, R.string.TAB_FAVORITES);
        i18nAlbums = LanguageUtils.getLocalizedString(context, R.string.TAB_ALBUMS);
        i18nArtists = LanguageUtils.getLocalizedString(context, R.string.TAB_ARTISTS);
        i18nTracks = LanguageUtils.getLocalizedString(context, R.string.TAB_TRACKS);
        mEnableColor1 = ContextCompat.getColor(context, R.color.colorTinniBlue);
        ;
        mEnableColor2 = ContextCompat.getColor(context, R.color.colorFavorites);
        mDisableColor = ContextCompat.getColor(context, R.color.colorTinniGray);
    }

    @Override
    protected void onFinishInflate() {
        // Child i fills slot i, so the order of the children decides which view receives the
        // favorites, albums, artists and tracks texts and icons.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            labelView[i] = (TextView) view.findViewById(R.id.tabbar_entry_label);
            iconView[i] = (ImageView) view.findViewById(R.id.tabbar_entry_icon);
        }

        // Entry 0 is favorites; this first call also sets every label text and icon.
        enableEntry(0);
        super.onFinishInflate();
    }

    private void resetEntrys() {
        labelView[0].setText(i18nFavs);
        labelView[1].setText(i18nAlbums);
        labelView[2].setText(i18nArtists);
        labelView[3].setText(i18nTracks);

        labelView[0].setTextColor(mDisableColor);
        labelView[1].setTextColor(mDisableColor);
        labelView[2].setTextColor(mDisableColor);
        labelView[3].setTextColor(mDisableColor);

        iconView[0].setImageResource(R.drawable.tabbar_icon_favorites);
        iconView[1].setImageResource(R.drawable.tabbar_icon_album);
        iconView[2].setImageResource(R.drawable.tabbar_icon_artist);
        iconView[3].setImageResource(R.drawable.tabbar_icon_title);
    }

    public void enableEntry(int activeModeIndex) {
        resetEntrys();

        // Favorites uses its own enable colour while the other three share the blue one; an index
        // outside 0 to 3 still runs the reset, then matches no case and leaves all four entries
        // inactive.
        switch (activeModeIndex) {
            case 0: {
                labelView[activeModeIndex].setTextColor(mEnableColor2);
                iconView[activeModeIndex].setImageResource(R.drawable.tabbar_icon_favorites_active);
                break;
            }
            case 1: {
                labelView[activeModeIndex].setTextColor(mEnableColor1);
                iconView[activeModeIndex].setImageResource(R.drawable.tabbar_icon_album_active);
                break;
            }
            case 2: {
                labelView[activeModeIndex].setTextColor(mEnableColor1);
                iconView[activeModeIndex].setImageResource(R.drawable.tabbar_icon_artist_active);
                break;
            }
            case 3: {
                labelView[activeModeIndex].setTextColor(mEnableColor1);
                iconView[activeModeIndex].setImageResource(R.drawable.tabbar_icon_title_active);
                break;
            }
        }
    }

    /* Setter */

    public void setListener(OnTabClickListener listener) {
        mListener = listener;
        // Entries get click handlers only here, so taps are ignored until a listener is set.
        connectViewsWithListener();
    }


    //
    // Private members
    //

    private void connectViewsWithListener() {
        for (int i = 0; i < getChildCount(); i++) {
            final View view = getChildAt(i);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // call listener
                    if (mListener != null)
                        mListener.onTabClick(view, MainActivity.PlaylistSource.values()[position]);
                }
            });
        }
    }

    public interface OnTabClickListener {
        void onTabClick(View view, MainActivity.PlaylistSource playlistSource);
    }
}
