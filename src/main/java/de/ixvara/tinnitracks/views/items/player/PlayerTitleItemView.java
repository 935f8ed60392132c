/*
 * Title track row that lets the base track view refresh everything. It then shows the progress
 * container while the download is in any state other than DONE, and removes it with GONE once
 * done.
 */
package de.ixvara.tinnitracks.views.items.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.views.items.base.BaseTrackView;

public class PlayerTitleItemView extends BaseTrackView {
    private static final String TAG = "TitleItemView";

    public PlayerTitleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerTitleItemView(Context context, AttributeSet attrs, int defstyle) {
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

        // Only the exact DONE state hides the container. Every other state, UNAVAILABLE included,
        // keeps it visible. The layout must supply both the control and the container, since
        // neither is checked for null.
        boolean isDone = mDownloadProcessControlView.getState() ==
                TransactionProcessControl.TransactionProcessState.DONE;
        if (isDone)
            mProgressContainerView.setVisibility(View.GONE);
        else
            mProgressContainerView.setVisibility(View.VISIBLE);
    }
}
