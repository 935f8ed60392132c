/*
 * Draws a stroked circular arc that fills the drawable's bounds, with its start and length set as
 * fractions of a turn. Each setter stores its value and invalidates. draw then reapplies stroke
 * width and color to the shared Paint and builds a new path on each call.
 */
package com.lorrirel.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArcDrawable extends Drawable {
    private final Paint mPaint;
    private float mProgress = 1;
    private float mStrokeWeight = 10f;
    private float mRotation = 0;
    private int mColor = Color.BLACK;
    private boolean isVisible = true;

    public ArcDrawable() {
        super();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        float width = bounds.width();
        float height = bounds.height();

        mPaint.setStrokeWidth(mStrokeWeight);
        // When hidden, the arc is still drawn but with a transparent color.
        if (isVisible) {
            mPaint.setColor(mColor);
        } else {
            mPaint.setColor(Color.TRANSPARENT);
        }

        // Canvas angles run clockwise from 3 o'clock, so -90 is the top, and rotation and progress
        // are fractions of 360 degrees. For example, rotation 0.5 and progress 0.25 give start 90
        // and sweep 90, an arc from 6 o'clock to 9 o'clock.
        float startAngle = -90f;
        float sweepAngle = mProgress *360f;
        startAngle = startAngle + (360f * mRotation);

        // The rectangle starts at 0,0 and uses only the size of the bounds, not their offset. The
        // stroke is centered on its edge.
        RectF rect = new RectF(0, 0, width, height);

        Path path = new Path();
        path.addArc(rect, startAngle, sweepAngle);
        canvas.drawPath(path, mPaint);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidateSelf();
    }

    public void setColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
        invalidateSelf();
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        invalidateSelf();
    }

    public void setStrokeWeight(float strokeWeight) {
        mStrokeWeight = strokeWeight;
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true reports that the level change needs a redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
