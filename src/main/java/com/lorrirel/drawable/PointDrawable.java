/*
 * Draws a filled circle whose diameter is the shorter side of the bounds and slides it along the
 * longer side by a position fraction. Scale changes only the drawn radius, not the track the
 * center moves along.
 */
package com.lorrirel.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PointDrawable extends Drawable {
    private final Paint mPaint;
    private float position = 1;
    private float scale = 1;
    private int mColor = Color.BLACK;

    public PointDrawable() {
        super();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mColor);

        Rect bounds = getBounds();

        float width = bounds.width();
        float height = bounds.height();

        float x, y;
        float radius;
        // Equal sides take the horizontal branch, where width minus the diameter is 0, so the
        // circle stays put whatever the position.
        boolean isLongerThanWide = width - height >= 0 ? true: false;

        if (isLongerThanWide) {
            radius = height/2f;
            // For example, 300 by 100 bounds give radius 50 and x = 50 + 200 * position. Position
            // 0 touches the left edge, and the default of 1 touches the right edge.
            x = radius + ((width - (radius * 2)) * position);
            y = radius;
        } else {
            radius = width/2f;
            x = radius;
            y = radius + ((height - (radius * 2)) * position);
        }

        // A scale above 1 lets the circle reach past the bounds, because the center is placed for
        // the unscaled radius.
        canvas.drawCircle(x, y, radius * scale, mPaint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    public void setColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    public void setPosition(float position) {
        this.position = position;
        invalidateSelf();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
