/*
 * Shows a bar whose left area holds a text label and reports taps on that area to one click
 * listener. The label is kept in a field and copied to the text view whenever it changes and again
 * when inflation finishes. This means it can be set either before or after the view is inflated.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class Filterbar2View extends RelativeLayout {
    private static final String TAG = "Filterbar2View";

    private TextView mLeftTextView;
    private View.OnClickListener mListener;

    private String mLabel;

    public Filterbar2View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Filterbar2View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children exist only after inflation, so the lookups in init run here rather than in
        // the constructors.
        this.init(getContext());
    }

    private void init(Context context) {
        mLeftTextView = (TextView) findViewById(R.id.headbar_label_left);

        findViewById(R.id.left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onClick(v);
            }
        });

        updateUI();
    }

    /**
     * Overrides the View method, so the listener is not attached to the bar itself and is only
     * called for taps on the left child.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void setLabel(String label) {
        mLabel = label;
        updateUI();
    }

    private void updateUI() {
        // Before inflation the text view is null, and the label waits in mLabel until init calls
        // this method.
        if (mLeftTextView != null) {
            mLeftTextView.setText(mLabel);
        }
    }
}
