/*
 * Provides a header whose only interactive part is a close icon. After inflation, taps on that
 * icon go through one reused handler to the listener's onClose, and nothing happens while no
 * listener is set.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.ixvara.tinnitracks.R;

public class PartnerDetailHeadbarView extends RelativeLayout {
    protected static final String TAG = "PartnerHeadbarView";

    protected static final int ICON_CLOSE = R.drawable.icon_prev_grey;
    protected static final int ICON_CLOSE_ACTIVE = R.drawable.icon_prev_cyan;

    private PartnerHeadbarListener mListener;

    /**
     * Created once and package-private. It reads mListener on each tap, so setListener may be
     * called before or after inflation.
     */
    final View.OnClickListener mOnCloseClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onClose(v);
        }
    };

    public interface PartnerHeadbarListener {
        void onClose(View v);
    }

    public PartnerDetailHeadbarView(Context context) {
        super(context);
        init(context);
    }

    public PartnerDetailHeadbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PartnerDetailHeadbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView searchView = (ImageView) findViewById(R.id.icon_close);
        // The icon exists only after inflation, so the handler can be attached here but not in the
        // constructors.
        searchView.setOnClickListener(mOnCloseClickHandler);
    }

    public void setListener(PartnerHeadbarListener listener) {
        mListener = listener;
    }

    private void init(Context context) {
    }
}
