/*
 * Wraps a child label view whose text callers set; the label is looked up by id once inflation
 * finishes. setLabel depends on that lookup, so calling it before onFinishInflate hits a null
 * reference.
 */
package com.lorrirel.views.formular;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvara.tinnitracks.R;

public class ButtonField extends RelativeLayout {

    protected final static String TAG = ButtonField.class.getSimpleName();

    private TextView mLabelView;

    public ButtonField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    private void init(Context ctx) {
        this.mLabelView = (TextView) findViewById(R.id.label);
    }

    /**
     * Set label
     */
    public void setLabel(String label) {
        this.mLabelView.setText(label);
    }
}
