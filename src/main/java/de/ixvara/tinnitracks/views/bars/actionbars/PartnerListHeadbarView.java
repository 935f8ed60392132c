/*
 * Provides a header with a close icon and a tappable sublabel, forwarding each tap to a handler
 * object through two reused click handlers. The sublabel text is set through setSubheadline, which
 * uses the child view directly and so works only after inflation. Taps are ignored while no
 * handler is set.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class PartnerListHeadbarView extends RelativeLayout {
    protected static final String TAG = "PartnerHeadbarView";

    protected static final int ICON_CLOSE = R.drawable.icon_prev_grey;
    protected static final int ICON_CLOSE_ACTIVE = R.drawable.icon_prev_cyan;

    private PartnerHeadbarHandler mListener;

    private TextView mSublabel;

    /**
     * Both handlers read mListener at tap time, so replacing the handler object takes effect on
     * the next tap.
     */
    final View.OnClickListener mOnSublabelClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onLabel(v);
        }
    };

    final View.OnClickListener mOnCloseClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onClose(v);
        }
    };

    public PartnerListHeadbarView(Context context) {
        super(context);
        init(context);
    }

    public PartnerListHeadbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PartnerListHeadbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView mIconView = (ImageView) findViewById(R.id.icon_close);
        mIconView.setOnClickListener(mOnCloseClickHandler);

        // The sublabel is the only child kept in a field, because setSubheadline needs it later.
        mSublabel = (TextView) findViewById(R.id.sublabel);
        mSublabel.setOnClickListener(mOnSublabelClickHandler);
    }

    public void setListener(PartnerHeadbarHandler listener) {
        mListener = listener;
    }

    public void setSubheadline(String text) {
        // Calling this before onFinishInflate throws a NullPointerException, because mSublabel is
        // still null then.
        mSublabel.setText(text);
    }

    private void init(Context context) {
    }

    /**
     * A concrete class with empty methods, so callers override only onLabel or onClose as needed.
     */
    public static class PartnerHeadbarHandler {
        public void onLabel(View v) {}
        public void onClose(View v) {}
    }
}
