/*
 * Queue track row that, once inflation is complete, installs a centred green checkmark as the
 * download control's finished view. Its update adds nothing beyond the base track view's refresh.
 */
package de.ixvara.tinnitracks.views.items.queue;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.items.base.BaseTrackView;

public class QueueTrackItemView extends BaseTrackView
{
    private static final String TAG = "QueueTrackItemView";

    public QueueTrackItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public QueueTrackItemView(Context context, AttributeSet attrs, int defstyle)
    {
        super(context, attrs, defstyle);
        init(context);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
       
        // Runs after super.onFinishInflate and is skipped when the layout supplies no download
        // control, leaving the control's default done view.
        if (mDownloadProcessControlView != null)
        {
        	ImageView view = new ImageView(getContext());
        	view.setImageResource(R.drawable.icon_checkmark_green);
        	view.setScaleType(ImageView.ScaleType.CENTER);
            // Each inflated row builds its own ImageView, because one view instance cannot have
            // two parents.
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
    }
}
