/*
 * Base row for search results. Subclasses store a label and a sublabel through setLabel and
 * setSublabel, then call update to copy both into the text views bound after inflation.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class BaseSearchView extends RelativeLayout {


    private String mLabel, mSublabel;
    private TextView mLabelView, mSublabelView;

    public BaseSearchView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public BaseSearchView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    /**
     * This init is private, so a subclass's own init with the same name does not replace it, and
     * both run.
     */
    private void init(Context context) {
        mLabelView = (TextView) findViewById(R.id.label);
        mSublabelView = (TextView) findViewById(R.id.sublabel);
    }

    protected void setLabel(String label) {
        mLabel = label;
    }

    protected void setSublabel(String sublabel) {
        mSublabel = sublabel;
    }

    /**
     * Null labels are written as they are and clear any earlier text. Views that were not found
     * are skipped.
     */
    protected void update() {
        if (mLabelView!=null) {
            mLabelView.setText(mLabel);
        }

        if (mSublabelView!=null) {
            mSublabelView.setText(mSublabel);
        }
    }

}
