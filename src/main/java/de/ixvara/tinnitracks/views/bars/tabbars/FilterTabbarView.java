/*
 * Three-entry filter tab bar that keeps one entry highlighted: the active entry gets a blue label
 * and a visible highlight view, and the others get a gray label with their highlight hidden.
 * Labels and highlights are collected from the layout children in onFinishInflate, which also
 * selects entry 0. setListener then attaches click handlers that move the highlight and report the
 * clicked index.
 */
package de.ixvara.tinnitracks.views.bars.tabbars;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;

public class FilterTabbarView extends LinearLayout {
    // members
    private final TextView[] labelView = new TextView[3];
    private final View[] highlightView = new View[3];
    private int mEnableColor;
    private int mDisableColor;
    private String mAlbumLabel;
    private String mArtistLabel;
    private String mTracksLabel;
    private OnTabClickListener mListener;

    public FilterTabbarView(Context context) {
        super(context);
        init(context);
    }

    public FilterTabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterTabbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mEnableColor = ContextCompat.getColor(context, R.color.colorTinniBlue);
        mDisableColor = ContextCompat.getColor(context, R.color.colorTinniGray);;
        mAlbumLabel = LanguageUtils.getLocalizedString(context, R.string.TAB_ALBUMS);
        mArtistLabel = LanguageUtils.getLocalizedString(context, R.string.TAB_ARTISTS);
        mTracksLabel = LanguageUtils.getLocalizedString(context, R.string.TAB_TRACKS);
        ;
    }

    @Override
    protected void onFinishInflate() {
        // Child i supplies entry i, so the arrays line up with click positions and with the
        // tracks, albums, artists order set in resetEntrys.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            labelView[i] = (TextView) view.findViewById(R.id.filterbar_entry_label);
            highlightView[i] = view.findViewById(R.id.filterbar_entry_highlight);
        }

        // Selecting entry 0 also writes every label text, which is set nowhere else.
        enableEntry(0);
        super.onFinishInflate();
    }

    private void resetEntrys() {
        labelView[0].setText(mTracksLabel);
        labelView[1].setText(mAlbumLabel);
        labelView[2].setText(mArtistLabel);

        labelView[0].setTextColor(mDisableColor);
        labelView[1].setTextColor(mDisableColor);
        labelView[2].setTextColor(mDisableColor);

        highlightView[0].setVisibility(INVISIBLE);
        highlightView[1].setVisibility(INVISIBLE);
        highlightView[2].setVisibility(INVISIBLE);
    }

    /**
     * Clears every entry and then activates only the given one, so the index must be 0 to 2;
     * enableEntry(1) leaves albums blue with its highlight visible and the other two entries gray.
     */
    public void enableEntry(int activeModeIndex) {
        resetEntrys();

        labelView[activeModeIndex].setTextColor(mEnableColor);
        highlightView[activeModeIndex].setVisibility(VISIBLE);
    }

    /* Setter */

    public void setListener(OnTabClickListener listener) {
        mListener = listener;
        // Click handlers are attached only here, so taps on entries do nothing until a listener
        // has been set.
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

                    // visual highlite view
                    enableEntry(position);

                    // call listener
                    if (mListener != null)
                        mListener.onTabClick(view, position);
                }
            });
        }
    }

    public interface OnTabClickListener {
        void onTabClick(View view, int position);
    }
}
