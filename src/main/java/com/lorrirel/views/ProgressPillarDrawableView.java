/*
 * Draws a solid bar rising from the bottom of the view, filling the fraction of the height set by
 * setProgress in the color set by setColor. onSizeChanged caches the width and height, and onDraw
 * recomputes the top edge on each draw. The setters only store values, so callers must call
 * updateUI to invalidate the view and redraw it.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressPillarDrawableView extends View {

    private final static String TAG = "ProgressPillarDrawableView";

    /**
     * Opaque blue as ARGB, used until setColor is called.
     */
    private final static int SHAPE_COLOR = 0xFF0000FF;  // Blue

    private float mProgress = 1.0f;
    private int mColor = SHAPE_COLOR;

    private int mHeight;
    private Paint mPaint;
    private RectF mRect;

    public ProgressPillarDrawableView(Context context) {
        super(context);
        init(context);
    }

    public ProgressPillarDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressPillarDrawableView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);

        mRect = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mRect.left = 0;
        mRect.right = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(mColor);
        // The top edge is height times (1 - progress). With a 200 px view and progress 0.25 the
        // top is 150, filling the bottom 50 px. Progress 1, the default, fills the view and 0
        // draws nothing. Values outside 0..1 are not clamped.
        mRect.top = mHeight * (1.0f - mProgress);
        mRect.bottom = mHeight;
        canvas.drawRect(mRect, mPaint);
    }

    public void setProgress(float progress) {
        mProgress = progress;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void updateUI() {
        invalidate();
    }
}
