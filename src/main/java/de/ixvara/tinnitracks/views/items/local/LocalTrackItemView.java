/*
 * Track row for local content. It gives the download control a centred green checkmark as its
 * finished view. After the base class refreshes the row, it hides the duration whenever a short
 * status text is showing.
 */
package de.ixvara.tinnitracks.views.items.local;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.items.base.BaseTrackView;

public class LocalTrackItemView extends BaseTrackView
{
    private static final String TAG = "LocalTrackItemView";

    public LocalTrackItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public LocalTrackItemView(Context context, AttributeSet attrs, int defstyle)
    {
        super(context, attrs, defstyle);
        init(context);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
       
        // The download control may be absent from a layout, so the done view is installed only
        // when the field was set during inflation.
        if (mDownloadProcessControlView != null)
        {
            ImageView view = new ImageView(getContext());
            view.setImageResource(R.drawable.icon_checkmark_green);
            // CENTER does no scaling, so the checkmark keeps its drawable size in the middle of
            // the control.
            view.setScaleType(ImageView.ScaleType.CENTER);
            mDownloadProcessControlView.setDoneView(view);
        }

        init(getContext());
    }


    private void init(Context pContext)
    {
    }



    @Override
    public void updateUI(boolean pAnimated)
    {
        super.updateUI(pAnimated);

        getModel().getTrack();
        // Runs after super.updateUI, so it reads whatever status text the base update left. Both
        // views must exist, or the duration's visibility is left untouched.
        if (mShortStatusView != null && mDurationView != null)
        {
            // a short status text takes the place of the duration
            String statusStr = "" + mShortStatusView.getText();
            // Any text of one character or more hides the duration. An empty status (length 0)
            // shows it.
            boolean hasStatus = statusStr.length() > 0;
            mDurationView.setVisibility(hasStatus ?
                    View.GONE : View.VISIBLE);
        }
    }


}
