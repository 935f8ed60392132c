/*
 * Favourite track row that refreshes through the base track view and then shows the duration only
 * in one case. The download must be DONE or UNAVAILABLE, and the track must be playable with the
 * current tariff.
 */
package de.ixvara.tinnitracks.views.items.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.items.base.BaseTrackView;

public class PlayerFavoriteItemView extends BaseTrackView {
    private static final String TAG = "FavoriteItemView";

    public PlayerFavoriteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerFavoriteItemView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    private void init(Context pContext) {
    }


    @Override
    public void updateUI(boolean pAnimated) {
        super.updateUI(pAnimated);

        MusicTrack track = getModel().getTrack();
        // Starts as hidden, so a null track, a missing download control or any other state leaves
        // the duration GONE.
        boolean showDuration = false;
        if (track != null && mDownloadProcessControlView != null) {
            switch (mDownloadProcessControlView.getState()) {
                // DONE and UNAVAILABLE share one branch. Falling through into the empty default
                // changes nothing.
                case DONE:
                case UNAVAILABLE:
                    showDuration = track.isPlayableWithCurrentTariff();
                default:
            }

        }

        // The duration view may be absent from the layout, so its visibility is set only when it
        // exists.
        if (mDurationView != null) {
            mDurationView.setVisibility(showDuration ?
                    View.VISIBLE : View.GONE);
        }
    }
}
