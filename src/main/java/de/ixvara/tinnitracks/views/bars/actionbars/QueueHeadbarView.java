/*
 * Header bar for the queue screen that forwards clicks on its left icon and right label to a
 * Listener set through setListener. Both click handlers are attached in onFinishInflate, after the
 * layout children exist. Each handler looks up the listener at click time, so setting or replacing
 * the listener later takes effect without rewiring.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class QueueHeadbarView extends RelativeLayout {
    // log
    private static final String TAG = QueueHeadbarView.class.getSimpleName();

    // members
    private Listener mLisener;

    public QueueHeadbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QueueHeadbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    private void init(Context context) {

        // left icon
        ImageView headbarLeftIcon = (ImageView) findViewById(R.id.headbar_icon_left);
        headbarLeftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before setListener is called are dropped.
                if (mLisener != null) {
                    mLisener.onBackClick();
                }
            }
        });

        // "Stop" label
        TextView headbarLabelRight = (TextView) findViewById(R.id.headbar_label_right);
        // The right label starts hidden, so onStopClick can only fire after something else makes
        // this label visible.
        headbarLabelRight.setVisibility(GONE);
        headbarLabelRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLisener != null)
                    mLisener.onStopClick();
            }
        });
    }

    public void setListener(Listener l) {
        mLisener = l;
    }
    /**
     * interface definition for callbacks to be invoked by this view
     */
    public interface Listener {
        void onBackClick();
        void onStopClick();
    }

}
