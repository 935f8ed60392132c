/*
 * Text view that cycles through a list of labels, moving one label forward on each click and
 * wrapping to the first after the last.
 */
package com.lorrirel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class VersionView extends TextView {
    /**
     * -1 means nothing is shown yet, so the next step shows index 0.
     */
    private int index = -1;
    private List<String> labels;

    public VersionView(Context context) {
        super(context);
        init(context);
    }

    public VersionView(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VersionView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextLabel();
            }
        });
    }

    /**
     * Holds the given list itself, not a copy, so later changes to it appear on the next click.
     * Restarts at the first label and shows it at once.
     */
    public void setLabel(List<String> labels) {
        this.labels = labels;
        index = -1;
        showNextLabel();
    }

    /**
     * Steps forward with wrap-around; with three labels, index 2 goes back to 0. A null or empty
     * list leaves the text unchanged.
     */
    private void showNextLabel() {
        if (labels != null && labels.size() > 0) {
            // Get next index
            index = index + 1 < labels.size() ? index + 1 : 0;
            // Set next label
            setText(labels.get(index));
        }
    }

}
