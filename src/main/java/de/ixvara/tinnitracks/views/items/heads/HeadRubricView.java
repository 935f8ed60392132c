/*
 * Shows one text label inside a relative layout, and hides the whole header when no label is
 * given.
 */
package de.ixvara.tinnitracks.views.items.heads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class HeadRubricView extends RelativeLayout {

    private TextView mLabelView;

    public HeadRubricView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadRubricView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The label child exists only after inflation finishes, so until then the field stays null
        // and setLabel does nothing.
        this.mLabelView = (TextView) findViewById(R.id.label);
    }

    public void setLabel(String label) {
        if (mLabelView != null) {
            // A null label collapses the header with GONE so it takes no space, and the old text
            // stays in place. An empty string still shows the header.
            if (label != null) {
                setVisibility(View.VISIBLE);
                mLabelView.setText(label);
            } else {
                setVisibility(View.GONE);
            }
        }
    }
}
