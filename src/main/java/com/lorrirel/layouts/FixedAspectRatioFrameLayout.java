/*
 * Measures itself as the largest rectangle with the stored width-to-height ratio that fits in the
 * sizes the parent offers. It then passes that size to RelativeLayout as exact specs. The ratio
 * defaults to 1:1, and setAspectRatio triggers a new layout and redraw.
 */
package com.lorrirel.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FixedAspectRatioFrameLayout extends RelativeLayout {
    private double mAspectRatioWidth = 1;
    private double mAspectRatioHeight = 1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){

    }

    public void setAspectRatio(int width, int height) {
        mAspectRatioWidth = width;
        mAspectRatioHeight = height;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are read; the spec modes are ignored.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int calculatedHeight = (int) (originalWidth * mAspectRatioHeight / mAspectRatioWidth);
        int finalWidth, finalHeight;

        // With ratio 16:9, an offer of 400 by 300 gives 400 by 225. An offer of 400 by 200
        // overflows the height and gives 355 by 200, with the cast truncating 355.6.
        if (calculatedHeight > originalHeight) {
            finalWidth = (int) (originalHeight * mAspectRatioWidth / mAspectRatioHeight);
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
